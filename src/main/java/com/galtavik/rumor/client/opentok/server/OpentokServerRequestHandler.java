/*
 * Callbacks that OpentokServerEventHandler invokes, one per recognized request or notice, with
 * values taken from parsed messages. Implementations hold the server-side reaction. Payload maps
 * and values arrive unvalidated.
 */
package com.galtavik.rumor.client.opentok.server;

import com.galtavik.rumor.client.json.raptormessagetypes.SessionParameters;

import java.util.Map;

public interface OpentokServerRequestHandler {
    void onSessionConnectRequest(SessionParameters sessionParams);
    void onStateRequest(String sessionId, String connectionId, boolean connectionsRequired);
    /**
     * The address is the first address of the disconnect event, and the reason may be the string
     * "null".
     */
    void onClientDisconnect(String address, String reason);

    void onStreamCreateRequest(String connectionId, String key, Object value);
    void onStreamModifyRequest(String connectionId, String key, Object value);
    void onStreamDestroyedRequest(String connectionId, String key);

    void onJSEPOffer(String connectionId, Map<String, Object> payload);
    void onJSEPCandidate(String connectionId, Map<String, Object> payload);
    void onJSEPQuery(String connectionId, Map<String, Object> payload);
    void onJSEPSubscribe(String connectionId, Map<String, Object> payload);
    void onJSEPUnsubscribe(String connectionId, Map<String, Object> payload);
    void onJSEPAnswer(String connectionId, Map<String, Object> payload);

    /**
     * issuedBy receives the connectionId taken from the force-unpublish payload.
     */
    void onForceUnpublishRequest(String sessionId, String streamId, String issuedBy);
    void onForceDisconnectRequest(String sessionId, String connectionId);

    /**
     * Fired for a reconnected notice and carries no arguments.
     */
    void onConnectionReestablished();

    void onSubscriberModified(String sessionId, String streamId, String subscriberId, String property, Object value);
}
