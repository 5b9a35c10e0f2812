/*
 * Process-wide static registry behind the session API, holding one statistics manager, one
 * CloudRaptorClient and a table of sessions by messaging server and session id. initSession counts
 * the call, builds the Session on the shared client, registers it as that server's listener and
 * files it in the table. removeSession undoes the filing and the registration.
 */
package com.opentok.cloud.controller;

import com.galtavik.statistics.IntegerValue;
import com.galtavik.statistics.StatisticsManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Entry point of the session-event API: initSession gives a Session joined to the one
 * CloudRaptorClient, and the client's counters are kept in getRaptorstatistics().
 */
public class SessionTracker {

	private static final Logger log = Logger.getLogger(SessionTracker.class);

	// Created before the client, whose constructor registers its counters here.
	private static final StatisticsManager raptorStatistics = new StatisticsManager();
	private static final CloudRaptorClient raptorClient = new CloudRaptorClient();

	// messaging server -> session id -> session
	private static final Map<String, Map<String, Session>> sessions = new ConcurrentHashMap<String, Map<String, Session>>();

	private SessionTracker() {
	}

	public static StatisticsManager getRaptorstatistics() {
		return raptorStatistics;
	}

	public static void logEvent(String source, String event) {
		log.info(source + ": " + event);
	}

	/**
	 * Makes the session and wires it to a dispatcher for the messaging server; call
	 * Session.connect to join it.
	 */
	public static Session initSession(String uniqueId, String stateServerAddress, String messagingServer, String sessionId) {
		((IntegerValue) raptorStatistics.get("initSession")).increment();
		Session session = new Session(raptorClient, uniqueId, messagingServer, sessionId);
		raptorClient.addOTServerListener(uniqueId, stateServerAddress, messagingServer, session);
		// computeIfAbsent creates the inner map the first time a server is used. A second
		// initSession with the same server and session id replaces the earlier Session in the
		// table.
		sessions.computeIfAbsent(messagingServer, k -> new ConcurrentHashMap<String, Session>()).put(sessionId, session);
		return session;
	}

	public static void removeSession(String messagingServer, String sessionId) {
		// An unknown server is tolerated; the client is told to drop the listener in every case.
		Map<String, Session> serverSessions = sessions.get(messagingServer);
		if (serverSessions != null) {
			serverSessions.remove(sessionId);
		}
		raptorClient.removeOTServerListener(messagingServer, sessionId);
	}
}
