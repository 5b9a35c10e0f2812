/*
 * Callbacks a client implements to receive decoded protocol events, grouped as RPC replies,
 * connection changes, stream changes, moderation, signals, JSEP negotiation and subscriber
 * changes. In this code OpentokClientEventHandler is the caller. It takes ids from message fields,
 * event addresses or slash-separated keys, so any id argument may be an empty string when a key
 * has too few segments. Quality values arrive already parsed to int.
 */
package com.galtavik.rumor.client.opentok.client;

import java.util.Map;

public interface OpentokClientMessageHandler
{


    /**
     * Called whenever the request type is "onClientConnected", even when there is no message
     * object.
     */
    void onClientConnected();

    // RPC Connections Handlers

    void onSessionConnectResponse(String connectionId, String sessionId, Boolean connectSuccess, int reason);

    /**
     * The state object is the payload's "value" entry, passed on without a type.
     */
    void onStateResponse(String connectionId, String sessionId, Object stateObject);

    void onPongMessage(String connectionId, String message, String timestamp);

    // Connection Update Handlers

    void onConnectionCreated(String sessionId, Object connection);
    
    void onConnectionDestroyed(String sessionId, Object connection, String reason);

    /**
     * The count comes from either an Integer or a numeric String value.
     */
    void onConnectionCountUpdated(String sessionId, int connectionCount);

    // Stream Changed Handlers 

    void onStreamCreated(String sessionId, Map<String, Object> stream);

    /**
     * key is the full slash-separated key, and streamId is its second segment, or "" if there is
     * none.
     */
    void onStreamModified(String sessionId, String streamId, String key, Object stream);

    void onStreamDestroyed(String sessionId, Map<String, Object> stream, String reason);

    /**
     * The first argument is the message's connection id, not a session id.
     */
    void onStreamRegistered(String connectionId, Map<String, Object> stream);

    // Connection Control Handlers

    void onForceDisconnect(String connectionId);

    /**
     * Both arguments have already been checked to be non-empty.
     */
    void onForceUnpublish(String connectionId, String streamId);

    // Signal Method Handlers

    void onSignalMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload);

    // JSEP Signaling Handlers
    void onJSEPOffer(String fromAddress, String[] toAddresses, Map<String, Object> payload);
    void onJSEPAnswer(String fromAddress, String[] toAddresses, Map<String, Object> payload);
    void onJSEPPRAnswer(String fromAddress, String[] toAddresses, Map<String, Object> payload);
    void onJSEPCandidate(String fromAddress, String[] toAddresses, Map<String, Object> payload);
    void onJSEPSubscribe(String fromAddress, String[] toAddresses, Map<String, Object> payload);
    void onJSEPUnsubscribe(String fromAddress, String[] toAddresses, Map<String, Object> payload);

    // Subscriber Event Handlers

    void onSubscriberModified(String sessionId, String streamId, String subscriberId, String property, Object payload);

    void onSubscriberQualityChanged(String sessionId, String streamId, String connectionId, String subscriberId, int quality);

    /**
     * OpentokClientEventHandler passes the event's first address as the third argument.
     */
    void onPublisherQualityChanged(String sessionId, String streamId, String subscriberId, int quality);
}
