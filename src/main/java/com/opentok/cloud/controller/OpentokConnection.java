/*
 * Value holder for one connection: its owning session, id, connection data string and creation
 * time kept as epoch milliseconds. Nothing changes after construction.
 */
package com.opentok.cloud.controller;

import com.opentok.cloud.controller.connection.Connection;

import java.util.Date;

/**
 * A client connected to a session, as reported by the state server.
 */
public class OpentokConnection implements Connection {

	private Session session;
	private String id;
	private String data;
	private long creationTime;

	public OpentokConnection(Session session, String id, String data, long creationTime) {
		this.session = session;
		this.id = id;
		this.data = data;
		this.creationTime = creationTime;
	}

	public Session getSession() {
		return session;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getData() {
		return data;
	}

	@Override
	public Date getCreationTime() {
		// Builds a fresh Date on each call, so a caller that changes it cannot alter the stored
		// time.
		return new Date(creationTime);
	}

	@Override
	public String toString() {
		// Prints only id and data, leaving out the session and creation time.
		return "OpentokConnection [id=" + id + ", data=" + data + "]";
	}
}
