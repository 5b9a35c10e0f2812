package com.galtavik.sdk.api.constants;

/**
 * Represents the role associated with an instance of the Client SDK.
 */
public class RoleConstants {
	/**
	 * Lower-case role names kept as constants so every caller uses one spelling.
	 */
	public static final String SUBSCRIBER = "subscriber";
	public static final String PUBLISHER = "publisher";
	public static final String MODERATOR = "moderator";
}
