/*
 * Routes events from the protocol layer to the single OpentokClientMessageHandler passed to the
 * constructor. notifyEvent picks a branch by the request-type string and casts the message object
 * to OpentokData. Each process method then switches on the action type, takes fields from the
 * payload map, the message fields or the event addresses, and calls the matching callback. Unknown
 * actions are logged and dropped. Session, stream and subscriber ids are cut out of
 * slash-separated keys or addresses, and ids that cannot be found are passed on as empty strings.
 * The listener methods do nothing, so events end here and go no further.
 */
package com.galtavik.rumor.client.opentok.client;

import com.galtavik.rumor.client.opentok.OpentokData;
import com.galtavik.rumor.client.protocol.EventHandler;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class OpentokClientEventHandler implements EventHandler
{
    private static final Logger log = Logger.getLogger(OpentokClientEventHandler.class);
    /**
     * Receives every callback; it is set once in the constructor.
     */
    private OpentokClientMessageHandler manager;

    public OpentokClientEventHandler(OpentokClientMessageHandler manager)
    {
        this.manager = manager;
    }

    @Override
    public void notifyEvent(String requestType, String[] addresses, Object messageObject)
    {
        // Checked before the null guard and not part of the else-if chain, so this callback fires
        // even when messageObject is null. A non-null object with this type then runs through the
        // chain below and matches nothing.
        if(requestType.equals("onClientConnected"))
        {
            manager.onClientConnected();
        }

        // Guards every branch below; a null object is only logged, and only at debug level.
        if(messageObject == null)
        {
            if(log.isDebugEnabled())
            {
                log.debug("Request : " + requestType + " from " + Arrays.toString(addresses) + " has a null messageObject");
            }
            return;
        }
        
        // Request types that match none of these strings are ignored without a log entry. Each
        // branch expects an OpentokData; any other type throws ClassCastException.
        if(requestType.equals("handleStream"))
        {
            processStreamMessage(addresses, (OpentokData)messageObject);
        }
        else if(requestType.equals("handleJSEP"))
        {
            processJSEPMessage(addresses, (OpentokData)messageObject);
        }
        else if(requestType.equals("handleRPCResponse"))
        {
            processRPCResponseMessage((OpentokData)messageObject);
        }
        else if(requestType.equals("handleConnection"))
        {
            processConnectionMessage((OpentokData)messageObject);
        }
        else if(requestType.equals("handleAppState"))
        {
            // App state events are logged and not passed to the handler.
            log.warn("APP STATE IS NOT CURRENTLY IMPLEMENTED!");
        }
        else if(requestType.equals("handleConnectionCount"))
        {
            processConnectionCountMessage((OpentokData)messageObject);
        }
        else if(requestType.equals("handleModeration"))
        {
            processModerationMessage(addresses, (OpentokData)messageObject);
        }
        else if(requestType.equals("handleSignal"))
        {
            processSignalMessage(addresses, (OpentokData)messageObject);
        }
        else if(requestType.equals("handleSubscriber"))
        {
            processSubscriberMessage(addresses, (OpentokData)messageObject);
        }

    }


    /**
     * Handles replies to requests: connect results, state queries and pongs.
     */
    private void processRPCResponseMessage(OpentokData message) {
        switch(message.actionType)
        {
            case CONNECT:
                // String connectionId, String sessionId, Boolean connectSuccess, int reason
                manager.onSessionConnectResponse(message.connectionId, message.sessionId, 
                                                    (Boolean)message.payload.get("connectSuccess"),
                                                    (Integer)message.payload.get("reason"));
                break;
            case STATE:
                manager.onStateResponse(message.connectionId, message.sessionId,
                                            message.payload.get("value")); 
                break;
            case PONG:
                // Both "message" and "timestamp" must be Strings or null, since they are cast.
                manager.onPongMessage(message.connectionId, (String)message.payload.get("message"), (String)message.payload.get("timestamp"));
                break;
            default:
                log.warn("processRPCResponse: error: Invalid RPC Message, action: " + message.actionType);
                break;
        }

    }
    
    private void processStreamMessage(String[] addresses, OpentokData message)
    {
        // Both ids stay empty if no address has a slash and the key has too few segments.
        String sessionId = "";
        String streamId = "";
        // the session id is the first segment of any address containing a "/"
        for(int i=0; i < addresses.length; i++) {
            if(addresses[i].indexOf("/") > -1)
            {
                sessionId = addresses[i].split("/")[0];
            }
        }
        
        switch(message.actionType)
        {
            case CREATE:
                manager.onStreamCreated(sessionId, (Map<String, Object>)message.payload.get("value"));
                break;
            case DELETE: 
                // "reason" must be present, because toString is called on it.
                manager.onStreamDestroyed(sessionId, (Map<String,Object>)message.payload.get("value"), message.payload.get("reason").toString());
                break;
            case UPDATE:
                // key: "<SESSIONID>/<STREAMID>/..."
                String key = (String)message.payload.get("key");
                // Only the second segment is used. "S1/ST9/hasAudio" gives streamId "ST9", and a
                // key with no slash leaves streamId "". The key must not be null.
                if(key.split("/").length > 1) {
                    streamId = key.split("/")[1];
                }
                // The callback gets the whole key, not just the property part.
                manager.onStreamModified(sessionId, streamId, message.payload.get("key").toString(), message.payload.get("value"));
                break;
            case REGISTER:
                 streamId = (String)message.payload.get("streamId");
                 // This case uses the message's own connectionId instead of the session id taken
                 // from the addresses.
                 manager.onStreamRegistered(message.connectionId, (Map<String,Object>)message.payload.get("value"));
                 break;
            case QUALITYCHANGED:
                // key: "<SESSIONID>/<STREAMID>"
                String connectionId = addresses[0];
                String qualityKey = (String)message.payload.get("key");
                // A key with at least two segments replaces the session id taken from the
                // addresses. Example: "S1/ST9" gives session "S1" and stream "ST9".
                if(qualityKey.split("/").length > 1) {
                    streamId = qualityKey.split("/")[1];
                    sessionId = qualityKey.split("/")[0];
                }
                // (String sessionId, String streamId, String connectionId, quality)
                manager.onPublisherQualityChanged(sessionId, streamId, connectionId, Integer.parseInt(message.payload.get("value").toString()));
                break;
            default:
                log.warn("handleStreamMessage: error: Invalid Stream message, action: " + message.actionType);
                break;
        }
    }

    private void processSubscriberMessage(String[] addresses, OpentokData message) {
        String streamId = "";
        String sessionId = "";
        String connectionId = "";
        // The key is read once for both cases; UPDATE splits it without checking, so it must not
        // be null there.
        String key = (String)message.payload.get("key");
        String subscriberId = "";
        switch(message.actionType)
        {
            case UPDATE:
                // The key needs at least five segments, and the second one is skipped. Example:
                // "S1/streams/ST9/SUB2/audio" gives session "S1", stream "ST9", subscriber "SUB2"
                // and property "audio". A shorter key throws ArrayIndexOutOfBoundsException.
                String[] keyParts = key.split("/");
                streamId = keyParts[2];
                sessionId = keyParts[0];
                subscriberId = keyParts[3];
                String property = keyParts[4];
                manager.onSubscriberModified(sessionId, streamId, subscriberId, property, message.payload.get("value"));
                break;
            case QUALITYCHANGED:
                connectionId = addresses[0];
                // The ids are filled only when the key has more than three segments; otherwise
                // empty strings are passed on. The connection id comes from the first address.
                if(key.split("/").length > 3) {
                    streamId = key.split("/")[2];
                    sessionId = key.split("/")[0];
                    subscriberId = key.split("/")[3];
                }            
                manager.onSubscriberQualityChanged(sessionId, streamId, connectionId, subscriberId, Integer.parseInt(message.payload.get("value").toString()));
                break;
            default:
                log.warn("processSubscriberMessage: error: Invalid Subscriber message, action: " + message.actionType);
                break;
        }
    }
    
    private void processConnectionMessage(OpentokData message)
    {
        switch(message.actionType)
        {
            case CREATE: 
                // The connection value is passed on untyped.
                manager.onConnectionCreated(message.sessionId, message.payload.get("value"));
                break;
            case DELETE:
                // As with stream deletes, "reason" must be present.
                manager.onConnectionDestroyed(message.sessionId, message.payload.get("value"), message.payload.get("reason").toString());
                break;
            default:
                log.warn("processConnectionMessage: error: Invalid Connection message, action: " + message.actionType);
                break;
        }
    
    }
    
    private void processConnectionCountMessage(OpentokData message)
    {
        switch(message.actionType)
        {
            case UPDATE:
                int connectionCount = 0;
                // The class is compared exactly, so only Integer or String is accepted. "12"
                // becomes 12. A Long or Double is logged as an error, and a missing value throws
                // on getClass.
                if(message.payload.get("value").getClass().equals(Integer.class))
                {
                    connectionCount = (Integer)message.payload.get("value");
                }
                else if(message.payload.get("value").getClass().equals(String.class))
                {
                    connectionCount = Integer.parseInt( (String)message.payload.get("value"));
                }
                else
                {
                    log.error("Invalid connectionCount value");
                    // Returning here skips the callback completely.
                    return;
                }
                manager.onConnectionCountUpdated(message.sessionId, connectionCount);
                break;
            default:
                log.warn("Invalid CONNECTIONCOUNT message action " + message.actionType);
                break;
        }
                
    }
    
    
    private void processModerationMessage(String[] addresses, OpentokData message)
    {
    
        switch(message.actionType)
        {
            case FORCE_DISCONNECT:
                // connectionId is outside of the message.payload
                if(message.connectionId == null || message.connectionId.equals(""))
                {
                    log.warn("processModerationMessage:  error: connectionId must be provided, actionType: " + message.actionType);
                    return;
                }
                manager.onForceDisconnect(message.connectionId);
                break;
            case FORCE_UNPUBLISH:
                // streamId comes from the payload and the connection id from the message field;
                // both must be non-empty, or the event is logged and dropped.
                String streamId = (String)message.payload.get("streamId");
                if(message.connectionId == null || message.connectionId.equals(""))
                {
                    log.warn("processModerationMessage:  error: connectionId must be provided, actionType: " + message.actionType);
                    return;
                }
                if(streamId == null || streamId.equals(""))
                {
                    log.warn("processModerationMessage:  error: streamId must be provided, actionType: " + message.actionType);
                    return;
                }
                manager.onForceUnpublish(message.connectionId, streamId);
                break;
            default:
                log.warn("processModerationMessage: error: Invalid moderation message, action: " + message.actionType);
                break;
        
        }
    
    }

    private void processSignalMessage(String[] addresses, OpentokData message)
    {
        // There is no switch on the action type, so every signal action is forwarded. The payload
        // is passed on whole, including "fromAddress".
        String fromAddress = (String)message.payload.get("fromAddress");
        manager.onSignalMessage(fromAddress, addresses, message.payload);
    }
    
    private void processJSEPMessage(String[] addresses, OpentokData message)
    {

        // Read once for every JSEP action; it is null if the payload has no such entry.
        String fromAddress = (String)message.payload.get("fromAddress");
        switch(message.actionType)
        {
            case OFFER: 
                // fromAddress is the address the offer is coming from
                manager.onJSEPOffer(fromAddress, addresses, message.payload);
                break;
            case ANSWER:
                manager.onJSEPAnswer(fromAddress, addresses, message.payload);
                break;
            case PRANSWER:
            // provisional answer
                manager.onJSEPPRAnswer(fromAddress, addresses, message.payload);
                break;
            case CANDIDATE:
                manager.onJSEPCandidate(fromAddress, addresses, message.payload);
                break;
            case SUBSCRIBE:
                manager.onJSEPSubscribe(fromAddress, addresses, message.payload);
                break;
            case UNSUBSCRIBE:
                manager.onJSEPUnsubscribe(fromAddress, addresses, message.payload);
                break;
            default:
                log.warn("processJSEPMessage: Invalid jsep message, action: "+ message.actionType);
                break;
        }
    }

    /**
     * Empty, so no other listener ever receives events from this handler; removeEventListener
     * below is empty too.
     */
    @Override
    public void addEventListener(EventHandler eventListener)
    {
        // Not needed
    }

    @Override
    public void removeEventListener(EventHandler eventListener)
    {
        // Not needed
    }

}
