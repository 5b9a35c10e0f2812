/*
 * Records the outcome of a connect attempt (whether it succeeded, an int reason and the session
 * id) and can flatten itself into a map through toMap.
 */
package com.galtavik.rumor.client.json.raptormessagetypes;

import java.util.LinkedHashMap;

public class ConnectResponseRaptor {

	private boolean connectSuccess;
	private int reason;
	private String sessionId;
	/**
	 * Status codes in the same int form as reason; nothing in this class checks reason against
	 * them.
	 */
	public static final int SUCCESS = 200;
	public static final int MAX_P2P_USERS = 409;
	public static final int FAILED = 404;

	public ConnectResponseRaptor(boolean connectSuccess, int reason, String sessionId) {
		this.connectSuccess = connectSuccess;
		this.reason = reason;
		this.sessionId = sessionId;
	}

	public boolean isConnectSuccess()
	{
		return connectSuccess;
	}
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ObjectAction [");
		s.append( ", connectSuccess: " + connectSuccess);
		s.append( ", reason: " + reason);
		s.append( ", sessionId: " + sessionId + "]");
		return s.toString();

	}
	
	public LinkedHashMap<String,Object> toMap()
	{
		// LinkedHashMap keeps the keys in insertion order (connectSuccess, reason, sessionId); the
		// boolean and the int are boxed.
		LinkedHashMap<String,Object> connectResponse = new LinkedHashMap<String,Object>();
		connectResponse.put("connectSuccess", connectSuccess);
		connectResponse.put("reason",reason);
		connectResponse.put("sessionId",sessionId);
		return connectResponse;
	}
		
}
