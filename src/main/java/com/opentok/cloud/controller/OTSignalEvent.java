/*
 * Immutable carrier of one received signal: the sending connection, the signal's type and data
 * strings, and the session as source. All four are set once in the constructor and never changed.
 */
package com.opentok.cloud.controller;

import com.opentok.cloud.controller.connection.Connection;
import com.opentok.cloud.controller.signal.SignalEvent;

/**
 * A signal received in a session; the session is the source.
 */
public class OTSignalEvent implements SignalEvent {

	private Session source;
	private Connection fromConnection;
	private String type;
	private String data;

	public OTSignalEvent(Session source, Connection fromConnection, String type, String data) {
		this.source = source;
		this.fromConnection = fromConnection;
		this.type = type;
		this.data = data;
	}

	@Override
	public Connection getFromConnection() {
		return fromConnection;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getData() {
		return data;
	}

	@Override
	public Object getSource() {
		return source;
	}
}
