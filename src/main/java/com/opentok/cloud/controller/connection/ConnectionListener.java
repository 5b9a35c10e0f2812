package com.opentok.cloud.controller.connection;

/**
 * Implement this interface to receive notifications when a client connects to or disconnects from
 * a session. 
 * <p>
 * This interface defines two methods, {@link #onConnectionCreated()} and 
 * {@link #onConnectionDestroyed()}, that are called when a client connects to or disconnects from 
 * a session.</p>
 *
 */
public interface ConnectionListener {    
    /**
     * Invoked when a client connects to a session. Invoke the methods of the {@link ConnectionEvent}
     * object to determine the connections that were added.
     *
     * @param event The ConnectionEvent object.
     */
    void onConnectionCreated(ConnectionEvent event);
    
    /**
     * Called when a client disconnects from a session. Invoke the methods of the 
     * {@link ConnectionEvent} object to determine the connections that were removed.
     *
     * @param evt The ConnectionEvent object.
     * @param reason a constant identifying the reason - see the {@link com.opentok.cloud.controller.connection.Connection.Reason Reason}
     * enumeration.
     */
    void onConnectionDestroyed(ConnectionEvent evt, Connection.Reason reason);
}
