/*
 * Holds one token's details: the raw token string fixed at construction, the partner, session,
 * role, SDK version and time fields that getTokenDetails fills from a validation reply, and a list
 * of permission names that hasPermission searches. Nothing here checks or derives values; each
 * setter stores what it is given.
 */
package com.galtavik.api;

import java.util.Vector;

/**
 * Details of a validated token as filled in by GaltaVikAPI.getTokenDetails. Boxed fields stay null
 * until set.
 */
public class Token {
	/**
	 * Names that hasPermission can be asked about; they compare against the element names
	 * getTokenDetails collects from the permissions node.
	 */
	public final static String SUBSCRIBER_PERMISSION = "subscribe";
	public final static String PUBLISHER_PERMISSION  = "publish";
	
	private Integer partnerId;
	private String sessionId;
	private Integer expireTime;
	private Integer createTime;
	private String connectionData;
	private String sdkVersion;
	private String tokenStr;
	private String role;
	/**
	 * Starts empty, so hasPermission returns false until names are added.
	 */
	private Vector<String> permissions = new Vector<String>();
	
	public Token(String tokenStr) {
		this.tokenStr = tokenStr;
	}
	
	public Integer getPartnerId() {
		return partnerId;
	}
	
	public void setPartnerId(Integer partnerId) {
		this.partnerId = partnerId;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public Integer getExpireTime() {
		return expireTime;
	}
	
	public void setExpireTime(Integer expireTime) {
		this.expireTime = expireTime;
	}
	
	public Integer getCreateTime() {
		return createTime;
	}
	
	public void setCreateTime(Integer createTime) {
		this.createTime = createTime;
	}
	
	/**
	 * Returns the live Vector rather than a copy, and getTokenDetails appends to it directly.
	 */
	public Vector<String> getPermissions() {
		return permissions;
	}
	
	/**
	 * permissions must not be null, since hasPermission and toString call methods on it.
	 */
	public void setPermissions(Vector<String> permissions) {
		this.permissions = permissions;
	}

	public String getRole() {
		return role;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	public String getConnectionData() {
		return connectionData;
	}

	public void setConnectionData(String connectionData) {
		this.connectionData = connectionData;
	}
	
	public String getSDKVersion() {
		return sdkVersion;
	}
	
	public void setSDKVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
	
	/**
	 * Matches exactly through Vector.contains, so case matters.
	 */
	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}
	
	public String getTokenStr() {
		return tokenStr;
	}
	
	@Override
	public String toString() {
		// Leaves out the token string; a fresh Token prints "Token::null::[]".
		return "Token::" + role + "::" + permissions.toString();
	}
	
}
