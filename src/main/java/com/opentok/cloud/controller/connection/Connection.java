package com.opentok.cloud.controller.connection;

import java.util.Date;

/**
 * Represents a client that is connected to the session.
 *
 */
public interface Connection {
    
    /**
     * Why a connection was disconnected.
     *
     */
    public static enum Reason {
        /**
         * Passed as the reason argument of ConnectionListener.onConnectionDestroyed; NONE is a
         * fourth value beside the three disconnect causes.
         */
        CLIENT_DISCONNECTED, NETWORK_DISCONNECTED, FORCE_DISCONNECTED, NONE
    };
    
    /**
     * A unique identifier for this connection in the OpenTok cloud.
     * 
     * @return the ID of the connection
     */
    String getId();
    
    /**
     * Connection data for this connection.
     * 
     * @return the data for this connection
     */
    String getData();
    
    /**
     * The connection creation time.
     * 
     * @return the connection creation time
     */
    Date getCreationTime();
}
