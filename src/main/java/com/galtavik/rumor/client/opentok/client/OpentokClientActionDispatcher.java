/*
 * Turns client requests into protocol messages and hands each one to a single
 * RumorConnectionManager that the constructor builds and keeps. Most send methods ask the
 * RaptorMessageBuilder for a message and then pass it to the connection. The disconnect message is
 * built directly, and subscribe and unsubscribe call the connection manager without building any
 * message. The constructor also registers an EventParser on the connection's handler, and callers
 * reach that parser through getMessageParser to attach their own handling of incoming events.
 * connect opens the connection and passes on any IOException.
 */
package com.galtavik.rumor.client.opentok.client;

import com.galtavik.rumor.client.connection.RumorConnectionManager;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.client.protocol.EventParser;
import com.galtavik.rumor.client.protocol.MessageBuilder;
import com.galtavik.rumor.client.protocol.raptor.RaptorMessageBuilder;
import com.galtavik.rumor.message.Message;
import com.galtavik.rumor.message.MessageType;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Sends protocol messages over one connection. State-server requests go to the state-server
 * address given at construction. Signal, JSEP and pong messages go to the addresses the caller
 * passes in.
 */
public class OpentokClientActionDispatcher
{
    /**
     * Built and owned here, and shared with callers through getRumorConnection; every outgoing
     * message goes through it.
     */
    private RumorConnectionManager rumorConnection;
    private MessageBuilder messageFactory;
    private EventParser messageParser;

    private String uniqueId;
    /**
     * Destination for state, stream create, update and delete, force, connect and
     * subscriber-update requests; signal, pong, JSEP and quality messages do not use it.
     */
    private String stateServerAddress;

    public OpentokClientActionDispatcher(String clientName, String stateServerAddress, List<String> messagingServers, List<String> addressesToSubscribe)
    {
        // The manager must exist before the next steps, because the parser is attached to the
        // handler it creates.
        rumorConnection = new RumorConnectionManager(clientName, stateServerAddress, messagingServers, addressesToSubscribe);
        messageParser = new EventParser();
        // The parser is attached here, before connect can be called, so it is already listening
        // when the connection opens.
        rumorConnection.getHandler().addEventListener(messageParser);
        // The builder is given the same client name as the connection manager.
        messageFactory = new RaptorMessageBuilder(clientName);
        uniqueId = clientName;
        this.stateServerAddress = stateServerAddress;
    }

    public RumorConnectionManager getRumorConnection()
    {
        return rumorConnection;
    }

    public EventParser getMessageParser()
    {
        return messageParser;
    }

    /**
     * Must be called before the send methods; any IOException from opening the connection goes to
     * the caller.
     */
    public void connect() throws IOException
    {
        rumorConnection.connect();
    }

    public void sendClientDisconnectMessage(String connectionId) {
        // Built directly as a DISCONNECT message rather than through messageFactory, unlike every
        // other request here.
        Message rumorMessage = new Message(stateServerAddress, connectionId, MessageType.DISCONNECT);
        rumorConnection.sendMessage(rumorMessage);
    }

    public void sendStateRequestMessage(String connectionId, Map<String, Object> stateRequestParams)
    {
        // The connection id becomes the message's origin, and the state-server address becomes its
        // destination; the same pattern holds for the stream, force and connect requests below.
        Message stateRequest = messageFactory.getStateRequestMessage(stateServerAddress, connectionId, stateRequestParams);
        rumorConnection.sendMessage(stateRequest);
    }
    
    public void sendStreamCreateRequest(String connectionId, Map<String, Object> payload)
    {
        Message streamCreateRequest = messageFactory.getStreamCreateRequestMessage(stateServerAddress, connectionId, payload);
        rumorConnection.sendMessage(streamCreateRequest);
    }

    public void sendStreamUpdateRequest(String connectionId, Map<String, Object> payload)
    {
        Message streamUpdateRequest = messageFactory.getStreamUpdateRequestMessage(stateServerAddress, connectionId, payload);
        rumorConnection.sendMessage(streamUpdateRequest);
    }

    public void sendStreamDeleteRequest(String connectionId, Map<String, Object> payload)
    {
        Message streamDeleteRequest = messageFactory.getStreamDeleteRequestMessage(stateServerAddress, connectionId, payload);
        rumorConnection.sendMessage(streamDeleteRequest);
    }
    
    public void sendSignalMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload)
    {
        // Sender and recipients come from the caller rather than the state-server address, so one
        // signal can reach several addresses.
        Message signalMessage = messageFactory.getSignalMessage(fromAddress, toAddresses, payload);
        rumorConnection.sendMessage(signalMessage);
    }
    
    public void sendPongMessage(String toAddress, Map<String, Object> payload)
    {
        // A pong names only a destination and a payload, with no sender argument.
        Message pongMessage = messageFactory.getPongMessage(toAddress, payload);
        rumorConnection.sendMessage(pongMessage);
    }

    public void sendJSEPMessage(String fromAddress, String[] toAddresses, RaptorActionType jsepType, Map<String, Object> payload)
    {
        // jsepType picks the kind of negotiation message; the builder decides how it is encoded.
        Message jsepMessage = messageFactory.getJSEPMessage(fromAddress, toAddresses, jsepType, payload);
        rumorConnection.sendMessage(jsepMessage);
    }

    public void sendForceDisconnectRequestMessage(String fromAddress, Map<String, Object> payload)
    {
        // The caller's address is the origin; the connection to remove is expected in the payload.
        Message fdRequest = messageFactory.getForceDisconnectRequestMessage(stateServerAddress, fromAddress, payload);
        rumorConnection.sendMessage(fdRequest);
    }

    public void sendForceUnpublishRequestMessage(String fromAddress, Map<String, Object> payload)
    {
        Message fuRequest = messageFactory.getForceUnpublishRequestMessage(stateServerAddress, fromAddress, payload);
        rumorConnection.sendMessage(fuRequest);
    }

    public void sendConnectRequest(String connectionId, Map<String, Object> params)
    {
        Message connectRequest = messageFactory.getConnectRequestMessage(stateServerAddress, connectionId, params);
        rumorConnection.sendMessage(connectRequest);
    }

    public void sendSubscriberModifiedMessage(String sessionId, String connectionId, String streamId, String property, Object value)
    {
        // Unlike the stream requests, this also carries the session id and the changed property
        // and value as separate arguments.
        Message subscriberModified = messageFactory.getSubscriberUpdateMessage(stateServerAddress, sessionId, connectionId, streamId, property, value);
        rumorConnection.sendMessage(subscriberModified);
    }

    public void sendSubscriberQualityChangedMessage(String sessionId, String connectionId, String subscriberId, String streamId, int value)
    {
        // No state-server address is passed, so any routing depends on the builder and the ids
        // alone; the publisher variant below works the same way.
        Message subscriberQualityChanged = messageFactory.getSubscriberQualityChangedMessage(sessionId, connectionId, subscriberId, streamId, value);
        rumorConnection.sendMessage(subscriberQualityChanged);        
    }

    public void sendPublisherQualityChangedMessage(String sessionId, String connectionId, String streamId, int value)
    {
        Message publisherQualityChanged = messageFactory.getPublisherQualityChangedMessage(sessionId, connectionId, streamId, value);
        rumorConnection.sendMessage(publisherQualityChanged);        
    }

    /**
     * No message is built here; subscribing is delegated to the connection manager, and
     * unsubscribing below works the same way.
     */
    public void sendSubscribeMessage(String address)
    {
        rumorConnection.subscribeToAddress(address);
    }

    public void sendUnsubscribeMessage(String address)
    {
        rumorConnection.unsubscribeFromAddress(address);

    }

}
