/*
 * Callback contract for a Session's own lifecycle. A listener added through
 * Session.addSessionListener gets onSessionConnected or onSessionConnectFailed after connect.
 */
package com.opentok.cloud.controller;

import com.opentok.cloud.controller.connection.Connection;

/**
 * Implement this interface to receive notifications when this client connects to, fails to
 * connect to, or disconnects from a session.
 */
public interface SessionListener {

    void onSessionConnected(Session session);

    void onSessionConnectFailed(Session session, Exception exception);

    void onSessionDisconnected(Session session, Connection.Reason reason);
}
