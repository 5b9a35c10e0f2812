package com.opentok.cloud.controller.signal;

/**
 * Implement this interface to receive notifications when a signal is received.
 * <p>
 * This interface defines one method, {@link #onSignalReceived()}, that is called when the server
 * receives a signal.
 * 
 *
 */
public interface SignalListener {
    /**
     * Invoked when the server receives a signal. Invoke the methods of the {@link SignalEvent}
     * object to determine its type, data and sending connection.
     *
     * @param evt The SignalEvent object.
     */
    void onSignalReceived(SignalEvent evt);
}
