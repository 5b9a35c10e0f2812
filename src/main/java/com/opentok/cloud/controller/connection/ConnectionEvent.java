package com.opentok.cloud.controller.connection;

import java.util.List;

/**
 * An object that is passed to the
 * {@link ConnectionListener#onConnectionCreated onConnectionCreated()} and
 * {@link ConnectionListener#onConnectionDestroyed onConnectionDestroyed()} methods of a ConnectionListener object.
 * 
 *
 */
public interface ConnectionEvent {
    
    /**
     * A list of {@link Connection} objects.
     * <p>
     * In the case of a <code>ConnectionListener.onConnectionCreated</code> event, this is the
     * list of one or more <code>Connection</code> objects that were added to the session. In the
     * case of a <code>ConnectionListener.onConnectionDestroyed</code> event, this is the list of
     * one or more <code>Connection</code> objects that were removed from the session.
     * 
     * @return the list of <code>Connection</code> objects.
     */
    List<Connection> getConnections();

    /**
     * The source of the event.
     * 
     * @return the source of the event.
     */
    Object getSource();

}
