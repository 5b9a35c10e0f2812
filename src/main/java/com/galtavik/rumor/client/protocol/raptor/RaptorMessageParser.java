/*
 * Converts a decoded RaptorMessage into an OpentokData value, with one static method per message
 * family. Each method switches on the message's action and picks the matching OpentokData action
 * constant. It fills the session and id arguments from the payload, the message id, its reply-to
 * or the routing addresses, and passes the payload map on unchanged. An action a method does not
 * handle yields null, usually after a log entry, so callers must treat null as a message to skip.
 * The methods share no state except the logger and depend on no call order.
 */
package com.galtavik.rumor.client.protocol.raptor;

import com.galtavik.rumor.client.json.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.opentok.OpentokData;

import org.apache.log4j.Logger;

public class RaptorMessageParser {

    private static final Logger log = Logger.getLogger(RaptorMessageParser.class);

    /**
     * CONNECT and STATE pass the reply-to value as the third argument, while the two FORCE_
     * actions pass the message id. Any exception is caught, logged and turned into null, including
     * a NullPointerException from a missing payload or from switching on a null action.
     */
    public static OpentokData parseRPCRequestMessage(RaptorMessage raptorMessage){
        try {
            switch (raptorMessage.getAction()) {
                case CONNECT:
                    // String.valueOf turns a missing sessionId into the text "null" rather than
                    // failing.
                    return new OpentokData(OpentokData.Action.CONNECT, String.valueOf(raptorMessage.getPayload().get("sessionId")), raptorMessage.getReplyTo(), raptorMessage.getPayload());
                case STATE:
                    return new OpentokData(OpentokData.Action.STATE, String.valueOf(raptorMessage.getPayload().get("sessionId")), raptorMessage.getReplyTo(), raptorMessage.getPayload());
                case FORCE_DISCONNECT:
                    // Unlike the cases above, toString() on a missing sessionId throws, and the
                    // catch below then returns null.
                    return new OpentokData(OpentokData.Action.FORCE_DISCONNECT, raptorMessage.getPayload().get("sessionId").toString(), raptorMessage.getId(), raptorMessage.getPayload());
                case FORCE_UNPUBLISH:
                    return new OpentokData(OpentokData.Action.FORCE_UNPUBLISH, raptorMessage.getPayload().get("sessionId").toString(), raptorMessage.getId(), raptorMessage.getPayload());
                default:
                    log.warn("parseRPCRequestMessage: Not ready for actionType: " + raptorMessage.getAction());
                    return null;
            }
        } catch (Exception e) {
            log.error("parseRPCRequestMessage: Error while parsing request. Returning null", e);
            return null;
        }
    }

    /**
     * Stream actions carry no session id; only the message id and payload are passed on.
     */
    public static OpentokData parseStreamMessage(RaptorMessage raptorMessage){
        try {
            switch (raptorMessage.getAction()) {
                case CREATE:
                    return new OpentokData(OpentokData.Action.CREATE, null, raptorMessage.getId(), raptorMessage.getPayload());
                case DELETE:
                    return new OpentokData(OpentokData.Action.DELETE, null, raptorMessage.getId(), raptorMessage.getPayload());
                case UPDATE:
                    return new OpentokData(OpentokData.Action.UPDATE, null, raptorMessage.getId(), raptorMessage.getPayload());
                case REGISTER:
                    return new OpentokData(OpentokData.Action.REGISTER, null, raptorMessage.getId(), raptorMessage.getPayload());
                case QUALITYCHANGED:
                    return new OpentokData(OpentokData.Action.QUALITYCHANGED, null, raptorMessage.getId(), raptorMessage.getPayload());
                default:
                    log.warn("parseStreamMessage: Not ready for actionType: " + raptorMessage.getAction());
                    return null;
            }
        } catch (Exception e) {
            log.error("parseStreamMessage: Error while parsing request. Returning null", e);
            return null;
        }
    }

    /**
     * Only UPDATE and QUALITYCHANGED are accepted here, so a stream action such as CREATE falls to
     * the default and returns null.
     */
    public static OpentokData parseSubscriberMessage(RaptorMessage raptorMessage){
        log.debug("parseSubscriberMessage");
        try {
            switch (raptorMessage.getAction()) {
                case UPDATE:
                    return new OpentokData(OpentokData.Action.UPDATE, null, raptorMessage.getId(), raptorMessage.getPayload());
                case QUALITYCHANGED:
                    return new OpentokData(OpentokData.Action.QUALITYCHANGED, null, raptorMessage.getId(), raptorMessage.getPayload());
                default:
                    log.warn("parseSubscriberMessage: Not ready for actionType: " + raptorMessage.getAction());
                    return null;
            }
        } catch (Exception e) {
            log.error("parseSubscriberMessage: Error while parsing request. Returning null", e);
            return null;
        }
    }

    /**
     * Maps each of the six signalling actions to its OpentokData counterpart; the session argument
     * stays null and the message id fills the id argument.
     */
    public static OpentokData parseJSEPMessage(RaptorMessage raptorMessage) {
        try {
            switch (raptorMessage.getAction()) {
                case OFFER:
                    return new OpentokData(OpentokData.Action.OFFER, null, raptorMessage.getId(), raptorMessage.getPayload());
                case CANDIDATE:
                    return new OpentokData(OpentokData.Action.CANDIDATE, null, raptorMessage.getId(), raptorMessage.getPayload());
                case QUERY:
                    return new OpentokData(OpentokData.Action.QUERY, null, raptorMessage.getId(), raptorMessage.getPayload());
                case SUBSCRIBE:
                    return new OpentokData(OpentokData.Action.SUBSCRIBE, null, raptorMessage.getId(), raptorMessage.getPayload());
                case ANSWER:
                    return new OpentokData(OpentokData.Action.ANSWER, null, raptorMessage.getId(), raptorMessage.getPayload());
                case UNSUBSCRIBE:
                    return new OpentokData(OpentokData.Action.UNSUBSCRIBE, null, raptorMessage.getId(), raptorMessage.getPayload());
                default:
                    log.warn("parseRPCRequestMessage: Not ready for actionType: " + raptorMessage.getAction());
                    return null;
            }
        } catch (Exception e) {
            log.error("parseRPCRequestMessage: Error while parsing request. Returning null", e);
            return null;
        }
    }

    /**
     * Responses take their id from the first routing address rather than from the message, falling
     * back to "" when the array is empty. The session argument comes from different payload keys:
     * sessionId for CONNECT and key for STATE.
     */
    public static OpentokData parseRPCResponseMessage(String[] addressId, RaptorMessage raptorMessage){
        try {
            switch (raptorMessage.getAction()) {
                case CONNECT:
                    // The cast throws ClassCastException if the payload value is not a String, and
                    // the catch then returns null.
                    return new OpentokData(OpentokData.Action.CONNECT, (String)raptorMessage.getPayload().get("sessionId"), addressId.length > 0 ? addressId[0] : "", raptorMessage.getPayload());
                case STATE:
                    return new OpentokData(OpentokData.Action.STATE, (String)raptorMessage.getPayload().get("key"), addressId.length > 0 ? addressId[0] : "", raptorMessage.getPayload());
                case PONG:
                    return new OpentokData(OpentokData.Action.PONG, null, addressId.length > 0 ? addressId[0] : "", raptorMessage.getPayload());
                default:
                    log.warn("parseRPCResponseMessage: Not ready for actionType: " + raptorMessage.getAction());
                    return null;
            }
        } catch (Exception e) {
            log.error("parseRPCResponseMessage: Error while parsing request. Returning null", e);
            return null;
        }
    }

    /**
     * Returns null for every message, which is the same result callers get for an unhandled
     * action.
     */
    public static OpentokData parseArchiveMessage(RaptorMessage raptorMessage) {
        return null;
    }
    /**
     * This method has no try block, so an exception here, such as one from a null action or a null
     * addressId, reaches the caller.
     */
    public static OpentokData parseConnectionMessage(String[] addressId, RaptorMessage raptorMessage) {
        String sessionId = "";
        // Keeps the part before the first slash of the last address that contains a slash. For
        // {"s1/c9", "x/y"} the result is "x"; with no slash anywhere it stays "", and "/abc" also
        // gives "".
        for (int i = 0; i < addressId.length; i++) {
            if (addressId[i].indexOf("/") > -1) {
                sessionId = addressId[i].split("/")[0];
            }
        }
        switch (raptorMessage.getAction()){
            case CREATE:
                return new OpentokData(OpentokData.Action.CREATE, sessionId, null, raptorMessage.getPayload());
            case DELETE:
                return new OpentokData(OpentokData.Action.DELETE, sessionId, null, raptorMessage.getPayload());
            default:
                log.warn("parseConnectionMessage: Not ready for actionType: " + raptorMessage.getAction());
                return null;
        }
    }

    public static OpentokData parseAppStateMessage(RaptorMessage raptorMessage) {
        return null;
    }
    /**
     * Only UPDATE is valid; any other action is logged at error level and the initial null is
     * returned.
     */
    public static OpentokData parseConnectionCountMessage(String[] addressId, RaptorMessage raptorMessage) {
        OpentokData opentokData = null;
        switch (raptorMessage.getAction()){
            case UPDATE:
                String sessionId = "";
                // Uses the same session extraction as parseConnectionMessage, so the last address
                // with a slash wins.
                for (int i = 0; i < addressId.length; i++) {
                    if (addressId[i].indexOf("/") > -1) {
                        sessionId = addressId[i].split("/")[0];
                    }
                }
                opentokData = new OpentokData(OpentokData.Action.UPDATE, sessionId, null, raptorMessage.getPayload());
                break;
            default:
                log.error("Invalid CONNECTIONCOUNT message action " + raptorMessage.getAction());
        }
        return opentokData;
    }

    /**
     * Here the payload's connectionId, not a message id, fills the id argument. There is no try
     * block, so a non-String connectionId throws to the caller.
     */
    public static OpentokData parseModerationMessage(RaptorMessage raptorMessage) {
        OpentokData opentokData = null;
        switch (raptorMessage.getAction()){
            case FORCE_DISCONNECT:
                opentokData = new OpentokData(OpentokData.Action.FORCE_DISCONNECT, null, (String)raptorMessage.getPayload().get("connectionId"), raptorMessage.getPayload());
                break;
            case FORCE_UNPUBLISH:
                opentokData = new OpentokData(OpentokData.Action.FORCE_UNPUBLISH, null, (String)raptorMessage.getPayload().get("connectionId"), raptorMessage.getPayload());
                break;
            default:
                log.error("Invalid MODERATION message action " + raptorMessage.getAction());
        }
        return opentokData;
    }

    /**
     * Accepts any action and always builds a SIGNAL value; the declared return type is Object, but
     * the value is an OpentokData.
     */
    public static Object parseSignalMessage(RaptorMessage raptorMessage) {
        return new OpentokData(OpentokData.Action.SIGNAL, null, null, raptorMessage.getPayload());
    }

}
