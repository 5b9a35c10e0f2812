/*
 * Turns client requests, server-side notifications and JSEP negotiation steps into a
 * RaptorMessage, encodes it to a JSON string with JsonUtility, and wraps that string in a Message
 * for one or more recipient addresses. Each builder works on its own: it picks a RaptorMessageType
 * and RaptorActionType, shapes the payload, and chooses where the message goes. Many payloads are
 * key/value maps whose key is a slash-separated path built from session, stream, connection or
 * subscriber ids. The only shared state is the address given to the constructor, which two JSEP
 * builders put in their payloads as fromAddress, so calls can come in any order.
 */
package com.galtavik.rumor.client.protocol.raptor;

import com.galtavik.rumor.client.json.raptormessagetypes.ConnectResponseRaptor;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorMessageType;
import com.galtavik.rumor.client.protocol.MessageBuilder;
import com.galtavik.rumor.message.Message;
import com.galtavik.rumor.message.MessageType;
import com.galtavik.utils.JsonUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Builds Raptor JSON payloads and wraps each in a rumor Message. Every message here has the type
 * MessageType.MESSAGE, so new builders should stay consistent with it.
 */
public class RaptorMessageBuilder implements MessageBuilder {

    /**
     * Set once by the constructor and read only by getJSEPQueryMessage and the String overload of
     * getJSEPAnswerMessage, which send it as the payload's fromAddress.
     */
    private String serverAddress;

    public RaptorMessageBuilder(String bindAddress) {

        serverAddress = bindAddress;
    }

    /**
     * The caller's params become the payload unchanged, and connectionId fills both the first and
     * the trailing constructor argument; the result goes only to the state server address.
     */
    @Override
    public Message getConnectRequestMessage(String stateServerAddress, String connectionId, Map<String, Object> params) {

        // build payload
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.RPC_REQUEST,
                RaptorActionType.CONNECT, params, connectionId);

        return new Message(stateServerAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    /**
     * Same shape as the connect request, with only the action switched to STATE.
     */
    @Override
    public Message getStateRequestMessage(String stateServerAddress, String connectionId, Map<String, Object> params) {

        // build payload
        RaptorMessage msg = new RaptorMessage(connectionId,
                RaptorMessageType.RPC_REQUEST,
                RaptorActionType.STATE, params, connectionId);

        return new Message(stateServerAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    /**
     * The stream create, update and delete requests share one shape: STREAM type, the
     * four-argument constructor with no trailing id (unlike the RPC requests above), and the
     * caller's payload sent to the state server.
     */
    @Override
    public Message getStreamCreateRequestMessage(String stateServerAddress, String connectionId, Map<String, Object> payload) {

        // build payload
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.STREAM,
                RaptorActionType.CREATE, payload);

        return new Message(stateServerAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getStreamUpdateRequestMessage(String stateServerAddress, String connectionId, Map<String, Object> payload) {

        // build payload
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.STREAM,
                RaptorActionType.UPDATE, payload);

        return new Message(stateServerAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getStreamDeleteRequestMessage(String stateServerAddress, String connectionId, Map<String, Object> payload) {

        // build payload
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.STREAM,
                RaptorActionType.DELETE, payload);

        return new Message(stateServerAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    /**
     * The sender's address goes into the message and the toAddresses array becomes the recipient
     * list, so one signal can fan out to several peers.
     */
    @Override
    public Message getSignalMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload) {

        // build payload
        RaptorMessage msg = new RaptorMessage(fromAddress, RaptorMessageType.SIGNAL,
                RaptorActionType.SIGNAL, payload);

        return new Message(toAddresses, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    /**
     * The same address serves as both the message's first field and the sole recipient, and the
     * message type is RPC_RESPONSE rather than a request.
     */
    @Override
    public Message getPongMessage(String toAddress, Map<String, Object> payload) {

        // build payload
        RaptorMessage msg = new RaptorMessage(toAddress,
                RaptorMessageType.RPC_RESPONSE, RaptorActionType.PONG, payload);

        return new Message(toAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    /**
     * Force disconnect and force unpublish requests carry the requesting address in the message
     * but are routed to the state server, not to the affected connection.
     */
    @Override
    public Message getForceDisconnectRequestMessage(String stateServerAddress, String fromAddress, Map<String, Object> payload) {

        // build payload
        RaptorMessage msg = new RaptorMessage(fromAddress, RaptorMessageType.RPC_REQUEST,
                RaptorActionType.FORCE_DISCONNECT, payload);

        return new Message(stateServerAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getForceUnpublishRequestMessage(String stateServerAddress, String fromAddress, Map<String, Object> payload) {

        // build payload
        RaptorMessage msg = new RaptorMessage(fromAddress, RaptorMessageType.RPC_REQUEST,
                RaptorActionType.FORCE_UNPUBLISH, payload);

        return new Message(stateServerAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    /**
     * The caller chooses the JSEP action through jsepType; fromAddress fills both the first and
     * the trailing constructor argument.
     */
    @Override
    public Message getJSEPMessage(String fromAddress, String[] toAddresses, RaptorActionType jsepType, Map<String, Object> payload) {

        // build payload
        RaptorMessage msg = new RaptorMessage(fromAddress,
                RaptorMessageType.JSEP, jsepType, payload, fromAddress);

        return new Message(toAddresses, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getConnectResponseMessage(String sessionId, String connectionId,
                                             boolean success, int reason) {
        // build payload
        ConnectResponseRaptor response = new ConnectResponseRaptor(success, reason, sessionId);
        // Here the trailing constructor argument is an empty string rather than an id.
        RaptorMessage msg = new RaptorMessage(connectionId,
                RaptorMessageType.RPC_RESPONSE, RaptorActionType.CONNECT,
                response.toMap(), "");

        return new Message(connectionId, JsonUtility.encodeToString(msg),
                MessageType.MESSAGE);
    }

    @Override
    public Message getStateUpdateMessage(String connectionId, String sessionId, boolean connectionsRequired, Map<String, Object> streamsInSession, Map<String, Object> connectionsInSession, Vector<String> permissions) {
        // Four outcomes for the connections part: required with a map adds the whole map under
        // CONNECTIONS; not required with a map of 3 entries adds CONNECTIONSCOUNT as
        // {"connectionsCount": 3}; not required with a null map adds a count of 0; required with a
        // null map adds neither key.
        HashMap<String, Object> payload = new HashMap<>();
        if (streamsInSession != null) {
            payload.put("STREAMS", streamsInSession);
        }
        if (connectionsInSession != null) {
            if (connectionsRequired)
                payload.put("CONNECTIONS", connectionsInSession);
            else {
                HashMap<String, Object> countMap = new HashMap<>();
                countMap.put("connectionsCount", connectionsInSession.size());
                payload.put("CONNECTIONSCOUNT", countMap);
            }
        } else {
            if (!connectionsRequired) {
                HashMap<String, Object> countMap = new HashMap<>();
                countMap.put("connectionsCount", 0);
                payload.put("CONNECTIONSCOUNT", countMap);
            }
        }
        // Added in every case, including when permissions is null, since HashMap accepts null
        // values.
        payload.put("permissions", permissions);
        // Wraps the assembled payload as a key/value pair keyed by the session id, the same
        // key/value form the stream and connection events use.
        HashMap<String, Object> sessionMap = new HashMap<>();
        sessionMap.put("key", sessionId);
        sessionMap.put("value", payload);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.RPC_RESPONSE, RaptorActionType.STATE, sessionMap);

        return new Message(connectionId, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getStreamCreateMessage(String connectionId, String sessionId, Map<String, Object> streamData) {
        HashMap<String, Object> payload = new HashMap<>();
        // With session "s1" and streamId "abc" the key is "s1/STREAMS/abc"; if streamData has no
        // streamId the key ends in "null", and a null streamData throws NullPointerException.
        payload.put("key", sessionId + "/STREAMS/" + streamData.get("streamId"));
        payload.put("value", streamData);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.STREAM, RaptorActionType.CREATE, payload);
        // Delivered to both the session address and its "/STREAMS" sub-address.
        return new Message(new String[]{sessionId, sessionId + "/STREAMS"}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getStreamDestroyMessage(String connectionId, String sessionId, Map<String, Object> streamData, String reason) {
        // Same key and recipients as stream creation, with the reason added to the payload and the
        // action set to DELETE.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("key", sessionId + "/STREAMS/" + streamData.get("streamId"));
        payload.put("value", streamData);
        payload.put("reason", reason);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.STREAM, RaptorActionType.DELETE, payload);
        return new Message(new String[]{sessionId, sessionId + "/STREAMS"}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getConnectionCreateMessage(String sessionId, String connectionId, Map<String, Object> connectionInfo) {
        HashMap<String, Object> payload = new HashMap<>();
        // Unlike stream keys, this key has no session prefix: connection "c1" gives
        // "CONNECTIONS/c1".
        payload.put("key", "CONNECTIONS/" + connectionId);
        payload.put("value", connectionInfo);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.CONNECTION, RaptorActionType.CREATE, payload);
        // Delivered to the session address and its "/CONNECTIONS" sub-address.
        return new Message(new String[]{sessionId, sessionId + "/CONNECTIONS"}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getConnectionDestroyMessage(String sessionId, String connectionId, Map<String, Object> connectionInfo, String reason) {
        // Mirrors connection creation, adding the reason and using DELETE.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("key", "CONNECTIONS/" + connectionId);
        payload.put("value", connectionInfo);
        payload.put("reason", reason);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.CONNECTION, RaptorActionType.DELETE, payload);
        return new Message(new String[]{sessionId, sessionId + "/CONNECTIONS"}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getJSEPSubscribeMessage(String connectionId, String streamId, String[] toAddresses) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("streamId", streamId);
        payload.put("fromAddress", connectionId);
        // The recipient array is also written into the payload, so each recipient sees the full
        // address list.
        payload.put("toAddress", toAddresses);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.JSEP, RaptorActionType.SUBSCRIBE, payload, connectionId);
        return new Message(toAddresses, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getJSEPUnsubscribeMessage(String connectionId, String streamId, String[] toAddresses) {
        // Same as subscribe except that the payload carries no toAddress entry.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("streamId", streamId);
        payload.put("fromAddress", connectionId);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.JSEP, RaptorActionType.UNSUBSCRIBE, payload, connectionId);
        return new Message(toAddresses, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getJSEPCandidateMessage(String fromAddress, String streamId, Map<String, Object> payload, String toAddress) {
        // The caller's payload is passed through as is, and the message goes to a single
        // recipient.
        RaptorMessage msg = new RaptorMessage(fromAddress, RaptorMessageType.JSEP, RaptorActionType.CANDIDATE, payload, fromAddress);
        return new Message(toAddress, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getJSEPQueryMessage(String connectionId, Map<String, Object> sdps) {
        // The payload's fromAddress is this builder's server address, not the connection; the
        // action is SDP_ANSWER and the only recipient is connectionId.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("fromAddress", serverAddress);
        payload.put("sdp", sdps);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.JSEP, RaptorActionType.SDP_ANSWER, payload);
        return new Message(new String[]{connectionId}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getJSEPAnswerMessage(String connectionId, String serverSDP, String streamId, String toAddress) {
        // Nests the server SDP as {"sdp": serverSDP, "type": "answer"} under the payload's "sdp"
        // key, then hands the map to the overload below, which sets the JSEP type and the single
        // recipient.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("streamId", streamId);
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("sdp", serverSDP);
        answer.put("type", "answer");
        payload.put("sdp", answer);
        payload.put("fromAddress", serverAddress);
        return getJSEPAnswerMessage(connectionId, payload, toAddress);
    }

    @Override
    public Message getJSEPAnswerMessage(String connectionId, Map<String, Object> payload, String toAddress) {
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.JSEP, RaptorActionType.ANSWER, payload, connectionId);
        return new Message(new String[]{toAddress}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getJSEPOfferMessage(String fromAddress, String streamId, Map<String, Object> payload, String toAddress) {
        // Unlike the answer overload, the offer uses the four-argument constructor with no
        // trailing id.
        RaptorMessage msg = new RaptorMessage(fromAddress, RaptorMessageType.JSEP, RaptorActionType.OFFER, payload);
        return new Message(new String[]{toAddress}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getForceUnpublishMessage(String sessionId, Map<String, Object> payload) {
        // The first field is the fixed text "forceUnpublish" rather than an address, and the
        // notice is sent to the whole session.
        RaptorMessage msg = new RaptorMessage("forceUnpublish", RaptorMessageType.MODERATION, RaptorActionType.FORCE_UNPUBLISH, payload);
        return new Message(new String[]{sessionId}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getForceDisconnectMessage(String connectionId, Map<String, Object> payload) {
        // Uses the fixed text "forceDisconnect" as the first field and goes only to the named
        // connection.
        RaptorMessage msg = new RaptorMessage("forceDisconnect", RaptorMessageType.MODERATION, RaptorActionType.FORCE_DISCONNECT, payload);
        return new Message(new String[]{connectionId}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getStreamModifiedMessage(String connectionId, String sessionId, String key, Object value) {
        // The caller supplies the full key, so it must already be a complete path, for example one
        // built the way stream creation builds its key.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("key", key);
        payload.put("value", value);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.STREAM, RaptorActionType.UPDATE, payload);
        return new Message(new String[]{sessionId, sessionId + "/STREAMS"}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getConnectionCountMessage(String sessionId, int connectionsCount) {

        HashMap<String, Object> countUpdate = new HashMap<>();
        // The key is a fixed path, so every count update for a session uses the same key and only
        // the value changes.
        countUpdate.put("key", "CONNECTIONSCOUNT/connectionscount");
        countUpdate.put("value", connectionsCount);

        // An empty first field is used here because the update is tied to no single connection.
        RaptorMessage msg = new RaptorMessage("", RaptorMessageType.CONNECTIONCOUNT, RaptorActionType.UPDATE, countUpdate);

        // Delivered to the session address and its "/CONNECTIONSCOUNT" sub-address.
        return new Message(new String[]{sessionId, sessionId + "/CONNECTIONSCOUNT"}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getStreamRegisteredMessage(String connectionId, String sessionId, Map<String, Object> streamData) {
        HashMap<String, Object> payload = new HashMap<>();
        // Builds the same key as stream creation, but uses the REGISTER action and replies only to
        // the registering connection rather than the session.
        payload.put("key", sessionId + "/STREAMS/" + streamData.get("streamId"));
        payload.put("value", streamData);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.STREAM, RaptorActionType.REGISTER, payload);
        return new Message(new String[]{connectionId}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getSubscriberUpdateMessage(String stateServerAddress, String sessionId, String subscriberId, String streamId, String property, Object value) {
        HashMap<String, Object> payload = new HashMap<>();
        // Session "s1", stream "st", subscriber "sub" and property "p" give
        // "s1/SUBSCRIBER/st/sub/p"; the update goes only to the state server address.
        payload.put("key", sessionId + "/SUBSCRIBER/" + streamId + "/" + subscriberId + "/" + property);
        payload.put("value", value);
        RaptorMessage msg = new RaptorMessage(stateServerAddress, RaptorMessageType.SUBSCRIBER, RaptorActionType.UPDATE, payload);
        return new Message(new String[]{stateServerAddress}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getSubscriberQualityChangedMessage(String sessionId, String connectionId, String subscriberId, String streamId, int value) {
        HashMap<String, Object> payload = new HashMap<>();
        // Unlike the subscriber update key, this one ends at the subscriber id and has no property
        // segment.
        payload.put("key", sessionId + "/SUBSCRIBER/" + streamId + "/" + subscriberId);
        payload.put("value", value);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.SUBSCRIBER, RaptorActionType.QUALITYCHANGED, payload);
        return new Message(new String[]{connectionId}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }

    @Override
    public Message getPublisherQualityChangedMessage(String sessionId, String connectionId, String streamId, int value) {
        HashMap<String, Object> payload = new HashMap<>();
        // The key is just session and stream joined by a slash ("s1/st"), with no "STREAMS"
        // segment, and the update goes only to the connection.
        payload.put("key", sessionId + "/" + streamId);
        payload.put("value", value);
        RaptorMessage msg = new RaptorMessage(connectionId, RaptorMessageType.STREAM, RaptorActionType.QUALITYCHANGED, payload);
        return new Message(new String[]{connectionId}, JsonUtility.encodeToString(msg), MessageType.MESSAGE);
    }
}
