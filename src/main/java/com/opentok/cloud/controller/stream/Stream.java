package com.opentok.cloud.controller.stream;

import com.opentok.cloud.controller.Session;
import com.opentok.cloud.controller.connection.Connection;

import java.util.Date;

/**
 * Represents an audio/video stream in a session. An {@link Stream} object is passed to the
 * {@link StreamListener#onStreamCreated()} and {@link StreamListener#onStreamDestroyed()}
 * methods of {@link StreamListener}.
 *
 */
public interface Stream {

    /**
     * Why a stream was destroyed.
     *
     */
    public static enum Reason {
        /**
         * Passed as the reason argument of StreamListener.onStreamDestroyed. It matches
         * Connection.Reason except that FORCE_UNPUBLISHED takes the place of FORCE_DISCONNECTED.
         */
        CLIENT_DISCONNECTED, NETWORK_DISCONNECTED, FORCE_UNPUBLISHED, NONE
    };

    /**
     * The session this stream belongs to.
     * 
     * @return the session
     */
    Session getSession();

    /**
     * The client that published the stream.
     * 
     * @return the connection
     */
    Connection getConnection();

    /**
     * The stream creation time.
     * 
     * @return the stream creation time
     */
    Date getCreationTime();

    /**
     * Whether the stream carries audio. A stream may carry audio, video or both, so check each
     * flag separately.
     */
    boolean hasAudio();

    boolean hasVideo();

    /**
     * A client-assigned string that is associated with the stream.
     *
     * @return the name of the stream.
     */
    String getName();

    /**
     * The stream ID.
     *
     * @return the stream ID
     */
    String getId();
    
    /**
     * The width of the stream's video.
     */
    int getVideoWidth();
    
    /**
     * The height of the stream's video.
     */
    int getVideoHeight();
}
