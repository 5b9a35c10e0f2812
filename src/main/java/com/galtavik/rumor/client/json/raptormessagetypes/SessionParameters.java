/*
 * Extracts session settings from a payload map in one of two layouts and can export part of them
 * back as a map. A nested "sessionParameters" map is checked first and supplies every field.
 * Otherwise a nested "params" map is used, with sessionId and connectionId read from the payload's
 * top level. Values pass through getStringValue, and the two flags are parsed from their string
 * forms.
 */
package com.galtavik.rumor.client.json.raptormessagetypes;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SessionParameters {
    public String connectionId;
    public String sessionId;
    public String apiKey;
    public String token;
    public String connectionData;
    public boolean supportsWebRTC;
    public boolean p2pEnabled;

    @SuppressWarnings("unchecked")
    public static SessionParameters getSessionParams(Map<String, Object> payload) {
        // The class check acts as an instanceof Map test; a present value that is not a map falls
        // through to the next layout.
        if (payload.get("sessionParameters") != null &&  Map.class.isAssignableFrom(payload.get("sessionParameters").getClass())) {
            Map<String, Object> paramsMap = (Map<String, Object>) payload.get("sessionParameters");
            SessionParameters params = new SessionParameters();
            params.sessionId = getStringValue(paramsMap.get("sessionId"));
            params.apiKey = getStringValue(paramsMap.get("apiKey"));
            params.connectionData = getStringValue(paramsMap.get("connectionData"));
            params.connectionId = getStringValue(paramsMap.get("connectionId"));
            if (!paramsMap.containsKey("p2pEnabled")) {
            	 // p2p defaults to enabled when the flag is absent
            	params.p2pEnabled = true;
            }
            else {
            	 // Boolean.valueOf(String) is true only for "true" in any letter case.
            	 // Boolean.TRUE or "TRUE" give true, "yes" gives false, and a key present with a
            	 // null value gives false, unlike an absent key. An absent supportsWebRTC also
            	 // ends up false.
            	 params.p2pEnabled = Boolean.valueOf(getStringValue(paramsMap.get("p2pEnabled")));
            }
            params.supportsWebRTC = Boolean.valueOf(getStringValue(paramsMap.get("supportsWebRTC")));
            params.token = getStringValue(paramsMap.get("token"));
            return params;
        }
        else if (payload.get("params") != null &&  Map.class.isAssignableFrom(payload.get("params").getClass())) {
            SessionParameters params = new SessionParameters();
            Map<String, Object> paramsMap = (Map<String, Object>) payload.get("params");
            Map<String, Object> credentialsMap = (Map<String, Object>) payload.get("credentials");
            Map<String, Object> sessionPropertiesMap = (Map<String, Object>) payload.get("sessionProperties");
            params.sessionId = getStringValue(payload.get("sessionId"));
            params.apiKey = getStringValue(((Map<String, Object>) paramsMap.get("tokenPermissions")).get("apiKey"));
            params.connectionData = getStringValue(paramsMap.get("data"));
            params.connectionId = getStringValue(payload.get("uniqueId"));
            
            if (!paramsMap.containsKey("p2pEnabled")) {
            	 // p2p defaults to enabled when the flag is absent
            	params.p2pEnabled = true;
            }
            else {
            	 params.p2pEnabled = Boolean.valueOf(getStringValue(paramsMap.get("p2pEnabled")));
            }
                        
            params.supportsWebRTC = Boolean.valueOf(getStringValue(paramsMap.get("supportsWebRTC")));
            params.token = getStringValue(paramsMap.get("token")); 
            return params;
        }
        else {
            // Neither layout matched, so the caller receives null.
            Logger.getLogger(SessionParameters.class).info("Sesion Parameters found to be null or mistyped ");
            return null;
        }
    }

    /**
     * Null-safe toString: Integer 42 becomes "42", and null stays null.
     */
    public static String getStringValue(Object value) {
        if (value != null) {
              return value.toString();
        } else {
        	return null;
        }
    }

    /**
     * Writes connectionData under "data" and leaves out apiKey and token; the HashMap keeps no key
     * order.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("sessionId", sessionId);
        paramsMap.put("data", connectionData);
        paramsMap.put("connectionId", connectionId);
        paramsMap.put("p2pEnabled", p2pEnabled);
        paramsMap.put("supportsWebRTC", supportsWebRTC);
        return paramsMap;
    }

    @Override
    public String toString() {
        return "SessionParameters [connectionId=" + connectionId
                + ", sessionId=" + sessionId + ", apiKey=" + apiKey
                + ", token=" + token + ", connectionData=" + connectionData
                + ", supportsWebRTC=" + supportsWebRTC + ", p2pEnabled="
                + p2pEnabled + "]";
    }

    @Override
    public boolean equals(Object params) {
        // Only an object of exactly this class can match. apiKey, connectionId and sessionId are
        // compared by calling equals on the argument's fields, so those must be non-null there.
        // connectionData also matches when both values are null.
        if (params != null && params.getClass().equals(SessionParameters.class)) {
            SessionParameters sp = (SessionParameters) params;
            if (sp.p2pEnabled == this.p2pEnabled &&
                    sp.supportsWebRTC == this.supportsWebRTC &&
                    sp.apiKey.equals(this.apiKey) &&
                    (sp.connectionData == null ? this.connectionData == null : sp.connectionData.equals(this.connectionData)) &&
                    sp.connectionId.equals(this.connectionId) &&
                    sp.sessionId.equals(this.sessionId)) {
                return true;
            }
        }
        return false;
    }

}
