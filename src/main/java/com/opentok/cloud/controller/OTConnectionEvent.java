/*
 * Immutable pairing of a source session with the list of connections an event concerns. The list
 * is stored as given, so later changes to it show through getConnections.
 */
package com.opentok.cloud.controller;

import com.opentok.cloud.controller.connection.Connection;
import com.opentok.cloud.controller.connection.ConnectionEvent;

import java.util.List;

/**
 * The connections added to or removed from a session; the session is the source.
 */
public class OTConnectionEvent implements ConnectionEvent {

	private Session source;
	private List<Connection> connections;

	public OTConnectionEvent(Session source, List<Connection> connections) {
		this.source = source;
		this.connections = connections;
	}

	@Override
	public List<Connection> getConnections() {
		return connections;
	}

	@Override
	public Object getSource() {
		return source;
	}
}
