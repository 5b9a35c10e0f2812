/*
 * Describes a request under the REQUEST_MESSAGE type code: a replyTo string, an id and an
 * arbitrary data object. The fields change only through setters, which the three-argument
 * constructor also uses.
 */
package com.galtavik.rumor.client.json.messagetypes;

public class RequestMessage {

	private final int type = JsonMessageType.REQUEST_MESSAGE;
	private String replyTo;
	private String id;
	private Object data;

	/**
	 * Leaves replyTo, id and data null until the setters run.
	 */
	public RequestMessage() {
		super();
	}

	public RequestMessage(String replyTo, String id, Object data) {
		super();
		this.setReplyTo(replyTo);
		this.setId(id);
		this.setData(data);
	}

	public int getType() {
		return type;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getReplyTo() {
		return replyTo;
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

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("RequestMessage [");
		s.append("type: " + type);
		s.append(", replyTo: " + replyTo);
		s.append(", id: " + id);
		s.append(", data:" + data + "]");
		return s.toString();
	}
}
