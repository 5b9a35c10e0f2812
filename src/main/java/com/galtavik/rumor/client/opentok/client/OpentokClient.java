/*
 * Declares the requests a client can issue: opening its messaging connection, joining and leaving
 * sessions, querying session state, creating, removing and changing streams, sending signals, and
 * forcing other connections to disconnect or unpublish. It has no behaviour of its own, so every
 * rule about order or failure lies in an implementation.
 */
package com.galtavik.rumor.client.opentok.client;

import com.galtavik.rumor.client.json.raptormessagetypes.SessionParameters;

import java.io.IOException;
import java.util.Map;

public interface OpentokClient
{
    // manage client connectivity
    public void connectRumorClient() throws IOException;
    
    // RPC Connections Messages

    public void connectToSession(SessionParameters connectionParameters); 

    public void disconnectFromSession(String connectionId);

    public void getSessionState(String sessionId, String connectionId, Boolean includeDetails);
    
    // RPC Stream Messages

    public void createStream(String from, String to, Map<String, Object> stream);
    
    public void destroyStream(String from, String to, String streamId);
    
    public void modifyStreamProperty(String from, String to, String streamId, String property, Object value);

    /**
     * The recipients are an array, so one signal can name several addresses at once.
     */
    public void sendSignalMessage(String from, String[] to, Map<String, Object> params);

    public void forceDisconnect(String connectionId, String toConnectionId, String from);

    public void forceUnpublish(String connectionId, String streamId, String from);
}
