/*
 * Builds the JSON connect request: a fixed type code, a random client id, and a list of three maps
 * in the order session properties, credentials, connection params. It also stores the session
 * properties, the session id and a unique id. One static factory rebuilds the request from an
 * already parsed map. The other builds every map from SessionParameters with fixed values.
 */
package com.galtavik.rumor.client.json.messagetypes;

import com.galtavik.rumor.client.json.raptormessagetypes.SessionParameters;
import com.galtavik.utils.OpentokUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class ConnectRequest {
    /**
     * The type is always CONNECT_REQUEST and has no setter. toString prints the constant directly.
     */
    private final int type = JsonMessageType.CONNECT_REQUEST;
    private int clientId;
    private List<LinkedHashMap<String, Object>> params;
    private Object sessionProperties;
    private String sessionId;
    /**
     * The Random instance is used only once, by the constructor, to pick the client id.
     */
    private Random rand = new Random();
    private String uniqueId;

    public ConnectRequest(List<LinkedHashMap<String, Object>> params, Object sessionProperties, String sessionId, String uniqueId) {
        this.sessionId = sessionId;
        this.params = params;
        setSessionProperties(sessionProperties);
        // nextInt(90000000) gives 0 to 89999999. Adding 9999999 gives 9999999 to 99999998, which
        // is eight digits except for the lowest value, 9999999. setClientId can overwrite the
        // result.
        clientId = 9999999 + rand.nextInt(90000000);
        setUniqueId(uniqueId);
    }


    public void setParams(List<LinkedHashMap<String, Object>> params) {
        this.params = params;
    }

    public List<LinkedHashMap<String, Object>> getParams() {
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

    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("Connect Request [");
        s.append("\n Type: " + JsonMessageType.CONNECT_REQUEST);
        s.append("\n ClientId: " + clientId);
        s.append("\n Params: " + params);
        s.append("\n UniqueId: " + uniqueId);
        s.append("\n SessionId: " + sessionId + "]");
        return s.toString();
    }

    /**
     * The data must be a LinkedHashMap, or the cast throws ClassCastException. A missing "params",
     * "credentials" or "sessionProperties" key leaves a null in the list at that position. The
     * list order matches the other factory.
     */
    public static ConnectRequest getConnectRequest(Object data) {
        LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) data;
        LinkedHashMap<String, Object> params = (LinkedHashMap<String, Object>) map.get("params");
        LinkedHashMap<String, Object> credentials = (LinkedHashMap<String, Object>) map.get("credentials");
        LinkedHashMap<String, Object> sessionProperties = (LinkedHashMap<String, Object>) map.get("sessionProperties");

        String sessionId = "";
        String uniqueId = "";

        List<LinkedHashMap<String, Object>> objectList = new ArrayList<LinkedHashMap<String, Object>>();
        objectList.add(sessionProperties);
        objectList.add(credentials);
        objectList.add(params);


        // A missing sessionId or uniqueId key leaves that value as the empty string.
        if (map.containsKey("sessionId"))
            sessionId = map.get("sessionId").toString();

        if (map.containsKey("uniqueId"))
            uniqueId = map.get("uniqueId").toString();

        return new ConnectRequest(objectList, sessionProperties, sessionId, uniqueId);
    }


    public static ConnectRequest getConnectRequest(SessionParameters sessionParameters) {
        // These permissions are nested inside the params map under "tokenPermissions".
        LinkedHashMap<String, Object> permissions = new LinkedHashMap<String, Object>();
        permissions.put("apiKey", sessionParameters.apiKey);
        permissions.put("connectionData", sessionParameters.connectionData);
        // Fixed literal values, not taken from sessionParameters.
        permissions.put("sdkVersion", "STAGED");
        permissions.put("role", "moderator");

        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("detectConnectionQuality", "0");
        params.put("token", sessionParameters.token);
        params.put("tokenPermissions", permissions);
        params.put("data", sessionParameters.connectionData);


        LinkedHashMap<String, Object> credentials = new LinkedHashMap<String, Object>();
        credentials.put("latency", "0");
        credentials.put("soAccessState", "2");
        credentials.put("partnerId", sessionParameters.apiKey);
        credentials.put("GUID", sessionParameters.connectionId);
        credentials.put("widgetId", sessionParameters.connectionId);
        credentials.put("connectionId", sessionParameters.connectionId);
        credentials.put("fullname", "");
        credentials.put("userid", "0");
        credentials.put("data", sessionParameters.connectionData);
        credentials.put("role", "moderator");
        credentials.put("localTimeOffset", "-8");
        // The same params map is nested here as "connectParams" and is also the third element of
        // the list, so both places share one object.
        credentials.put("connectParams", params);
        credentials.put("supportsWebRTC", sessionParameters.supportsWebRTC);

        String appPath = "opentok" + "/" + sessionParameters.sessionId;
        String tcUrl = "rtmp://" + OpentokUtility.getHostName() + "/" + sessionParameters.sessionId;

        LinkedHashMap<String, Object> sessionProperties = new LinkedHashMap<String, Object>();
        sessionProperties.put("app", appPath);
        sessionProperties.put("tcUrl", tcUrl);


        List<LinkedHashMap<String, Object>> objectList = new ArrayList<LinkedHashMap<String, Object>>();
        objectList.add(sessionProperties);
        objectList.add(credentials);
        objectList.add(params);

        // The connection id becomes the request's unique id.
        return new ConnectRequest(objectList, sessionProperties, sessionParameters.sessionId, sessionParameters.connectionId);
    }

    public void setSessionProperties(Object sessionProperties) {
        this.sessionProperties = sessionProperties;
    }

    public Object getSessionProperties() {
        return sessionProperties;
    }


    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

}
