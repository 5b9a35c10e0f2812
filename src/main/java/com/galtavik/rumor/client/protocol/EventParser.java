/*
 * Turns raw client events into typed messages and relays them to registered listeners. notifyEvent
 * is the entry point: JSON bytes are decoded into a RaptorMessage and dispatched by its type,
 * protobuf bytes become a PrismMessage forwarded as onPrismMessageReceived, and connect,
 * disconnect and reconnect events are passed on unchanged. Every forward reaches listeners through
 * the shared eventHandlers list, synchronously on the caller's thread.
 */
package com.galtavik.rumor.client.protocol;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galtavik.rumor.client.json.JsonDecoder;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.protocol.protobuf.PrismControl;
import com.galtavik.rumor.client.protocol.raptor.RaptorMessageParser;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * EventParser Class
 *  - convert messages to appropriate types
 *  - notifies event listeners
 *
 */
public class EventParser implements EventHandler
{
    /**
     * Filled with every PrismControl extension in the constructor, so parseFrom can recognise
     * extension fields of incoming messages instead of keeping them as unknown fields.
     */
    final ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();

    /**
     * Listeners are notified in registration order; adding the same listener twice makes it
     * receive each event twice, and remove drops one registration. Delivery iterates over a
     * snapshot, so a listener added or removed meanwhile does not disturb it.
     */
    private CopyOnWriteArrayList<EventHandler> eventHandlers;

    /**
     * PrismRPCController.notifyEvent acts only on this exact event name.
     */
    private static final String ON_PRISM_MESSAGE_RECEIVED = "onPrismMessageReceived";
    private static final Logger log = Logger.getLogger(EventParser.class);
    private JsonDecoder decoder = new JsonDecoder(new ObjectMapper());

    public EventParser()
    {
        // Must run before any protobuf parsing, since the registry is empty until then.
        PrismControl.registerAllExtensions(extensionRegistry);
        eventHandlers = new CopyOnWriteArrayList<EventHandler>();
    }

    /**
     *
     * @param addressId addresses
     * @param message Client message received from rumor kernel
     */
    public void handleRaptorMessage(String[] addressId, RaptorMessage message)
    {
        // The getters are called here, so a null message throws before any listener is reached.
        log.info("handleRaptorMessage: action:" + message.getAction() + ", type:" + message.getType()
                + ", replyTo" + message.getReplyTo() + ", payload" + message.getPayload() + "id" + message.getId());
        // Each case parses the message into its type-specific form and forwards it under a
        // handle... event name; the RPC response, connection and connection-count parsers also
        // receive the addresses.
        switch (message.getType())
        {
            case RPC_REQUEST:
                notifyListeners("handleRPCRequest", addressId, RaptorMessageParser.parseRPCRequestMessage(message));
                break;

            case STREAM:
                notifyListeners("handleStream", addressId, RaptorMessageParser.parseStreamMessage(message));
                break;

            case JSEP:
                notifyListeners("handleJSEP", addressId, RaptorMessageParser.parseJSEPMessage(message));
                break;

            case RPC_RESPONSE:
                notifyListeners("handleRPCResponse", addressId, RaptorMessageParser.parseRPCResponseMessage(addressId, message));
                break;

            case ARCHIVE:
                notifyListeners("handleArchive", addressId, RaptorMessageParser.parseArchiveMessage(message));
                break;

            case CONNECTION:
                notifyListeners("handleConnection", addressId, RaptorMessageParser.parseConnectionMessage(addressId, message));
                break;

            case APPSTATE:
                notifyListeners("handleAppState", addressId, RaptorMessageParser.parseAppStateMessage(message));
                break;

            case CONNECTIONCOUNT:
                notifyListeners("handleConnectionCount", addressId, RaptorMessageParser.parseConnectionCountMessage(addressId, message));
                break;

            case MODERATION:
                notifyListeners("handleModeration", addressId, RaptorMessageParser.parseModerationMessage(message));
                break;

            case SIGNAL:
                notifyListeners("handleSignal", addressId, RaptorMessageParser.parseSignalMessage(message));
                break;

            case SUBSCRIBER:
                notifyListeners("handleSubscriber", addressId, RaptorMessageParser.parseSubscriberMessage(message));
                break;

            // Unknown types are only logged; no listener is notified.
            default:
                log.warn("handleRaptorMessage: Don't know how to handle: " + message);
        }
    }

    /**
     * Listeners run one after another on the calling thread; an exception from one stops delivery
     * to the rest and reaches the caller.
     */
    private void notifyListeners(String req, String[] addressId, Object parsed)
    {
        for(EventHandler listener : eventHandlers)
        {
            listener.notifyEvent(req, addressId, parsed);
        }
    }

    /**
     * The message is forwarded as is, with no check of its id or extensions.
     */
    public void handlePrismControlMessage(String[] addressId, PrismControl.PrismMessage rpcMessage)
    {
        notifyListeners(ON_PRISM_MESSAGE_RECEIVED, addressId, rpcMessage);
    }

    @Override
    public synchronized void addEventListener(EventHandler eventListener)
    {
        eventHandlers.add(eventListener);
    }

    @Override
    public synchronized void removeEventListener(EventHandler eventListener)
    {
        eventHandlers.remove(eventListener);
    }

    @Override
    public void notifyEvent(String requestType, String[] addressId, Object message)
    {
        // Event types matching none of the branches are dropped silently; a null requestType
        // throws NullPointerException.
        if(requestType.equals("onMessageReceived")){
            // message must be a byte[], otherwise the cast fails; the bytes are read with the
            // platform default charset.
            Object decodedObj = decoder.decode(new String((byte[])message));

            // A null result or any other decoded type is only logged.
            if(decodedObj instanceof RaptorMessage){
                handleRaptorMessage(addressId, (RaptorMessage) decodedObj);
            }else log.warn("rumorClientMessageReceived: Received message is not of type RaptorMessage");
        }
        else if(requestType.equals("onProtoBufMessageReceived")){
            try
            {
                // Malformed bytes throw InvalidProtocolBufferException, caught below, so no
                // listener is notified for them.
                PrismControl.PrismMessage msg = PrismControl.PrismMessage.parseFrom((byte[])message, extensionRegistry);
                        handlePrismControlMessage(addressId, msg);
            }
            catch(InvalidProtocolBufferException e){
                //whatever, we just want to ignore poorly formed messages.
                log.warn("rumorClientMessageReceived: Received message is not of type PrismMessage");
            }
        }
        else if(requestType.equals("onClientDisconnect")){
            // Here and in the next two branches the event is relayed with its own name, addresses
            // and payload unchanged, just as notifyListeners would.
            for(EventHandler listener : eventHandlers)
            {
                listener.notifyEvent("onClientDisconnect", addressId, message);
            }                    
        }
        else if(requestType.equals("onClientConnected")){
            for(EventHandler listener : eventHandlers)
            {
                listener.notifyEvent("onClientConnected", addressId, message);
            }            
        }
        else if(requestType.equals("onClientReconnected"))
        {
            for(EventHandler listener : eventHandlers)
            {
                listener.notifyEvent("onClientReconnected", addressId, message);
            } 
        }

    }

}
