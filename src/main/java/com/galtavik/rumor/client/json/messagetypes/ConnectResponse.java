/*
 * Holds the reply to a connect request: a success flag, a reason text and a session id, with the
 * type fixed to CONNECT_RESPONSE. toMap copies these four fields into an ordered map.
 */
package com.galtavik.rumor.client.json.messagetypes;

import java.util.LinkedHashMap;

public class ConnectResponse {
    /**
     * The type is fixed at construction and exposed only through getType, with no setter.
     */
    private final int type = JsonMessageType.CONNECT_RESPONSE;
    private boolean connectSuccess;
    private String reason;
    private String sessionId;

    public ConnectResponse(boolean connectSuccess, String reason, String sessionId) {
        this.connectSuccess = connectSuccess;
        this.reason = reason;
        this.sessionId = sessionId;
    }

    public int getType() {
        return this.type;
    }

    public boolean isConnectSuccess() {
        return connectSuccess;
    }

    public void setConnectSuccess(boolean connectSuccess) {
        this.connectSuccess = connectSuccess;
    }

    public String get_reason() {
        return reason;
    }


    public void set_reason(String reason) {
        this.reason = reason;
    }


    public String getSessionId() {
        return sessionId;
    }


    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("ObjectAction [");
        s.append("type: " + JsonMessageType.CONNECT_RESPONSE);
        s.append(", connectSuccess: " + connectSuccess);
        s.append(", reason: " + reason);
        s.append(", sessionId: " + sessionId + "]");

        return s.toString();
    }

    /**
     * Each call returns a new map in the order type, connectSuccess, reason, sessionId. A
     * successful response with no reason gives {type=8, connectSuccess=true, reason=null,
     * sessionId=...}. Changing the returned map does not change this object.
     */
    public LinkedHashMap<String, Object> toMap() {
        LinkedHashMap<String, Object> connectResponse = new LinkedHashMap<String, Object>();
        connectResponse.put("type", JsonMessageType.CONNECT_RESPONSE);
        connectResponse.put("connectSuccess", connectSuccess);
        connectResponse.put("reason", reason);
        connectResponse.put("sessionId", sessionId);
        return connectResponse;
    }


}
