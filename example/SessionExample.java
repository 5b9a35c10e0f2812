/*
 * Example: joins a session as a caller of the library would and logs the session, connection,
 * stream and signal events it gets. Needs the router and state-server stand-ins running (README).
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=example.SessionExample [-Dexec.args="STATE_SERVER ROUTER_HOST SESSION_ID"]
 */
package example;

import com.opentok.cloud.controller.Session;
import com.opentok.cloud.controller.SessionListener;
import com.opentok.cloud.controller.SessionTracker;
import com.opentok.cloud.controller.connection.Connection;
import com.opentok.cloud.controller.connection.ConnectionEvent;
import com.opentok.cloud.controller.connection.ConnectionListener;
import com.opentok.cloud.controller.signal.SignalEvent;
import com.opentok.cloud.controller.signal.SignalListener;
import com.opentok.cloud.controller.stream.Stream;
import com.opentok.cloud.controller.stream.StreamEvent;
import com.opentok.cloud.controller.stream.StreamListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * One instance receives every event kind of a session through the four listener interfaces; main
 * registers that same instance for each.
 */
public class SessionExample implements SessionListener, ConnectionListener, StreamListener, SignalListener {
    private static final Logger log = Logger.getLogger(SessionExample.class);
    /**
     * Released by whichever connect callback comes first, so main waits for an answer rather than
     * for success.
     */
    private final CountDownLatch connected = new CountDownLatch(1);

    public void onSessionConnected(Session session) {
        log.info("connected to " + session.getSessionId() + " as " + session.getConnection().getId());
        connected.countDown();
    }

    public void onSessionConnectFailed(Session session, Exception exception) {
        log.error("could not connect to " + session.getSessionId(), exception);
        // A failed connect also releases main; the five-second timeout below fires only when
        // neither callback arrives.
        connected.countDown();
    }

    public void onSessionDisconnected(Session session, Connection.Reason reason) {
        log.info("disconnected from " + session.getSessionId() + ": " + reason);
    }

    public void onConnectionCreated(ConnectionEvent event) {
        for (Connection connection : event.getConnections()) {
            log.info("connection created: " + connection.getId() + " data=" + connection.getData());
        }
    }

    public void onConnectionDestroyed(ConnectionEvent event, Connection.Reason reason) {
        log.info("connections destroyed: " + event.getConnections() + " " + reason);
    }

    public void onStreamCreated(StreamEvent event) {
        for (Stream stream : event.getStreams()) {
            log.info("stream created: " + stream.getId() + " " + stream.getName());
        }
    }

    public void onStreamDestroyed(StreamEvent event, Stream.Reason reason) {
        // Logs only the first stream carried by the event.
        log.info("stream destroyed: " + event.getStreams().get(0).getId() + " " + reason);
    }

    public void onStreamModified(StreamEvent event, String property, Object oldValue, Object newValue) {
        log.info("stream modified: " + property + " " + oldValue + " -> " + newValue);
    }

    public void onSignalReceived(SignalEvent event) {
        log.info("signal " + event.getType() + ": " + event.getData());
    }

    public static void main(String[] args) throws Exception {
        // Arguments are positional and optional: state server, router host, session id. Each
        // missing one takes its default; with one argument, only the state server changes.
        String stateServer = args.length > 0 ? args[0] : "state-1";
        String router = args.length > 1 ? args[1] : "127.0.0.1";
        String sessionId = args.length > 2 ? args[2] : "session-1";
        // The random suffix makes every run a distinct client, and the same value is sent below as
        // the connection id.
        String uniqueId = "example-" + UUID.randomUUID();

        SessionExample listener = new SessionExample();
        // All four listeners are added before connect, so the connect callback and early events
        // reach this instance.
        Session session = SessionTracker.initSession(uniqueId, stateServer, router, sessionId);
        session.addSessionListener(listener);
        session.addConnectionListener(listener);
        session.addStreamListener(listener);
        session.addSignalListener(listener);

        // The connect request carries a nested map: the outer key sessionParameters holds the
        // session id, this client's connection id and its connection data.
        Map<String, Object> sessionParameters = new HashMap<String, Object>();
        sessionParameters.put("sessionId", sessionId);
        sessionParameters.put("connectionId", uniqueId);
        sessionParameters.put("connectionData", "name=example");
        Map<String, Object> connectParams = new HashMap<String, Object>();
        connectParams.put("sessionParameters", sessionParameters);
        session.connect(connectParams);
        // await returns false only after five seconds with no callback; exit status 1 then marks
        // the failure.
        if (!listener.connected.await(5, TimeUnit.SECONDS)) {
            log.error("no answer from the state server " + stateServer);
            System.exit(1);
        }

        // Passing true also asks for the existing connections, which arrive as connection-created
        // events and are logged above.
        session.requestState(true);
        session.signal("chat", "hello from " + uniqueId);
        // The fixed pause gives the state answer and the chat signal time to come back before
        // disconnecting.
        Thread.sleep(1000);
        session.disconnect();
        System.exit(0);
    }
}
