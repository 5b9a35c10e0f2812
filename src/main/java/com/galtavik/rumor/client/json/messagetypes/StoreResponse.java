/*
 * Exposes its three values through getters; only reason can change after construction, through
 * set_reason.
 */
package com.galtavik.rumor.client.json.messagetypes;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Store response with the fixed type STATE_RESPONSE, a success flag and an integer reason code.
 */
public class StoreResponse {

	/**
	 * Final and set from STATE_RESPONSE, so every instance reports the same type.
	 */
	private final int type = JsonMessageType.STATE_RESPONSE;
	private boolean success;
	private int reason;

	public StoreResponse(boolean success, int reason) {
		this.success = success;
		this.reason = reason;
	}

	public int getType() {
		return type;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Gives the JSON property the name "reason" instead of the name derived from the get_reason
	 * accessor.
	 */
	@JsonProperty("reason")
	public int get_reason() {
		return reason;
	}

	public void set_reason(int reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ObjectAction [");
		s.append("Type: " + type);
		s.append(", Success: " + success);
		s.append(", Reason: " + reason + "]");
		return s.toString();

	}
}
