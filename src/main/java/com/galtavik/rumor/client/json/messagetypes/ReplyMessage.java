/*
 * Pairs a reply id with an arbitrary data object under the REPLY_MESSAGE type code; type is final
 * and has no setter, so every instance reports the same code.
 */
package com.galtavik.rumor.client.json.messagetypes;

public class ReplyMessage {

	private final int type = JsonMessageType.REPLY_MESSAGE;
	private String id;
	private Object data;

	public ReplyMessage() {
		super();
	}

	public ReplyMessage(String id, int messageType, Object data) {
		super();
		this.setId(id);
		this.setData(data);
	}

	public ReplyMessage(String id, Object data) {
		super();
		this.setId(id);
		this.setData(data);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ReplyMessage [");
		s.append("type: " + type);
		s.append(", id: " + id);
		// data is rendered through its own toString, so a null payload shows as "null".
		s.append(", data: " + data + "]");
		return s.toString();
	}

}
