/*
 * Carries one decoded protocol message as a mutable record: the action it performs, the session
 * and connection it concerns, and a payload map whose entries handlers read by key.
 */
package com.galtavik.rumor.client.opentok;

import java.util.Map;

public class OpentokData
{
    public enum Action
    {
        CONNECT,
        STATE,
        CREATE,
        DELETE,
        OFFER,
        CANDIDATE,
        QUERY,
        SUBSCRIBE,
        ANSWER,
        UNSUBSCRIBE,
        FORCE_DISCONNECT,
        FORCE_UNPUBLISH,
        UPDATE,
        PONG,
        PRANSWER,
        SIGNAL,
        REGISTER,
        QUALITYCHANGED
    }

    public Action actionType;
    public String sessionId;
    public String connectionId;
    public Map<String, Object> payload;

    public OpentokData(Action actionType, String sessionId, String connectionId, Map<String, Object> payload)
    {
        this.actionType = actionType;
        this.sessionId = sessionId;
        this.connectionId = connectionId;
        this.payload = payload;
    }
}
