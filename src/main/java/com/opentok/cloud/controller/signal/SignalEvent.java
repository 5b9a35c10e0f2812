package com.opentok.cloud.controller.signal;

import com.opentok.cloud.controller.connection.Connection;

/**
 * An object that is passed to the {@link SignalListener#onSignalReceived onSignalReceived} method
 * of a SignalListener object.
 * 
 * @see SignalListener
 *
 */
public interface SignalEvent {
    
    /**
     * Returns the Connection that sent the signal.
     *
     * @return the Connection that sent the signal.
     */
    Connection getFromConnection();

    /**
     * Returns the Signal type.
     *
     * The signal type can be used to filter received signal messages.
     * 
     * @return the Signal type.
     */
    String getType();

    /**
     * The Signal data.
     * 
     * @return the Signal data
     */
    String getData();

    /**
     * The source of the event.
     * 
     * @return the source of the event.
     */
    Object getSource();
}
