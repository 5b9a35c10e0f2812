/*
 * Routes incoming Raptor protocol messages to callbacks on an OpentokClientMessageHandler.
 * handleRaptorMessage picks a private method by message type, and each of those picks a case by
 * action, pulls fields out of the payload map, derives a session or connection id from the
 * addresses array and calls the matching handler method. The handler field is the only mutable
 * state, and each message is dispatched to whichever handler is set at that moment. Unknown types
 * or actions, and the APPSTATE and ARCHIVE types, are only logged and never reach the handler.
 */
package com.galtavik.rumor.client.protocol.raptor;

import com.galtavik.rumor.client.json.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.opentok.client.OpentokClientMessageHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaptorClientMessageHandler {

    private static final Logger log = LoggerFactory.getLogger(RaptorClientMessageHandler.class);
    /**
     * Receives every callback; it comes from the constructor and can be swapped through
     * setHandler, and must be non-null before any message reaches a case that calls it.
     */
    private OpentokClientMessageHandler handler;

    public RaptorClientMessageHandler(OpentokClientMessageHandler handler) {
        this.handler = handler;
    }

    public OpentokClientMessageHandler getHandler() {
        return handler;
    }

    public void setHandler(OpentokClientMessageHandler handler) {
        this.handler = handler;
    }

    /**
     * Entry point for each decoded message; addresses are the routing addresses it arrived with,
     * and message must be non-null because toString is called on it first.
     */
    public void handleRaptorMessage(String[] addresses, RaptorMessage message) {
        log.debug("handleRaptorMessage: "+message.toString());

        switch (message.getType()) {
            case RPC_RESPONSE:
                handleRPCResponseMessage(addresses, message);
                break;
            case CONNECTION:
                handleConnectionMessage(addresses,message);
                break;
            case CONNECTIONCOUNT:
                handleConnectionCountMessage(addresses,message);
                break;
            case STREAM:
                log.info("handle it");
                handleStreamMessage(addresses,message);
                break;
            case APPSTATE:
                log.warn("APP STATE IS NOT CURRENTLY IMPLEMENTED!");
                break;
            case ARCHIVE:
                log.warn("ARCHIVING IS NOT CURRENTLY IMPLEMENTED!");
                break;
            case MODERATION:
                handleModerationMessage(addresses,message);
                break;
            case SIGNAL:
                handleSignalMessage(addresses,message);
                break;
            case JSEP:
                handleJSEPMessage(addresses,message);
                break;
            default:
                log.error("Invalid RaptorMessage type ("+message.getType()+")");
        }

    }

    private void handleRPCResponseMessage(String[] addresses, RaptorMessage message) {
        switch (message.getAction()) {
            case CONNECT:
                // The connection id is the first address; with an empty array it stays empty and
                // the CONNECT response is dropped without a log line, e.g. {"abc"} calls
                // onSessionConnectResponse("abc", ...) but {} calls nothing.
                String connectionId = addresses.length>0? addresses[0] : "";
                if (!connectionId.equals("")) {
                    // Payload values are cast to String, Boolean and Integer; a missing key passes
                    // null through, while a value of another type throws ClassCastException.
                    handler.onSessionConnectResponse(connectionId, (String)message.getPayload().get("sessionId"), (Boolean)message.getPayload().get("connectSuccess"), (Integer)message.getPayload().get("reason"));
                }
                break;
            case STATE:
                // Here the session id comes from the payload key, not from the addresses, and the
                // value must be an actual HashMap or the cast throws ClassCastException.
                String sessionId = (String)message.getPayload().get("key");
                HashMap<String,Object> state = (HashMap<String,Object>)message.getPayload().get("value");
                handler.onStateResponse(addresses.length>0? addresses[0] : "",sessionId,state);
                break;
            case PONG:
                // Unlike CONNECT, PONG still reaches the handler when addresses is empty, with an
                // empty connection id.
                handler.onPongMessage(addresses.length>0? addresses[0] : "", (String)message.getPayload().get("message"), (String)message.getPayload().get("timestamp"));
                break;
            default:
                log.warn("An RPC_RESPONSE message of action "+message.getAction()+" went unhandled.");
        }
    }

    private void handleConnectionMessage(String[] addresses, RaptorMessage message) {
        String sessionId = "";
        // The session id is the text before the first '/' of the last address that contains one,
        // since later matches overwrite earlier ones; e.g. {"conn1", "sess9/conn1"} yields
        // "sess9", and with no '/' the handler is still called with an empty id.
        for(int i=0; i<addresses.length; i++)
        {
            if(addresses[i].indexOf("/") > -1)
                sessionId = addresses[i].split("/")[0];
        }
        Map<String,Object> connection = (Map<String, Object>)message.getPayload().get("value");

        switch (message.getAction()) {
            case CREATE:
                handler.onConnectionCreated(sessionId, connection);
                break;
            case DELETE:
                // The reason key must be present, because toString on a missing reason throws
                // NullPointerException before the handler is called.
                handler.onConnectionDestroyed(sessionId, connection, message.getPayload().get("reason").toString());
                break;
            default:
                log.error("Invalid CONNECTION message action "+message.getAction());
        }

    }

    private void handleConnectionCountMessage(String[] addresses, RaptorMessage message) {
        String sessionId = "";

        switch(message.getAction()) {
            case UPDATE:
                // Same session id parsing as for connection messages, done only for the UPDATE
                // action.
                for(int i=0; i<addresses.length; i++) {
                    if(addresses[i].indexOf("/") > -1)
                        sessionId = addresses[i].split("/")[0];
                }
                int connectionCount = 0;
                // The count may arrive as an Integer or as numeric text, e.g. "42" becomes 42; any
                // other type is logged and dropped, non-numeric text makes parseInt throw
                // NumberFormatException, and a missing value throws NullPointerException on
                // getClass.
                if (message.getPayload().get("value").getClass().equals(Integer.class)) {
                    connectionCount = (Integer)message.getPayload().get("value");
                }
                else if (message.getPayload().get("value").getClass().equals(String.class)) {
                    connectionCount = Integer.parseInt((String)message.getPayload().get("value"));
                } else {
                    log.error("Invalid connectionCount value");
                    return;
                }
                handler.onConnectionCountUpdated(sessionId, connectionCount);
                break;
            default:
                log.error("Invalid CONNECTIONCOUNT message action "+message.getAction());
        }
    }

    @SuppressWarnings("unchecked")
    private void handleStreamMessage(String[] addresses, RaptorMessage message) {
        String sessionId = "";

        for(int i=0; i<addresses.length; i++) {
            if(addresses[i].indexOf("/") > -1) {
                sessionId = addresses[i].split("/")[0];
            }
        }

        // Unlike the connection handlers, stream messages are dropped when no address carries a
        // '/' and so no session id can be found.
        if(sessionId == null || sessionId.equals("")) {
            log.error("Unable to determine sessionId for stream message!");
            return;
        }

        Map<String,Object> stream;
        switch(message.getAction()) {
            case CREATE:
                stream = (Map<String,Object>)message.getPayload().get("value");
                handler.onStreamCreated(sessionId, stream);
                break;
            case DELETE:
                stream = (Map<String,Object>)message.getPayload().get("value");
                handler.onStreamDestroyed(sessionId, stream, message.getPayload().get("reason").toString());
                break;
            case UPDATE:
                String key = (String)message.getPayload().get("key");
                String streamId = "";

                // The stream id is the second '/'-separated segment of the key, e.g.
                // "sess9/strm3/hasVideo" gives "strm3", and a key without '/' gives an empty id;
                // the full key is passed on as well so the handler can read the later segments.
                if(key.split("/").length > 1) {
                    streamId = key.split("/")[1];
                }

                Object uncastedValue = message.getPayload().get("value");

                // A missing value makes this toString throw NullPointerException, so the handler
                // is not called for it.
                log.info("payload: "+message.getPayload().toString()+", key: "+key+", value: "+uncastedValue.toString());

                handler.onStreamModified(sessionId, streamId, key, uncastedValue);
                break;
            default:
                log.error("Invalid STREAM message action "+message.getAction());
        }
    }

    private void handleModerationMessage(String[] addresses, RaptorMessage message) {

        String connectionId;
        switch(message.getAction()) {
            case FORCE_DISCONNECT:
                // Moderation ids are read from the payload and the addresses are not used; an
                // empty or missing connectionId is logged and the handler is skipped.
                connectionId = (String)message.getPayload().get("connectionId");
                if(connectionId == null || connectionId.equals("")) {
                    log.error("FORCE_DISCONNECT ERROR: connectionId must be provided");
                    break;
                }
                handler.onForceDisconnect(connectionId);
                break;
            case FORCE_UNPUBLISH:
                connectionId = (String)message.getPayload().get("connectionId");
                String streamId = (String)message.getPayload().get("streamId");
                // connectionId is checked before streamId, so when both are missing only the
                // connectionId error is logged.
                if(connectionId == null || connectionId.equals("")) {
                    log.error("FORCE_UNPUBLISH ERROR: connectionId must be provided");
                    break;
                } else if(streamId == null || streamId.equals("")) {
                    log.error("FORCE_UNPUBLISH ERROR: streamId must be provided");
                    break;
                }
                handler.onForceUnpublish(connectionId, streamId);
                break;
            default:
                log.error("Invalid MODERATION message action "+message.getAction());
        }

    }

    /**
     * Signals are forwarded whatever their action, with the whole payload and a fromAddress that
     * is null when the payload lacks it.
     */
    private void handleSignalMessage(String[] addresses, RaptorMessage message) {
        String fromAddress = (String)message.getPayload().get("fromAddress");

        handler.onSignalMessage(fromAddress, addresses, message.getPayload());
    }

    private void handleJSEPMessage(String[] addresses, RaptorMessage message) {
        // fromAddress is read before the action is checked; each known action maps to one handler
        // method that takes the same three arguments.
        String fromAddress = (String)message.getPayload().get("fromAddress");

        switch(message.getAction()) {
            case OFFER:
                handler.onJSEPOffer(fromAddress, addresses, message.getPayload());
                break;
            case ANSWER:
                handler.onJSEPAnswer(fromAddress, addresses, message.getPayload());
                break;
            case PRANSWER:
                handler.onJSEPPRAnswer(fromAddress, addresses, message.getPayload());
                break;
            case CANDIDATE:
                handler.onJSEPCandidate(fromAddress, addresses, message.getPayload());
                break;
            case SUBSCRIBE:
                handler.onJSEPSubscribe(fromAddress, addresses, message.getPayload());
                break;
            case UNSUBSCRIBE:
                handler.onJSEPUnsubscribe(fromAddress, addresses, message.getPayload());
                break;
            default:
                log.error("Invalid JSEP message action "+message.getAction());
        }
    }
}
