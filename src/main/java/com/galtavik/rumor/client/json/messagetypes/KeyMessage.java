/*
 * Groups a sender id with an ordered list of KeyActions. getKeyMessage rebuilds one from a parsed
 * map by converting each action map through KeyAction.getKeyAction.
 */
package com.galtavik.rumor.client.json.messagetypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class KeyMessage {
    private final int type = JsonMessageType.KEY_MESSAGE;
    private String from;
    private List<KeyAction> actions;

    /**
     * This constructor leaves actions null, so addAction only works after one of the other
     * constructors has supplied a list.
     */
    public KeyMessage() {
    }

    public KeyMessage(String from, List<KeyAction> actions) {
        this.actions = actions;
        this.from = from;
    }

    public KeyMessage(String from) {
        this.from = from;
        actions = new ArrayList<KeyAction>();
    }


    public void addAction(KeyAction action) {
        actions.add(action);
    }

    /**
     * Returns the held list itself, so changes to it change this message.
     */
    public List<KeyAction> getActions() {
        return actions;
    }


    public String getFrom() {
        return from;
    }

    public int getType() {
        return this.type;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("KeyMessage [");
        s.append("type: " + JsonMessageType.KEY_MESSAGE);
        s.append(", from: " + from);
        s.append(", actions: " + actions + "]");

        return s.toString();
    }

    public static KeyMessage getKeyMessage(Object data) {
        String from = null;
        List<KeyAction> actions = new ArrayList<KeyAction>();
        // The class is compared exactly, so a HashMap or a subclass of LinkedHashMap is skipped.
        // Such data yields a message with a null sender and an empty action list.
        if (data.getClass().equals(LinkedHashMap.class)) {

            LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) data;

            from = map.get("from").toString();

            List<LinkedHashMap<String, Object>> actionMaps = (List<LinkedHashMap<String, Object>>) map.get("actions");

            // Actions keep the order of the input list. A malformed entry throws out of this
            // method, and no partial message is returned.
            for (LinkedHashMap<String, Object> actionMap : actionMaps) {
                KeyAction action = KeyAction.getKeyAction(actionMap);
                actions.add(action);
            }
        }
        return new KeyMessage(from, actions);
    }


}
