/*
 * An operation on a whole object held under a key: an action code compared against GET, PUT or
 * DELETE, an optional value map and a reply flag. getObjectAction builds one from a parsed map.
 */
package com.galtavik.rumor.client.json.messagetypes;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectAction {

    private final int type = JsonMessageType.OBJECT_ACTION;

    public static final int GET = 0;
    public static final int PUT = 1;
    public static final int DELETE = 2;


    private int action;

    private String key;

    /**
     * The map is stored by reference, both by the constructor and by setValue.
     */
    private Map<String, Object> value;

    private boolean replyExpected;

    public int getType() {
        return this.type;
    }

    public boolean isReplyExpected() {
        return replyExpected;
    }

    public void setReplyExpected(boolean replyExpected) {
        this.replyExpected = replyExpected;
    }

    public ObjectAction() {
    }

    public ObjectAction(int action, String key, Map<String, Object> value, boolean replyExpected) {
        this.key = key;
        this.value = value;
        this.action = action;
        this.replyExpected = replyExpected;
    }

    /**
     * This constructor leaves value null and replyExpected false.
     */
    public ObjectAction(int action, String key) {
        this.key = key;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public String getKey() {
        return key;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("ObjectAction [");
        s.append("type: " + JsonMessageType.OBJECT_ACTION);
        s.append(", action: " + action);
        s.append(", key: " + key);
        s.append(", value: " + value + "]");

        return s.toString();
    }

    /**
     * "action" must be an Integer and "replyExpected" a Boolean, and either missing throws
     * NullPointerException on unboxing. "key" must be present for toString. "value" is cast to Map
     * without checking its entry types and may be null.
     */
    public static ObjectAction getObjectAction(LinkedHashMap<?, ?> map) {
        return new ObjectAction(((Integer) map.get("action")).intValue(),
                map.get("key").toString(), (Map) map.get("value"),
                ((Boolean) map.get("replyExpected")).booleanValue());
    }
}
