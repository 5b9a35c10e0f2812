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

/** J8: session events through SessionTracker and Session against the stand-ins. */
public class SessionTrackerTest {
    private static final List<String> ROUTER = Arrays.asList("127.0.0.1");
    private static StateServerStub stateServer;

    @BeforeClass
    public static void start() throws Exception {
        TestRouter.start();
        stateServer = new StateServerStub("j8-state", "127.0.0.1");
        TestRouter.awaitSubscription("j8-state", "j8-state", true);
    }

    @AfterClass
    public static void stop() {
        stateServer.stop();
    }

    private static Map<String, Object> connectParams(String sessionId, String connectionId) {
        return map("sessionParameters", map("sessionId", sessionId, "connectionId", connectionId, "apiKey", "7"));
    }

    private static int counter(String name) {
        return ((IntegerValue) SessionTracker.getRaptorstatistics().get(name)).getValue();
    }

    @Test
    public void sessionEventsReachTheListeners() throws Exception {
        Session session = SessionTracker.initSession("j8-a", "j8-state", "127.0.0.1", "j8-s");
        TestRouter.Calls calls = new TestRouter.Calls();
        session.addSessionListener(calls.proxy(SessionListener.class));
        session.addConnectionListener(calls.proxy(ConnectionListener.class));
        session.addStreamListener(calls.proxy(StreamListener.class));
        session.addSignalListener(calls.proxy(SignalListener.class));
        TestRouter.Calls typed = new TestRouter.Calls();
        session.addSignalListener(typed.proxy(SignalListener.class), "chat");

        int connects = counter("sessionConnectedEvent"), counts = counter("connectionCountUpdatedEvent");
        session.connect(connectParams("j8-s", "j8-a"));
        calls.expect("onSessionConnected", session);
        assertEquals(connects + 1, counter("sessionConnectedEvent"));
        assertEquals("j8-a", session.getConnection().getId());
        calls.await("onConnectionCreated");

        OpentokClientActionDispatcher peer = new OpentokClientActionDispatcher("j8-b", "j8-state", ROUTER, new ArrayList<String>(Arrays.asList("j8-s")));
        peer.connect();
        peer.sendConnectRequest("j8-b", connectParams("j8-s", "j8-b"));
        ConnectionEvent joined = (ConnectionEvent) calls.await("onConnectionCreated")[1];
        assertEquals("j8-b", joined.getConnections().get(0).getId());
        assertSame(session, joined.getSource());

        peer.sendStreamCreateRequest("j8-b", map("key", "j8-s/STREAMS/st1", "value", map("streamId", "st1", "name", "cam",
                "hasAudio", true, "hasVideo", true, "orientation", map("width", 640, "height", 480))));
        Stream stream = ((StreamEvent) calls.await("onStreamCreated")[1]).getStreams().get(0);
        assertEquals("cam", stream.getName());
        assertEquals(640, stream.getVideoWidth());
        assertEquals("j8-b", stream.getConnection().getId());
        // the state server sent a connection count after each of the two connects
        assertEquals(counts + 2, counter("connectionCountUpdatedEvent"));

        // the state holds the connections and streams already there
        session.requestState(true);
        Set<String> ids = new HashSet<String>();
        for (Connection connection : ((ConnectionEvent) calls.await("onConnectionCreated")[1]).getConnections()) {
            ids.add(connection.getId());
        }
        assertEquals(new HashSet<String>(Arrays.asList("j8-a", "j8-b")), ids);
        assertEquals("st1", ((StreamEvent) calls.await("onStreamCreated")[1]).getStreams().get(0).getId());

        peer.sendStreamUpdateRequest("j8-b", map("key", "j8-s/st1/hasAudio", "value", false));
        Object[] modified = calls.await("onStreamModified");
        assertEquals(Arrays.asList("hasAudio", true, false), Arrays.asList(modified[2], modified[3], modified[4]));
        assertFalse(session.getStreamsInSession().get(0).hasAudio());

        peer.sendStreamDeleteRequest("j8-b", map("key", "j8-s/STREAMS/st1"));
        assertEquals(Stream.Reason.CLIENT_DISCONNECTED, calls.await("onStreamDestroyed")[2]);
        assertTrue(session.getStreamsInSession().toString(), session.getStreamsInSession().isEmpty());

        peer.sendSignalMessage("j8-b", new String[]{"j8-s"}, map("type", "chat", "data", "hello", "fromAddress", "j8-b"));
        peer.sendSignalMessage("j8-b", new String[]{"j8-s"}, map("type", "other", "data", "bye", "fromAddress", "j8-b"));
        SignalEvent signal = (SignalEvent) calls.await("onSignalReceived")[1];
        assertEquals("hello", signal.getData());
        assertEquals("j8-b", signal.getFromConnection().getId());
        assertEquals("bye", ((SignalEvent) calls.await("onSignalReceived")[1]).getData());
        assertEquals("hello", ((SignalEvent) typed.await("onSignalReceived")[1]).getData());
        assertNull("only signals of its type reach a typed listener", typed.await("onSignalReceived"));

        int before = counter("forceDisconnectAction");
        session.forceDisconnect("j8-b");
        assertEquals(Connection.Reason.FORCE_DISCONNECTED, calls.await("onConnectionDestroyed")[2]);
        assertEquals(before + 1, counter("forceDisconnectAction"));

        session.disconnect();
        calls.expect("onSessionDisconnected", session, Connection.Reason.CLIENT_DISCONNECTED);
        peer.getRumorConnection().disconnect();
    }

    @Test
    public void aDisconnectedClientLeavesTheSessionOfTheOthers() throws Exception {
        // another program in the same session, with a client of its own, stays connected
        CloudRaptorClient otherProgram = new CloudRaptorClient();
        Session other = new Session(otherProgram, "j8-o", "localhost", "j8-s3");
        otherProgram.addOTServerListener("j8-o", "j8-state", "localhost", other);
        TestRouter.Calls seen = new TestRouter.Calls();
        other.addConnectionListener(seen.proxy(ConnectionListener.class));
        other.connect(connectParams("j8-s3", "j8-o"));
        seen.await("onConnectionCreated");

        Session leaving = SessionTracker.initSession("j8-l", "j8-state", "127.0.0.1", "j8-s3");
        leaving.connect(connectParams("j8-s3", "j8-l"));
        assertEquals("j8-l", ((ConnectionEvent) seen.await("onConnectionCreated")[1]).getConnections().get(0).getId());
        leaving.disconnect();
        Object[] destroyed = seen.await("onConnectionDestroyed");
        assertNotNull("the others never see the client leave", destroyed);
        assertEquals("j8-l", ((ConnectionEvent) destroyed[1]).getConnections().get(0).getId());
        assertEquals(Connection.Reason.CLIENT_DISCONNECTED, destroyed[2]);
        otherProgram.removeOTServerListener("localhost", "j8-s3");
    }

    @Test
    public void aRefusedConnectGivesOnSessionConnectFailed() throws Exception {
        // a state server of the test's own that refuses every connect
        OpentokServerActionDispatcher refuser = new OpentokServerActionDispatcher("j8-refuser", "j8-refuser/disconnected", ROUTER,
                new ArrayList<String>(Arrays.asList("j8-refuser")));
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
        TestRouter.awaitSubscription("j8-refuser", "j8-refuser", true);

        Session session = SessionTracker.initSession("j8-c", "j8-refuser", "localhost", "j8-s2");
        TestRouter.Calls calls = new TestRouter.Calls();
        session.addSessionListener(calls.proxy(SessionListener.class));
        session.connect(connectParams("j8-s2", "j8-c"));
        Object[] failed = calls.await("onSessionConnectFailed");
        assertSame(session, failed[1]);
        assertEquals("Error Connecting to Server :409", ((Exception) failed[2]).getMessage());
        refuser.getRumorConnection().disconnect();
    }

    @Test
    public void reasonsMapToTheEnums() {
        CloudRaptorClient client = new CloudRaptorClient();
        assertEquals(Connection.Reason.NETWORK_DISCONNECTED, client.getConnectionReason("networkDisconnected"));
        assertEquals(Connection.Reason.NONE, client.getConnectionReason("forceUnpublished"));
        assertEquals(Stream.Reason.FORCE_UNPUBLISHED, client.getStreamReason("forceUnpublished"));
        assertEquals(Stream.Reason.NONE, client.getStreamReason("forceDisconnected"));
    }

    @Test
    public void subscribingWithoutADispatcherIsOnlyLogged() {
        CloudRaptorClient client = new CloudRaptorClient();
        client.subscribeToSession("j8-nowhere", new Session(client, "j8-u", "j8-nowhere", "j8-s9"), "j8-u");
    }
}
