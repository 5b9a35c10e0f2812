/*
 * Client-side view of one joined session. It keeps the session's known connections and streams,
 * and it turns caller actions into messages sent through the shared CloudRaptorClient and that
 * messaging server's dispatcher. Each action method first increments a counter named after the
 * action in SessionTracker's statistics, then sends. connect opens the link to the messaging
 * server before its first send. The listener methods only forward to the client, keyed by this
 * session's id.
 */
package com.opentok.cloud.controller;

import com.opentok.cloud.controller.connection.Connection;
import com.opentok.cloud.controller.connection.ConnectionListener;
import com.opentok.cloud.controller.signal.SignalListener;
import com.opentok.cloud.controller.stream.Stream;
import com.opentok.cloud.controller.stream.StreamListener;
import com.galtavik.rumor.client.opentok.client.OpentokClientActionDispatcher;
import com.galtavik.statistics.IntegerValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session joined through one messaging server under this client's uniqueId. Made by
 * SessionTracker.initSession; its events reach the listeners added here.
 */
public class Session {

	private CloudRaptorClient client;
	private String uniqueId;
	private String messagingServer;
	private String sessionId;
	private Connection connection;
	/**
	 * Copy-on-write lists, so event threads may change them while callers iterate. The getters
	 * hand out these live lists, not copies.
	 */
	private List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private List<Stream> streams = new CopyOnWriteArrayList<Stream>();

	/**
	 * Package-private, so code outside this package cannot build a Session without going through
	 * the tracker.
	 */
	Session(CloudRaptorClient client, String uniqueId, String messagingServer, String sessionId) {
		this.client = client;
		this.uniqueId = uniqueId;
		this.messagingServer = messagingServer;
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * This client's own connection, set when the state server answers the connect request.
	 */
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public List<Connection> getConnectionsInSession() {
		return connections;
	}

	/**
	 * Replaces a connection with the same id, as a state response repeats the ones already known.
	 */
	public void addConnection(Connection connection) {
		// Iterating a copy-on-write list walks a snapshot, so removing inside the loop is allowed.
		// Every entry with the same id is removed, then the new one is appended at the end.
		for (Connection current : connections) {
			if (current.getId().equals(connection.getId())) {
				connections.remove(current);
			}
		}
		connections.add(connection);
	}

	public void removeConnection(Connection connection) {
		// Matches by equals, unlike removeStream; OpentokConnection keeps Object's equals, so for
		// it only the same instance is removed.
		connections.remove(connection);
	}

	public List<Stream> getStreamsInSession() {
		return streams;
	}

	/**
	 * Replaces a stream with the same id.
	 */
	public void addStream(Stream stream) {
		// Reuses the id match of removeStream, so a repeated stream id moves to the end of the
		// list with the new data.
		removeStream(stream);
		streams.add(stream);
	}

	/**
	 * Matches by stream id, since a destroyed stream arrives rebuilt from the message.
	 */
	public void removeStream(Stream stream) {
		for (Stream current : streams) {
			if (current.getId().equals(stream.getId())) {
				streams.remove(current);
			}
		}
	}

	private OpentokClientActionDispatcher getDispatcher() {
		// The dispatcher is looked up by messaging server on every call and is not cached here.
		return client.getClientActionDispatchers().get(messagingServer);
	}

	private void count(String action) {
		((IntegerValue) SessionTracker.getRaptorstatistics().get(action)).increment();
	}

	/**
	 * Connects to the messaging server and sends the connect request; onSessionConnected or
	 * onSessionConnectFailed follows.
	 */
	public void connect(Map<String, Object> connectParams) throws IOException {
		count("connectAction");
		// Opens the link to the messaging server before the connect request goes out through that
		// server's dispatcher.
		client.connect(messagingServer);
		getDispatcher().sendConnectRequest(uniqueId, connectParams);
	}

	/**
	 * Asks the state server for the session's streams and, when connectionsRequired, its
	 * connections; they arrive as created events.
	 */
	public void requestState(boolean connectionsRequired) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sessionId", sessionId);
		params.put("connectionsRequired", connectionsRequired);
		// Goes through the client rather than the dispatcher, and increments no counter.
		client.requestSessionState(messagingServer, uniqueId, params);
	}

	public void signal(String type, String data) {
		count("signalAction");
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("type", type);
		payload.put("data", data);
		payload.put("fromAddress", uniqueId);
		// The signal is addressed to a one-element array holding this session's id; fromAddress
		// tells receivers which client sent it.
		getDispatcher().sendSignalMessage(uniqueId, new String[]{sessionId}, payload);
	}

	public void forceDisconnect(String connectionId) {
		count("forceDisconnectAction");
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("sessionId", sessionId);
		payload.put("connectionId", connectionId);
		getDispatcher().sendForceDisconnectRequestMessage(uniqueId, payload);
	}

	public void forceUnpublish(String streamId) {
		count("forceUnpublishAction");
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("sessionId", sessionId);
		payload.put("streamId", streamId);
		// connectionId here is this client's own uniqueId, not a value taken from the stream.
		payload.put("connectionId", uniqueId);
		getDispatcher().sendForceUnpublishRequestMessage(uniqueId, payload);
	}

	public void disconnect() {
		count("disconnectAction");
		// The client also gets this Session object, whereas the listener calls pass only the id.
		client.disconnect(messagingServer, this);
	}

	public void addSessionListener(SessionListener listener) {
		// Listeners are registered under the session id alone, so two Session objects for the same
		// id share them.
		client.addSessionListener(sessionId, listener);
	}

	public void removeSessionListener(SessionListener listener) {
		client.removeSessionListener(sessionId, listener);
	}

	public void addConnectionListener(ConnectionListener listener) {
		client.addConnectionListener(sessionId, listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		client.removeConnectionListener(sessionId, listener);
	}

	public void addStreamListener(StreamListener listener) {
		client.addStreamListener(sessionId, listener);
	}

	public void removeStreamListener(StreamListener listener) {
		client.removeStreamListener(sessionId, listener);
	}

	public void addSignalListener(SignalListener listener) {
		client.addSignalListener(sessionId, listener);
	}

	/**
	 * The listener hears only signals of this type.
	 */
	public void addSignalListener(SignalListener listener, String type) {
		// Uses a separate, type-filtered registration on the client; removeSignalListener takes no
		// type.
		client.addSignalTypeListener(sessionId, listener, type);
	}

	public void removeSignalListener(SignalListener listener) {
		client.removeSignalListener(sessionId, listener);
	}
}
