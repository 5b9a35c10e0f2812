/*
 * Turns parsed events into calls on an OpentokServerRequestHandler. notifyEvent first handles
 * disconnect and reconnect notices, which need no message object. It then drops any event whose
 * messageObject is null and routes the rest by request type to one of four processors. Each
 * processor switches on the message's actionType, pulls fields from the payload and calls the
 * matching handler method. Unknown request types are ignored without logging, and unknown actions
 * are logged.
 */
package com.galtavik.rumor.client.opentok.server;

import com.galtavik.rumor.client.json.raptormessagetypes.SessionParameters;
import com.galtavik.rumor.client.opentok.OpentokData;
import com.galtavik.rumor.client.protocol.EventHandler;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Handles events coming out of the EventParser instance
 */

public class OpentokServerEventHandler implements EventHandler{

    private static final Logger log = Logger.getLogger(OpentokServerEventHandler.class);
    /**
     * Receives every dispatched call; it is set once in the constructor.
     */
    private OpentokServerRequestHandler manager;

    public OpentokServerEventHandler(OpentokServerRequestHandler manager) {
        this.manager = manager;
    }

    @Override
    public void notifyEvent(String requestType, String[] addresses, Object messageObject) {
        // Treats addresses[0] as the client that disconnected, so addresses must be non-empty.
        // String.valueOf turns a null messageObject into the reason "null".
        if (requestType.equals("onClientDisconnect")) {
            manager.onClientDisconnect(addresses[0], String.valueOf(messageObject));
        }

        // Neither check returns, so both fire even when messageObject is null. A non-null object
        // on these events falls through the chain below without matching.
        if (requestType.equals("onClientReconnected")){
            manager.onConnectionReestablished();
        }

        if (messageObject == null) {
            // The guard skips building the string when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Request : " + requestType + " from " + Arrays.toString(addresses) + " has a null messageObject");
            }
            return;
        }

        if (requestType.equals("handleRPCRequest")) {
            // Each branch casts to OpentokData, so a messageObject of another type throws
            // ClassCastException.
            processRPCRequestMessage((OpentokData) messageObject);
        } else if (requestType.equals("handleStream")) {
            processStreamMessage((OpentokData) messageObject);
        } else if (requestType.equals("handleJSEP")) {
            processJSEPMessage((OpentokData) messageObject);
        }
        else if (requestType.equals("handleSubscriber")) {
            processSubscriberMessage((OpentokData) messageObject);
        }
    }

    private void processSubscriberMessage(OpentokData message){
        switch (message.actionType) {
            case UPDATE:
                // The key is a slash path, for example "sess/x/str/sub/quality" gives sessionId
                // "sess", streamId "str", subscriberId "sub" and property "quality". Segment 1 is
                // not used, and a key with fewer than five segments throws on indexing.
                String key = (String) message.payload.get("key");
                String[] keyParts = key.split("/");
                String streamId = keyParts[2];
                String sessionId = keyParts[0];
                String subscriberId = keyParts[3];
                String property = keyParts[4];
                manager.onSubscriberModified(sessionId, streamId,
                                                        subscriberId, property, message.payload.get("value"));
                break;
            // Create, delete and the other actions are not handled for subscribers; they are only
            // logged.
            default:
                log.warn("processSubscriberMessage: error: Invalid Subscriber message, action: " + message.actionType);

        }
    }
    private void processStreamMessage(OpentokData message) {
        switch (message.actionType) {
            case UPDATE:
                // The key is read differently per action. UPDATE casts it to String, CREATE calls
                // toString (a missing key throws NullPointerException), and DELETE uses
                // String.valueOf, which yields "null".
                manager.onStreamModifyRequest(message.connectionId, (String) message.payload.get("key"), message.payload.get("value"));
                break;
            case CREATE:
                manager.onStreamCreateRequest(message.connectionId, message.payload.get("key").toString(), message.payload.get("value"));
                break;
            case DELETE:
                manager.onStreamDestroyedRequest(message.connectionId, String.valueOf(message.payload.get("key")));
                break;
            default:
                log.info("handleStreamMessage: Do not know how to handle: " + message);
        }
    }

    private void processRPCRequestMessage(OpentokData message) {
        switch (message.actionType) {
            case CONNECT:
                // The whole payload is converted into SessionParameters before it reaches the
                // handler.
                manager.onSessionConnectRequest(SessionParameters.getSessionParams(message.payload));
                break;
            case STATE:
                // Defaults to false. A Boolean true or a string such as "TRUE" parses as true, and
                // any other value parses as false.
                boolean connectionsRequired = false;
                if (message.payload != null && message.payload.containsKey("connectionsRequired")) {
                    String value = String.valueOf(message.payload.get("connectionsRequired"));
                    connectionsRequired = Boolean.parseBoolean(value);
                }
                manager.onStateRequest(message.sessionId, message.connectionId, connectionsRequired);
                break;
            case FORCE_DISCONNECT:
                // The connection to disconnect is read from the payload rather than from
                // message.connectionId; a missing entry throws NullPointerException.
                manager.onForceDisconnectRequest(message.sessionId, message.payload.get("connectionId").toString());
                break;
            case FORCE_UNPUBLISH:
                log.debug(message.payload.toString());
                // The payload's connectionId is passed as the handler's issuedBy argument, and a
                // missing streamId or connectionId throws.
                manager.onForceUnpublishRequest(message.sessionId, message.payload.get("streamId").toString(),
                        message.payload.get("connectionId").toString());
                break;
            default:
                log.warn("handleRPCResponseMessage: Do not know how to deal with action: " + message.actionType);
                break;
        }
    }

    private void processJSEPMessage(OpentokData message) {
        switch (message.actionType) {
            // Every JSEP action forwards the message's connectionId and its unmodified payload.
            case OFFER:
                manager.onJSEPOffer(message.connectionId, message.payload);
                break;
            case CANDIDATE:
                manager.onJSEPCandidate(message.connectionId, message.payload);
                break;
            case QUERY:
                manager.onJSEPQuery(message.connectionId, message.payload);
                break;
            case SUBSCRIBE:
                manager.onJSEPSubscribe(message.connectionId, message.payload);
                break;
            case ANSWER:
                manager.onJSEPAnswer(message.connectionId, message.payload);
                break;
            case UNSUBSCRIBE:
                manager.onJSEPUnsubscribe(message.connectionId, message.payload);
                break;
            default:
                log.warn("handleJSEPMessage: Do not know how to handle: " + message);
        }
    }

    @Override
    public void addEventListener(EventHandler eventListener) {
        // Can't add instance to myself
    }

    @Override
    public void removeEventListener(EventHandler eventListener) {
        // Can't remove listener from myself.
    }
}
