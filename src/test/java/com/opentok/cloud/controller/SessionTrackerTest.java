/*
 * Drives Session and SessionTracker through a router started by TestRouter and a StateServerStub
 * at tracker-state, both started once for the class. Sessions report to listeners made by
 * TestRouter.Calls, which records each call as an array holding the method name and then the
 * arguments. The tests read these calls with await or expect, and they compare the statistics
 * counters before and after an action. Peers are real dispatcher clients that send connect, stream
 * and signal requests, so each event comes back through the state server. Each test uses session
 * and client ids of its own.
 */
package com.opentok.cloud.controller;

import static org.junit.Assert.*;

import com.galtavik.rumor.TestRouter;
import com.galtavik.rumor.client.json.raptormessagetypes.ConnectResponseRaptor;
import com.galtavik.rumor.client.json.raptormessagetypes.SessionParameters;
import com.galtavik.rumor.client.opentok.client.OpentokClientActionDispatcher;
import com.galtavik.rumor.client.opentok.server.OpentokServerActionDispatcher;
import com.galtavik.rumor.client.opentok.server.OpentokServerEventHandler;
import com.galtavik.rumor.client.opentok.server.OpentokServerRequestHandler;
import com.galtavik.statistics.IntegerValue;
import com.opentok.cloud.controller.connection.Connection;
import com.opentok.cloud.controller.connection.ConnectionEvent;
import com.opentok.cloud.controller.connection.ConnectionListener;
import com.opentok.cloud.controller.signal.SignalEvent;
import com.opentok.cloud.controller.signal.SignalListener;
import com.opentok.cloud.controller.stream.Stream;
import com.opentok.cloud.controller.stream.StreamEvent;
import com.opentok.cloud.controller.stream.StreamListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.*;

import static com.galtavik.rumor.TestRouter.map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StateServerStub;

/** Session events through SessionTracker and Session against the stand-ins. */
public class SessionTrackerTest {
    /**
     * Router address list for the dispatchers that the tests build themselves.
     */
    private static final List<String> ROUTER = Arrays.asList("127.0.0.1");
    private static StateServerStub stateServer;

    @BeforeClass
    public static void start() throws Exception {
        TestRouter.start();
        stateServer = new StateServerStub("tracker-state", "127.0.0.1");
        TestRouter.awaitSubscription("tracker-state", "tracker-state", true);
    }

    @AfterClass
    public static void stop() {
        stateServer.stop();
    }

    /**
     * Nested map in the shape a connect takes: sessionParameters holding the session id, the
     * connection id and an apiKey.
     */
    private static Map<String, Object> connectParams(String sessionId, String connectionId) {
        return map("sessionParameters", map("sessionId", sessionId, "connectionId", connectionId, "apiKey", "7"));
    }

    /**
     * Reads SessionTracker's shared statistics, which every test moves. Checks therefore compare
     * against a value read just before, never against a fixed number.
     */
    private static int counter(String name) {
        return ((IntegerValue) SessionTracker.getRaptorstatistics().get(name)).getValue();
    }

    @Test
    public void sessionEventsReachTheListeners() throws Exception {
        Session session = SessionTracker.initSession("tracker-a", "tracker-state", "127.0.0.1", "tracker-s");
        // One recorder takes all four listener kinds, so calls across kinds can be awaited from
        // one place. The typed recorder gets only the chat signal listener.
        TestRouter.Calls calls = new TestRouter.Calls();
        session.addSessionListener(calls.proxy(SessionListener.class));
        session.addConnectionListener(calls.proxy(ConnectionListener.class));
        session.addStreamListener(calls.proxy(StreamListener.class));
        session.addSignalListener(calls.proxy(SignalListener.class));
        TestRouter.Calls typed = new TestRouter.Calls();
        session.addSignalListener(typed.proxy(SignalListener.class), "chat");

        int connects = counter("sessionConnectedEvent"), counts = counter("connectionCountUpdatedEvent");
        session.connect(connectParams("tracker-s", "tracker-a"));
        calls.expect("onSessionConnected", session);
        assertEquals(connects + 1, counter("sessionConnectedEvent"));
        assertEquals("tracker-a", session.getConnection().getId());
        // This onConnectionCreated is awaited and discarded so that the one read next belongs to
        // the peer.
        calls.await("onConnectionCreated");

        // The peer is a client dispatcher subscribed to tracker-s. Its connect must reach this
        // session as an event naming tracker-b, with the session as the event source.
        OpentokClientActionDispatcher peer = new OpentokClientActionDispatcher("tracker-b", "tracker-state", ROUTER, new ArrayList<String>(Arrays.asList("tracker-s")));
        peer.connect();
        peer.sendConnectRequest("tracker-b", connectParams("tracker-s", "tracker-b"));
        ConnectionEvent joined = (ConnectionEvent) calls.await("onConnectionCreated")[1];
        assertEquals("tracker-b", joined.getConnections().get(0).getId());
        assertSame(session, joined.getSource());

        // The stream key takes the form session/STREAMS/id. The orientation width comes back from
        // getVideoWidth, and the stream's connection is the peer that created it.
        peer.sendStreamCreateRequest("tracker-b", map("key", "tracker-s/STREAMS/st1", "value", map("streamId", "st1", "name", "cam",
                "hasAudio", true, "hasVideo", true, "orientation", map("width", 640, "height", 480))));
        Stream stream = ((StreamEvent) calls.await("onStreamCreated")[1]).getStreams().get(0);
        assertEquals("cam", stream.getName());
        assertEquals(640, stream.getVideoWidth());
        assertEquals("tracker-b", stream.getConnection().getId());
        // the state server sent a connection count after each of the two connects
        assertEquals(counts + 2, counter("connectionCountUpdatedEvent"));

        // the state holds the connections and streams already there
        session.requestState(true);
        // requestState replays both connections in one ConnectionEvent and the stream in one
        // StreamEvent. Comparing the connection ids as a set leaves their order free.
        Set<String> ids = new HashSet<String>();
        for (Connection connection : ((ConnectionEvent) calls.await("onConnectionCreated")[1]).getConnections()) {
            ids.add(connection.getId());
        }
        assertEquals(new HashSet<String>(Arrays.asList("tracker-a", "tracker-b")), ids);
        assertEquals("st1", ((StreamEvent) calls.await("onStreamCreated")[1]).getStreams().get(0).getId());

        // The update key takes the form session/streamId/property, with no STREAMS part. The
        // recorded call carries the property name, old value and new value at positions 2, 3 and
        // 4, and the session's own Stream must show the change.
        peer.sendStreamUpdateRequest("tracker-b", map("key", "tracker-s/st1/hasAudio", "value", false));
        Object[] modified = calls.await("onStreamModified");
        assertEquals(Arrays.asList("hasAudio", true, false), Arrays.asList(modified[2], modified[3], modified[4]));
        assertFalse(session.getStreamsInSession().get(0).hasAudio());

        // Deleting by the STREAMS key must destroy the stream with CLIENT_DISCONNECTED and empty
        // the list. The list is used as the failure message so that any leftover stream shows up.
        peer.sendStreamDeleteRequest("tracker-b", map("key", "tracker-s/STREAMS/st1"));
        assertEquals(Stream.Reason.CLIENT_DISCONNECTED, calls.await("onStreamDestroyed")[2]);
        assertTrue(session.getStreamsInSession().toString(), session.getStreamsInSession().isEmpty());

        // Two signals are sent, chat and then other. The untyped listener gets both in order, the
        // sender's address resolves to its Connection, and the chat listener gets only the first.
        // await gives null when nothing arrives in time, and the last check relies on that.
        peer.sendSignalMessage("tracker-b", new String[]{"tracker-s"}, map("type", "chat", "data", "hello", "fromAddress", "tracker-b"));
        peer.sendSignalMessage("tracker-b", new String[]{"tracker-s"}, map("type", "other", "data", "bye", "fromAddress", "tracker-b"));
        SignalEvent signal = (SignalEvent) calls.await("onSignalReceived")[1];
        assertEquals("hello", signal.getData());
        assertEquals("tracker-b", signal.getFromConnection().getId());
        assertEquals("bye", ((SignalEvent) calls.await("onSignalReceived")[1]).getData());
        assertEquals("hello", ((SignalEvent) typed.await("onSignalReceived")[1]).getData());
        assertNull("only signals of its type reach a typed listener", typed.await("onSignalReceived"));

        // Force-disconnecting the peer must come back as its connection destroyed with
        // FORCE_DISCONNECTED, and must count exactly one forceDisconnectAction.
        int before = counter("forceDisconnectAction");
        session.forceDisconnect("tracker-b");
        assertEquals(Connection.Reason.FORCE_DISCONNECTED, calls.await("onConnectionDestroyed")[2]);
        assertEquals(before + 1, counter("forceDisconnectAction"));

        // The session's own disconnect must end in onSessionDisconnected with CLIENT_DISCONNECTED.
        // The peer's connection is closed by the test itself.
        session.disconnect();
        calls.expect("onSessionDisconnected", session, Connection.Reason.CLIENT_DISCONNECTED);
        peer.getRumorConnection().disconnect();
    }

    @Test
    public void aDisconnectedClientLeavesTheSessionOfTheOthers() throws Exception {
        // another program in the same session, with a client of its own, stays connected
        CloudRaptorClient otherProgram = new CloudRaptorClient();
        // This session is built on its own CloudRaptorClient rather than through SessionTracker,
        // and that client registers it for tracker-o at tracker-state.
        Session other = new Session(otherProgram, "tracker-o", "localhost", "tracker-s3");
        otherProgram.addOTServerListener("tracker-o", "tracker-state", "localhost", other);
        TestRouter.Calls seen = new TestRouter.Calls();
        other.addConnectionListener(seen.proxy(ConnectionListener.class));
        other.connect(connectParams("tracker-s3", "tracker-o"));
        seen.await("onConnectionCreated");

        // The leaving session goes through SessionTracker on the same session id, tracker-s3. The
        // other program must see it arrive and then see it leave.
        Session leaving = SessionTracker.initSession("tracker-l", "tracker-state", "127.0.0.1", "tracker-s3");
        leaving.connect(connectParams("tracker-s3", "tracker-l"));
        assertEquals("tracker-l", ((ConnectionEvent) seen.await("onConnectionCreated")[1]).getConnections().get(0).getId());
        leaving.disconnect();
        Object[] destroyed = seen.await("onConnectionDestroyed");
        assertNotNull("the others never see the client leave", destroyed);
        assertEquals("tracker-l", ((ConnectionEvent) destroyed[1]).getConnections().get(0).getId());
        assertEquals(Connection.Reason.CLIENT_DISCONNECTED, destroyed[2]);
        otherProgram.removeOTServerListener("localhost", "tracker-s3");
    }

    @Test
    public void aRefusedConnectGivesOnSessionConnectFailed() throws Exception {
        // a state server of the test's own that refuses every connect
        OpentokServerActionDispatcher refuser = new OpentokServerActionDispatcher("tracker-refuser", "tracker-refuser/disconnected", ROUTER,
                new ArrayList<String>(Arrays.asList("tracker-refuser")));
        InvocationHandler refuse = (proxy, method, args) -> {
            if (method.getName().equals("onSessionConnectRequest")) {
                SessionParameters params = (SessionParameters) args[0];
                refuser.sendConnectResponse(params.sessionId, params.connectionId, false, ConnectResponseRaptor.MAX_P2P_USERS);
            }
            return null;
        };
        refuser.getMessageParser().addEventListener(new OpentokServerEventHandler((OpentokServerRequestHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OpentokServerRequestHandler.class}, refuse)));
        refuser.connect();
        // The subscription is awaited before the session below is pointed at tracker-refuser.
        TestRouter.awaitSubscription("tracker-refuser", "tracker-refuser", true);

        Session session = SessionTracker.initSession("tracker-c", "tracker-refuser", "localhost", "tracker-s2");
        TestRouter.Calls calls = new TestRouter.Calls();
        session.addSessionListener(calls.proxy(SessionListener.class));
        session.connect(connectParams("tracker-s2", "tracker-c"));
        // The refusal must arrive as onSessionConnectFailed, with the session first and then an
        // exception carrying exactly the message compared below.
        Object[] failed = calls.await("onSessionConnectFailed");
        assertSame(session, failed[1]);
        assertEquals("Error Connecting to Server :409", ((Exception) failed[2]).getMessage());
        refuser.getRumorConnection().disconnect();
    }

    @Test
    public void reasonsMapToTheEnums() {
        CloudRaptorClient client = new CloudRaptorClient();
        // Each lookup maps a name into its own enum. A name that belongs to the other enum, such
        // as forceUnpublished for a connection, falls back to NONE rather than throwing.
        assertEquals(Connection.Reason.NETWORK_DISCONNECTED, client.getConnectionReason("networkDisconnected"));
        assertEquals(Connection.Reason.NONE, client.getConnectionReason("forceUnpublished"));
        assertEquals(Stream.Reason.FORCE_UNPUBLISHED, client.getStreamReason("forceUnpublished"));
        assertEquals(Stream.Reason.NONE, client.getStreamReason("forceDisconnected"));
    }

    @Test
    public void subscribingWithoutADispatcherIsOnlyLogged() {
        CloudRaptorClient client = new CloudRaptorClient();
        // tracker-nowhere has no dispatcher. The test passes as long as subscribeToSession returns
        // without throwing.
        client.subscribeToSession("tracker-nowhere", new Session(client, "tracker-u", "tracker-nowhere", "tracker-s9"), "tracker-u");
    }
}
