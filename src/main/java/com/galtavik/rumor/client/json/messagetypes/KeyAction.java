/*
 * One key-level operation inside a keyed object: an action code compared against GET, PUT or
 * DELETE, an object key, a key, a value, a reply flag and an action id. getKeyAction builds one
 * from a parsed map. The no-argument constructor leaves every field at its default, so action is
 * 0, which equals GET.
 */
package com.galtavik.rumor.client.json.messagetypes;

import java.util.LinkedHashMap;

public class KeyAction {
    private final int type = JsonMessageType.KEY_ACTION;
    public static final int GET = 0;
    public static final int PUT = 1;
    public static final int DELETE = 2;
    private int action;
    private String objectKey;
    private String key;
    private Object value;
    /**
     * The six-argument constructor stores its version argument here. The five-argument constructor
     * sets it to -1.
     */
    private long currentActionId;
    private boolean replyExpected;

    public int getType() {
        return this.type;
    }

    public int getAction() {
        return action;
    }


    public boolean isReplyExpected() {
        return replyExpected;
    }

    public KeyAction() {
    }


    public KeyAction(int action, String objectKey, String key, Object value, long version, boolean replyExpected) {
        this.objectKey = objectKey;
        this.action = action;
        this.key = key;
        this.value = value;
        this.replyExpected = replyExpected;
        this.currentActionId = version;
    }

    public KeyAction(int action, String objectKey, String key, Object value, boolean setReplyExpected) {
        this.objectKey = objectKey;
        this.action = action;
        this.key = key;
        this.value = value;
        this.replyExpected = setReplyExpected;
        this.currentActionId = -1;
    }


    public String getKey() {
        return key;
    }


    public Object getValue() {
        return value;
    }

    public String getObjectKey() {
        return objectKey;
    }

    /**
     * The output leaves out replyExpected and currentActionId.
     */
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("KeyAction [");
        s.append("type: " + JsonMessageType.KEY_ACTION);
        s.append(", action: " + action);
        s.append(", objectKey: " + objectKey);
        s.append(", key: " + key);
        s.append(", value: " + value + "]");

        return s.toString();

    }

    public long getCurrentActionId() {
        return currentActionId;
    }

    /**
     * "action" must hold an Integer and "replyExpected" a Boolean, or the cast or unboxing throws.
     * A missing "key" or "objectKey" throws NullPointerException on toString. "value" may be
     * absent and then stays null. The five-argument constructor is used, so the action id is
     * always -1.
     */
    public static KeyAction getKeyAction(LinkedHashMap<?, ?> map) {

        int action = (Integer) map.get("action");
        String key = map.get("key").toString();
        boolean replyExpected = (Boolean) map.get("replyExpected");
        Object value = map.get("value");
        String objectKey = map.get("objectKey").toString();
        return new KeyAction(action, objectKey, key, value, replyExpected);
    }

}
