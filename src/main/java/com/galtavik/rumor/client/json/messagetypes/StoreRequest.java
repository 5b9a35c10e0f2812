/*
 * Models a store request under the STATE_REQUEST type code: string parameters plus client, session
 * and unique ids. getStateRequest turns a generic map tree into an instance, copying the nested
 * params map and converting the other fields from their string forms.
 */
package com.galtavik.rumor.client.json.messagetypes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreRequest {

	private final int type = JsonMessageType.STATE_REQUEST;
	private int clientId;
	private HashMap<String, String> params;
	private String sessionId;
	private String uniqueId;

	/**
	 * Stores params by reference; getParams later returns this same map.
	 */
	public StoreRequest(HashMap<String, String> params, int clientId, String sessionId, String uniqueId) {
		this.sessionId = sessionId;
		this.params = params;
		this.clientId = clientId;
		this.uniqueId = uniqueId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public int getClientId() {
		return clientId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("StateAPIRequest [");
		s.append("\n Type: " + type);
		s.append("\n ClientId: " + clientId);
		s.append("\n Params: " + params);
		s.append("\n UniqueId: " + uniqueId);
		s.append("\n SessionId: " + sessionId + "]");
		return s.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static StoreRequest getStateRequest(Object data) 
	{
		LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) data;
		LinkedHashMap<String,Object> paramsMap = (LinkedHashMap<String, Object>) map.get("params");
		// LinkedHashMap extends HashMap, so the clone casts cleanly; it is a shallow copy, and
		// through erasure its values are not checked to be Strings.
		HashMap<String,String> param = (HashMap<String, String>) paramsMap.clone();
		// clientId goes through toString and then parseInt: 7 becomes "7" and then 7, while 7.0
		// gives "7.0" and a NumberFormatException. A missing clientId, sessionId or uniqueId key
		// throws a NullPointerException.
		return new StoreRequest(param, Integer.parseInt(map.get("clientId").toString()), map.get("sessionId").toString(), map.get("uniqueId").toString());
	}
}
