package com.galtavik.sdk.api;

/**
 * Contains the OpenTok API's endpoint
 * etc.
 *
 */
public class API_Config {

	/**
	 * The base URL of the OpenTok API
	 */
	public static String API_URL = "http://api.opentok.com";
	
	/**
	 * The API Key used to authenticate with the OpenTok API.
	 */
	public static int API_KEY = 0;
	
	/**
	 * The API Secret used to authenticate with the OpenTok API.
	 */
	public static String API_SECRET = "";
}
