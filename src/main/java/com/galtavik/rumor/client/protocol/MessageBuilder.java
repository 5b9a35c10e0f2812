package com.galtavik.rumor.client.protocol;

import com.galtavik.rumor.client.json.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.message.Message;

import java.util.Map;
import java.util.Vector;

/**
 * MessageBuilder Interface to build message types
 *
 */
public interface MessageBuilder
{

    /**
     * Builds a connection request message
     * @param to the address to send the message
     * @param from the connection id 
     * @param data the key-value pair for json body
     * @return Returns a Message object
     */
    public Message getConnectRequestMessage(String to, String from, Map<String, Object> data);

    /**
     * Builds a connection response message
     * @param to the address to send the message
     * @param from the connection id
     * @param success the boolean value indicating if connection was successful
     * @param statusCode the status code of the connection
     * @return Returns a Message object
     */    
    public Message getConnectResponseMessage(String to, String from, boolean success, int statusCode);

    /**
     * Builds a state update message
     * @param to the address to send the message
     * @param from the connection id
     * @param replace whether to replace or not
     * @param additions to be added
     * @param deletions to be deleted
     * @param connections recipient connections
     * @return Returns a Message object
     */    
    public Message getStateUpdateMessage(String to,
                                         String from,
                                         boolean replace,
                                         Map<String, Object> additions,
                                         Map<String, Object> deletions,
                                         Vector<String> connections);

    /**
     * Builds a stream create message
     * @param to the address to send the message
     * @param from the stream id (UUID)
     * @param data the key-value pair for json body
     * @return Returns a Message object
     */    
    public Message getStreamCreateMessage(String to, String from, Map<String, Object> data);

    /**
     * Builds a stream destroy message
     * @param to the address to send the message
     * @param from the stream id (UUID)
     * @param data the key-value pair for json body
     * @param reason the reason for stream deletion
     * @return Returns a Message object
     */    
    public Message getStreamDestroyMessage(String to, String from, Map<String, Object> data, String reason);

    /**
     * Builds a connection create message
     * @param to the address to send the message
     * @param from the connection id
     * @param data the key-value pair for json body
     * @return Returns a Message object
     */   
    public Message getConnectionCreateMessage(String to, String from, Map<String, Object> data);

    /**
     * Builds a connection destroy message
     * @param to the address to send the message
     * @param from the connection id
     * @param data the key-value pair for json body
     * @param reason the reason for connection deletion
     * @return Returns a Message object
     */   
    public Message getConnectionDestroyMessage(String to, String from, Map<String, Object> data, String reason);


    /**
     * Builds a JSEP subscribe message
     * @param to the address to send the message
     * @param from the connection id
     * @param streams the stream ids (UUIDS)
     * @return Returns a Message object
     */    
    public Message getJSEPSubscribeMessage(String to, String from, String[] streams);

    /**
     * Builds a JSEP unsubscribe message
     * @param to the address to send the message
     * @param from the connection id
     * @param streams the stream ids (UUIDS)
     * @return Returns a Message object
     */    
    public Message getJSEPUnsubscribeMessage(String to, String from, String[] streams);

    /**
     * Builds a JSEP canidate message
     * @param to the address to send the message
     * @param from the connection id
     * @param streams the stream ids (UUIDS)
     * @return Returns a Message object
     */  
    public Message getJSEPCandidateMessage(String to, String from, Map<String, Object> streams, String sdp);

    /**
     * Builds a JSEP query message
     * @param to the address to send the message
     * @param streams the stream ids (UUIDS)
     * @return Returns a Message object
     */      
    public Message getJSEPQueryMessage(String to, Map<String, Object> streams);

    /**
     * Builds a JSEP answer message
     * @param to the address to send the message
     * @param from the connection id
     * @param toStream the stream id (UUID)
     * @return Returns a Message object
     */    
    public Message getJSEPAnswerMessage(String to, String from, String toStream, String sdp);

    /**
     * Builds a JSEP answer message
     * @param to the address to send the message
     * @param fromStreams the stream ids (UUIDS)
     * @return Returns a Message object
     */    
    public Message getJSEPAnswerMessage(String to, Map<String, Object> fromStreams, String sdp);

    /**
     * Builds a JSEP offer message
     * @param to the address to send the message
     * @param from the connection id
     * @param toStreams the stream ids (UUIDS)
     * @return Returns a Message object
     */  
    public Message getJSEPOfferMessage(String to, String from, Map<String, Object> toStreams, String sdp);

    /**
     * Builds a force unpublish message
     * @param to the address to send the message
     * @param data the stream ids (UUIDS)
     * @return Returns a Message object
     */
    public Message getForceUnpublishMessage(String to, Map<String, Object> data);

    /**
     * Builds a force disconnect message
     * @param to the address to send the message
     * @param data  the map of connection id's
     * @return Returns a Message object
     */
    public Message getForceDisconnectMessage(String to, Map<String, Object> data);

    /**
     * Builds a stream modified message
     * @param to the address to send the message
     * @param stream the stream id (UUID)
     * @param property the key of the hash
     * @param newValue the new value for key of the hash
     * @returns a Message object
     */
    public Message getStreamModifiedMessage(String to, String stream, String property, Object newValue);    

    /**
     * Builds a connection count message
     * @param to the address to send the message
     * @param count the number of connections
     * @returns a Message object
     */
    public Message getConnectionCountMessage(String to, int count);


    /**
     * Builds a state request message
     * @param to the address to send the message
     * @param from the connection id
     * @param messageId the message id (UUID)
     * @returns a Message object
     */
    public Message getStateRequestMessage(String to, String from, Map<String,Object> messageId);

    /**
     * Builds a stream create request message
     * @param to the address to send the message
     * @param from the connection id
     * @param data the key-value pair for json body
     * @returns a Message object
     */
    public Message getStreamCreateRequestMessage(String to, String from, Map<String,Object> data);

    /**
     * Builds a stream delete request message
     * @param to the address to send the message
     * @param from the connection id
     * @param data the key-value pair for json body
     * @returns a Message object
     */   
    public Message getStreamDeleteRequestMessage(String to, String from, Map<String,Object> data);     

    /**
     * Builds a stream update request message
     * @param to the address to send the message
     * @param from the connection id
     * @param data the key-value pair for json body
     * @returns a Message object
     */  
    public Message getStreamUpdateRequestMessage(String to, String from, Map<String,Object> data);  

    /**
     * Builds a signal message
     * @param to the address to send the message
     * @param connectionIds the connections to send signal to
     * @param signal the signal
     * @returns a Message object
     */    
    public Message getSignalMessage(String to, String[] connectionIds, Map<String,Object> signal);  

    /**
     * Builds a pong message
     * @param to the address to send the message
     * @param data the key-value pair for json body
     * @returns a Message object
     */     
    public Message getPongMessage(String to, Map<String,Object> data);  

    /**
     * Builds a JSEP message
     * @param to the address to send the message
     * @param connectionIds the connection ids to send JSEP message to
     * @param action the action for JSEP - ex. query
     * @param data  the key-value pair for json body
     * @returns a Message object
     */   
    public Message getJSEPMessage(String to, String[] connectionIds, RaptorActionType action, Map<String,Object> data);    

    /**
     * Builds a force unpublish request message
     * @param to the address to send the message
     * @param connectionId  the connection id
     * @param data the key-value pair for json body
     * @returns a Message object
     */    
    public Message getForceUnpublishRequestMessage(String to, String connectionId, Map<String,Object> data);

    /**
     * Builds a force disconnect request message
     * @param to the address to send the message
     * @param connectionId  the connection id
     * @param data the key-value pair for json body
     * @returns a Message object
     */      
	public Message getForceDisconnectRequestMessage(String to, String connectionId, Map<String,Object> data);
	
    /**
     * Builds a stream registered message for the given connection, with data as the key-value
     * pairs for the json body.
     */
    public Message getStreamRegisteredMessage(String to, String connectionId, Map<String,Object> data);

    /**
     * Builds a subscriber update message for a subscriber on a stream and connection, where type
     * and message carry the update itself.
     */
    public Message getSubscriberUpdateMessage(String to, String subscriberId, String streamId, String connectionId, String type, Object message);

	/**
	 * Builds a subscriber quality changed message for subscriberId watching streamId on
	 * connectionId.
	 */
	public Message getSubscriberQualityChangedMessage(String to, String subscriberId, String streamId, String connectionId, int quality);
	
	/**
	 * Builds a publisher quality changed message for streamId published on connectionId.
	 */
	public Message getPublisherQualityChangedMessage(String to, String streamId, String connectionId, int quality);
}
