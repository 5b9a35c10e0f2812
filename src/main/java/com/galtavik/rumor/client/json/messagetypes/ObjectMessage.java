/*
 * Holds a sender string and an ordered list of ObjectAction entries under the OBJECT_MESSAGE type
 * code, and rebuilds itself from a generic map tree through getObjectMessage. That method walks
 * the map's "actions" list and hands each element to ObjectAction.getObjectAction, collecting the
 * results in order.
 */
package com.galtavik.rumor.client.json.messagetypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ObjectMessage {

	private final int type = JsonMessageType.OBJECT_MESSAGE;
	private String from;
	private List<ObjectAction> actions;

	public ObjectMessage() {
		this.actions = new ArrayList<ObjectAction>();
	}

	public ObjectMessage(String from) {
		this.actions = new ArrayList<ObjectAction>();
		this.from = from;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later addAction calls also change that list.
	 */
	public ObjectMessage(String from, List<ObjectAction> actions) {
		this.from = from;
		this.actions = actions;
	}

	public void setActions(List<ObjectAction> actions) {
		this.actions = actions;
	}

	public List<ObjectAction> getActions() {
		return actions;
	}

	public String getFrom() {
		return from;
	}

	public void addAction(ObjectAction action) {
		actions.add(action);
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ObjectMessage [");
		s.append("type: " + type);
		s.append(", from: " + from);
		s.append(", actions:" + actions.toString() + "]");
		return s.toString();

	}

	/**
	 * @param data
	 * @return an ObjectMessage built from a deserialized LinkedHashMap
	 */
	@SuppressWarnings("unchecked")
	public static ObjectMessage getObjectMessage(Object data) {

		String from = null;
		List<ObjectAction> actions = new ArrayList<ObjectAction>();

		// Exact class match: any other Map class, including a LinkedHashMap subclass, skips
		// parsing and yields a message with null from and no actions.
		if (data.getClass().equals(java.util.LinkedHashMap.class)) {
			LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) data;

			// Requires the "from" and "actions" keys; a missing key ends in a NullPointerException
			// here or at the iterator below.
			from = map.get("from").toString();
			List<LinkedHashMap<String, Object>> actionMaps = (List<LinkedHashMap<String, Object>>) map
					.get("actions");
			Iterator<LinkedHashMap<String, Object>> actIt = actionMaps.iterator();

			while (actIt.hasNext()) {
				ObjectAction action = ObjectAction.getObjectAction(actIt.next());
				actions.add(action);
			}

		}
		return new ObjectMessage(from, actions);
	}

}
