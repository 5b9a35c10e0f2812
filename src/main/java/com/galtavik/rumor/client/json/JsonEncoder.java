/*
 * Serializes any object to a JSON string with the ObjectMapper passed in. It returns null after
 * logging when serialization throws, so callers must check for null.
 */
package com.galtavik.rumor.client.json;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonEncoder {

    private static final Logger log = LoggerFactory.getLogger(JsonEncoder.class);
    private ObjectMapper mapper;

    public JsonEncoder(ObjectMapper mapper)
    {
        this.mapper = mapper;
    }

    public String encode(Object object)
    {
        String jsonString = null;

        try {
            jsonString = mapper.writeValueAsString(object);
        } catch (Exception e)
        {
            log.error("Failed to encode " + object + " because: " + e.getMessage(), e);
        }

        return jsonString;
    }
}
