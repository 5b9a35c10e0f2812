/*
 * Wraps a serialized PrismMessage in a rumor Message for a single recipient, with headers giving
 * the protobuf content type and the sender address.
 */
package com.galtavik.rumor.client.protocol.protobuf;

import com.galtavik.rumor.message.Message;
import com.galtavik.rumor.message.MessageType;

import java.util.concurrent.ConcurrentHashMap;

public class ProtobufMessageBuilder {

		
	public static <Type extends Object> Message getRequestMessage(String to, PrismControl.PrismMessage prismMsg, long timeout, String from){
        Message rumorMessage = new Message(new String[]{to}, prismMsg.toByteArray(), MessageType.MESSAGE);
        ConcurrentHashMap<String, String> messageHeader = new ConcurrentHashMap<String, String>();
        messageHeader.put("Content-Type", "application/x-protobuf");
        // ConcurrentHashMap rejects null values, so a null from throws NullPointerException here.
        messageHeader.put("fromAddress", from);
        rumorMessage.setParams(messageHeader);
        return rumorMessage;
	}

}
