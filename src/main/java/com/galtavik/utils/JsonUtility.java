package com.galtavik.utils;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/** Helper utility for encoding custom objects to JSON using Jackson */
public class JsonUtility {

	private static final Logger log = Logger.getLogger(JsonUtility.class);

	/**
	 * Encodes given Object {@code mapObject} to JSON string using ObjectMapper
	 *
	 * @param mapObject
	 *            the object to be encoded
	 * @return corresponding JSON, or null if serialization fails
	 */
	public static String encodeToString(Object mapObject) {
		// A new mapper is built per call; nothing is shared between calls.
		ObjectMapper mapper = new ObjectMapper();
		String json = null;
		try {
			json = mapper.writeValueAsString(mapObject);
		} catch (Exception e) { // NOPMD
			log.error("Failed to serialize " + mapObject, e);
		}
		return json;
	}
}
