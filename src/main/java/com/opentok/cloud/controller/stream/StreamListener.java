package com.opentok.cloud.controller.stream;

/**
 * Implement this interface to receive notifications when a client starts or stops transmitting a stream,
 * or when a stream is modified.
 * <p>
 * This interface defines three methods, {@link #onStreamCreated()}, {@link #onStreamDestroyed()}
 * and {@link #onStreamModified()}.
 *
 */
public interface StreamListener {
    
    /**
     * Invoked when a client starts transmitting a stream of audio and/or video.
     * 
     * The streams passed in the {@link StreamEvent} object.
     *
     * @param evt The {@link StreamEvent} object.
     */
    void onStreamCreated(StreamEvent evt);
    
    /**
     * Called when a client stops transmitting a stream of audio and/or video.
     * 
     * The streams passed in the {@link StreamEvent} object.
     *
     * @param event
     *            The {@link StreamEvent} object.
     * @param reason
     *            a constant identifying the reason - see the {@link com.opentok.cloud.controller.stream.Stream.Reason Reason}
     *            enumeration
     */
    void onStreamDestroyed(StreamEvent event, Stream.Reason reason);

    /**
     * Called when a stream's property has changed.
     *
     * @param event The {@link StreamEvent} object.
     * @param property The property that changed.
     * @param oldValue The old value of the changed property.
     * @param newValue The new value of the changed property.
     */
    void onStreamModified(StreamEvent event, String property, Object oldValue, Object newValue);
}
