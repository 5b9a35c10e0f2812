/*
 * Gives server code one method per kind of outgoing signalling message over a Rumor connection.
 * The constructor creates the connection manager and registers an EventParser as a listener on its
 * handler, so inbound traffic is parsed there. It also creates a Raptor message builder bound to
 * the same uniqueId. Every send method follows the same pattern: build a Message with the builder,
 * then hand it to the connection manager's sendMessage. Overloads that take no sender id fill in
 * uniqueId.
 */
package com.galtavik.rumor.client.opentok.server;

import com.galtavik.rumor.client.connection.RumorConnectionManager;
import com.galtavik.rumor.client.protocol.EventParser;
import com.galtavik.rumor.client.protocol.MessageBuilder;
import com.galtavik.rumor.client.protocol.raptor.RaptorMessageBuilder;
import com.galtavik.rumor.message.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OpentokServerActionDispatcher {
    /**
     * Owns the transport for this dispatcher; every outgoing message and address subscription
     * passes through it.
     */
    private RumorConnectionManager rumorConnection;
    private MessageBuilder messageFactory;
    private EventParser messageParser;

    /**
     * Kept so that overloads without a connectionId can send as this endpoint, and so payloads
     * built here can carry it as fromAddress.
     */
    private String uniqueId;

    public OpentokServerActionDispatcher(String uniqueId, String notifyDisconnectAddress, List<String> messagingServers, List<String> addressesToSubscribe) {
        this.rumorConnection = new RumorConnectionManager(uniqueId, notifyDisconnectAddress, messagingServers, addressesToSubscribe);

        this.messageParser = new EventParser();
        // Wires the parser into the connection's handler so inbound messages are parsed;
        // getMessageParser exposes it so further listeners can be attached.
        this.rumorConnection.getHandler().addEventListener(this.messageParser);

        // Built with the same uniqueId as the connection, so messages built here and the
        // connection share one identity.
        this.messageFactory = new RaptorMessageBuilder(uniqueId);

        this.uniqueId = uniqueId;
    }

    /**
     * Listeners that should receive inbound events are registered on the returned parser, because
     * this class does not dispatch events itself.
     */
    public EventParser getMessageParser() {
        return this.messageParser;
    }

    public RumorConnectionManager getRumorConnection() {
        return this.rumorConnection;
    }
    /**
     * Delegates to the connection manager; any IOException it raises reaches the caller unchanged.
     */
    public void connect() throws IOException {
        this.rumorConnection.connect();
    }
    /**
     * The success flag and the integer reason are passed to the builder as given, without being
     * checked here.
     */
    public void sendConnectResponse(String sessionId, String connectionId, boolean success, int reason) {
        Message connectResponse = this.messageFactory.getConnectResponseMessage(sessionId, connectionId, success, reason);
        this.rumorConnection.sendMessage(connectResponse);
    }

    /**
     * Does not build a Message; it asks the connection manager to subscribe to the address.
     */
    public void sendSubscribeMessage(String address) {
        this.rumorConnection.subscribeToAddress(address);
    }

    public void sendConnectionCreateMessage(String sessionId, String connectionId, Map<String, Object> connectionInfo) {
        Message connectionUpdate = this.messageFactory.getConnectionCreateMessage(sessionId, connectionId, connectionInfo);
        this.rumorConnection.sendMessage(connectionUpdate);
    }

    public void sendConnectionDestroyMessage(String sessionId, String connectionId, Map<String, Object> connectionInfo, String reason) {
        Message connectionUpdate = this.messageFactory.getConnectionDestroyMessage( sessionId, connectionId, connectionInfo, reason);
        this.rumorConnection.sendMessage(connectionUpdate);
    }

    /**
     * The count is passed through unchanged; no range is enforced here.
     */
    public void sendConnectionCountMessage(String sessionId, int connectionsCount) {
        Message rumorMessage = this.messageFactory.getConnectionCountMessage(sessionId, connectionsCount);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * The maps and permissions vector go to the builder as given; this method does not copy them.
     */
    public void sendStateUpdateMessage(String connectionId, String sessionId, boolean connectionsRequired, Map<String, Object> streamsInSession, Map<String, Object> connectionsInSession, Vector<String> permissions) {
        Message rumorMessage = this.messageFactory.getStateUpdateMessage(connectionId, sessionId, connectionsRequired, streamsInSession, connectionsInSession, permissions);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    public void sendStreamModifiedMessage(String sessionId, String connectionId, String key, Object value) {
        Message rumorMessage = this.messageFactory.getStreamModifiedMessage(connectionId, sessionId, key, value);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    public void sendStreamDestroyMessage(String connectionId, String sessionId, Map<String, Object> streamData, String reason) {
        Message rumorMessage = this.messageFactory.getStreamDestroyMessage(connectionId, sessionId, streamData, reason);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    public void sendStreamRegisteredMessage(String connectionId, String sessionId, Map<String, Object> streamData) {
        Message rumorMessage = this.messageFactory.getStreamRegisteredMessage(connectionId, sessionId, streamData);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    public void sendStreamCreateMessage(String connectionId, String sessionId, Map<String, Object> streamData) {
        Message rumorMessage = this.messageFactory.getStreamCreateMessage(connectionId, sessionId, streamData);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Sends from the given connectionId to every address in toAddresses; the overload below sends
     * as uniqueId.
     */
    public void sendJSEPSubscribeMessage(String connectionId, String streamId, String[] toAddresses) {
        Message rumorMessage = this.messageFactory.getJSEPSubscribeMessage(connectionId, streamId, toAddresses);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    public void sendJSEPUnsubscribeMessage(String connectionId, String streamId, String[] toAddresses) {
        Message rumorMessage = this.messageFactory.getJSEPUnsubscribeMessage(connectionId, streamId, toAddresses);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Same as the overload above, but uses this dispatcher's uniqueId as the sender.
     */
    public void sendJSEPSubscribeMessage(String streamId, String toAddresses[]) {
        Message rumorMessage = this.messageFactory.getJSEPSubscribeMessage(this.uniqueId, streamId, toAddresses);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    public void sendJSEPAnswerMessage(String connectionId, String serverSDP, String streamId, String toAddress) {
        Message rumorMessage = this.messageFactory.getJSEPAnswerMessage(connectionId, serverSDP, streamId, toAddress);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Sends the raw SDP string with uniqueId as the sender.
     */
    public void sendJSEPAnswerMessage(String serverSDP, String streamId, String toAddress) {
        Message rumorMessage = this.messageFactory.getJSEPAnswerMessage(this.uniqueId, serverSDP, streamId, toAddress);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Sends a payload the caller has already assembled, with uniqueId as the sender.
     */
    public void sendJSEPAnswerMessage(String streamId, Map<String, Object> payload, String toAddress) {
        Message rumorMessage = this.messageFactory.getJSEPAnswerMessage(this.uniqueId, payload, toAddress);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    public void sendJSEPOfferMessage(String fromAddress, String streamId, Map<String, Object> stream, String toAddress) {
        Message rumorMessage = this.messageFactory.getJSEPOfferMessage(fromAddress, streamId, stream, toAddress);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Builds the offer payload here, for example streamId "s1" and sdp "v=0..." give {streamId:
     * "s1", sdp: {sdp: "v=0...", type: "offer"}, fromAddress: uniqueId}. That payload is then sent
     * from uniqueId.
     */
    public void sendJSEPOfferMessage(String streamId, String serverSdp, String toAddress) {
        HashMap<String, Object> returnPayload = new HashMap<>();
        returnPayload.put("streamId", streamId);

        HashMap<String, Object> sdpInfo = new HashMap<>();
        sdpInfo.put("sdp", serverSdp);
        sdpInfo.put("type", "offer");

        returnPayload.put("sdp", sdpInfo);
        returnPayload.put("fromAddress", this.uniqueId);
        Message rumorMessage = this.messageFactory.getJSEPOfferMessage(this.uniqueId, streamId, returnPayload, toAddress);

        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Wraps the candidate as {streamId, fromAddress: uniqueId, candidate: replyCandidate}, nesting
     * the map as is. It is sent from uniqueId.
     */
    public void sendJSEPCandidateMessage(Map<String, Object> replyCandidate, String streamId, String toAddress) {
        HashMap<String, Object> returnPayload = new HashMap<>();
        returnPayload.put("streamId", streamId);
        returnPayload.put("fromAddress", this.uniqueId);
        returnPayload.put("candidate", replyCandidate);
        Message rumorMessage = this.messageFactory.getJSEPCandidateMessage(this.uniqueId, streamId, returnPayload, toAddress);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Unlike the overload above, the caller supplies both the sender and the finished payload.
     */
    public void sendJSEPCandidateMessage(String connectionId, String streamId, Map<String, Object> payload, String toAddress) {
        Message rumorMessage = this.messageFactory.getJSEPCandidateMessage(connectionId, streamId, payload, toAddress);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    public void sendJSEPQueryMessage(String connectionId, Map<String, Object> sdps) {
        Message rumorMessage = this.messageFactory.getJSEPQueryMessage(connectionId, sdps);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Keyed by sessionId; the payload that describes what to unpublish is passed through
     * unchanged.
     */
    public void sendForceUnpublishMessage(String sessionId, Map<String, Object> payload) {
        Message rumorMessage = this.messageFactory.getForceUnpublishMessage(sessionId, payload);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * Keyed by connectionId, with the caller's payload passed through unchanged.
     */
    public void sendForceDisconnectMessage(String connectionId, Map<String, Object> payload) {
        Message rumorMessage = this.messageFactory.getForceDisconnectMessage(connectionId, payload);
        this.rumorConnection.sendMessage(rumorMessage);
    }

    /**
     * The integer quality value reaches the builder unchanged, together with the ids of the
     * subscriber and the stream.
     */
    public void sendSubscriberQualityChangedMessage(String sessionId, String connectionId, String subscriberId, String streamId, int value) {
        Message subscriberQualityChanged = this.messageFactory.getSubscriberQualityChangedMessage(sessionId, connectionId, subscriberId, streamId, value);
        this.rumorConnection.sendMessage(subscriberQualityChanged);
    }

    public void sendPublisherQualityChangedMessage(String sessionId, String connectionId, String streamId, int value) {
        Message publisherQualityChanged = this.messageFactory.getPublisherQualityChangedMessage(sessionId, connectionId, streamId, value);
        this.rumorConnection.sendMessage(publisherQualityChanged);
    }
}
