/*
 * Envelope for one protocol message: an id, a message type, an action, a payload map and an
 * optional replyTo. The setters for type and action route JSON integer codes through the enum
 * deserializers, so an unknown code leaves that field null.
 */
package com.galtavik.rumor.client.json.raptormessagetypes;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class RaptorMessage {

	private String id;
	private RaptorMessageType type;
	private RaptorActionType action;
	private Map<String, Object> payload;
	private String replyTo;

	public RaptorMessage(String id, RaptorMessageType type,
			RaptorActionType action, Map<String, Object> payload) {
		this.id = id;
		this.type = type;
		this.action = action;
		this.payload = payload;
		// replyTo starts as an empty string here, while the no-argument constructor leaves it
		// null.
		this.replyTo = "";
	}

	public RaptorMessage(String id, RaptorMessageType type,
			RaptorActionType action, Map<String, Object> payload, String replyTo) {
		this.id = id;
		this.type = type;
		this.action = action;
		this.payload = payload;
		this.replyTo = replyTo;
	}

	/**
	 * Lets Jackson create an empty instance before applying the setters; all fields start null.
	 */
	public RaptorMessage() {

	}

	public RaptorMessageType getType() {
		return type;
	}

	@JsonDeserialize(using = RaptorMessageType.RaptorMessageTypeDeserializer.class)
	public void setType(RaptorMessageType type) {
		this.type = type;
	}

	public RaptorActionType getAction() {
		return action;
	}

	@JsonDeserialize(using = RaptorActionType.RaptorActionTypeDeserializer.class)
	public void setAction(RaptorActionType action) {
		this.action = action;
	}

	public Map<String, Object> getPayload() {
		return payload;
	}

	public void setPayload(Map<String, Object> payload) {
		this.payload = payload;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}


	/**
	 * Prints only type, action and payload; id and replyTo are left out.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("RaptorMessage [");
		s.append("type: " + type);
		s.append(", action: " + action);
		s.append(", payload: " + payload + "]");
		return s.toString();

	}

	public String getReplyTo() {
		return this.replyTo;
	}
}
