/*
 * Reports this machine's host name through InetAddress. When the local name does not resolve, it
 * logs a warning and returns "localhost", so callers always get a name.
 */
package com.galtavik.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/** Helper utility for facts about the machine this library runs on */
public class OpentokUtility {

	private static final Logger log = Logger.getLogger(OpentokUtility.class);

	/**
	 * @return this machine's host name, or "localhost" when it cannot be resolved
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.warn("Unable to resolve the local host name", e);
			return "localhost";
		}
	}
}
