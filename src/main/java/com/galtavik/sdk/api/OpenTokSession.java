package com.galtavik.sdk.api;

/**
 * OpenTokSession is just a holder for your session_id
 */
public class OpenTokSession { 
	public String session_id;
	
	/**
	 * Stores the id exactly as given; null or empty ids are not checked here.
	 */
	public OpenTokSession(String session_id) { 
		this.session_id = session_id;
	}

	public String getSessionId() {
		return session_id;
	}
}
