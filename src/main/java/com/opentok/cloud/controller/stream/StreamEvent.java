package com.opentok.cloud.controller.stream;

import java.util.List;

/**
 * 
 * An object that is passed to the
 * {@link StreamListener#onStreamCreated} and
 * {@link StreamListener#onStreamDestroyed} methods of a
 * StreamListener object.
 *
 */
public interface StreamEvent {
    
    /**
     * Returns a list of the {@link Stream} objects.
     * 
     * @return the list of Stream objects.
     */
    List<Stream> getStreams();
    
    /**
     * Returns the {@link Object} causing the event.
     * 
     * @return the {@link Object} causing the event.
     */
    Object getSource();
}
