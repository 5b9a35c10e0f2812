/*
 * Runs two OpentokClientActionDispatcher clients through the router with a StateServerStub
 * subscribed to "client-state". Each client request draws an answer to the sender and a broadcast
 * to the other session member. Callbacks on OpentokClientMessageHandler are recorded by
 * TestRouter.Calls proxies, so each expectation names a callback and its arguments. Client b also
 * feeds every raw received message into a RaptorClientMessageHandler, and the end of the test
 * shows that route reaches the same callbacks. The steps depend on session state built by the
 * earlier ones, so their order matters.
 */
package com.galtavik.rumor.client.opentok;

import static org.junit.Assert.*;

import com.galtavik.rumor.TestRouter;
import com.galtavik.rumor.client.json.JsonDecoder;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.opentok.client.OpentokClientActionDispatcher;
import com.galtavik.rumor.client.opentok.client.OpentokClientEventHandler;
import com.galtavik.rumor.client.opentok.client.OpentokClientMessageHandler;
import com.galtavik.rumor.client.protocol.EventHandler;
import com.galtavik.rumor.client.protocol.raptor.RaptorClientMessageHandler;

import java.util.*;

import org.codehaus.jackson.map.ObjectMapper;
import static com.galtavik.rumor.TestRouter.map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StateServerStub;

/** The client side against the state-server stand-in. */
public class ClientSideTest {
    private static final List<String> ROUTER = Arrays.asList("127.0.0.1");
    private static StateServerStub stateServer;

    @BeforeClass
    public static void start() throws Exception {
        TestRouter.start();
        // The state server must hold its own address before any client sends a connect request,
        // hence the wait.
        stateServer = new StateServerStub("client-state", "127.0.0.1");
        TestRouter.awaitSubscription("client-state", "client-state", true);
    }

    @AfterClass
    public static void stop() {
        // Only the state server is stopped here; each test disconnects its own clients.
        stateServer.stop();
    }

    /**
     * Creates a client on session address client-s with client-state as its notify address,
     * connects it and sends a connect request. It returns only after the success response with
     * code 200, so callers can rely on the client being in the session.
     */
    private static OpentokClientActionDispatcher join(String id, TestRouter.Calls calls) throws Exception {
        OpentokClientActionDispatcher client = new OpentokClientActionDispatcher(id, "client-state", ROUTER, new ArrayList<String>(Arrays.asList("client-s")));
        client.getMessageParser().addEventListener(new OpentokClientEventHandler(calls.proxy(OpentokClientMessageHandler.class)));
        client.connect();
        client.sendConnectRequest(id, map("sessionParameters", map("sessionId", "client-s", "connectionId", id, "connectionData", "name=" + id)));
        calls.expect("onSessionConnectResponse", id, "client-s", true, 200);
        return client;
    }

    @Test
    public void requestsAreAnsweredAndBroadcast() throws Exception {
        TestRouter.Calls a = new TestRouter.Calls();
        TestRouter.Calls b = new TestRouter.Calls();
        TestRouter.Calls bRaptor = new TestRouter.Calls();
        OpentokClientActionDispatcher clientA = join("client-a", a);
        // await returns the argument array of the recorded call; index 2 is the connection info
        // map. a sees its own connection created first.
        assertEquals("client-a", ((Map<?, ?>) a.await("onConnectionCreated")[2]).get("connectionId"));
        a.expect("onConnectionCountUpdated", "client-s", 1);

        // b also hands every RaptorMessage it receives to a RaptorClientMessageHandler
        OpentokClientActionDispatcher clientB = new OpentokClientActionDispatcher("client-b", "client-state", ROUTER, new ArrayList<String>(Arrays.asList("client-s")));
        clientB.getMessageParser().addEventListener(new OpentokClientEventHandler(b.proxy(OpentokClientMessageHandler.class)));
        RaptorClientMessageHandler raptorHandler = new RaptorClientMessageHandler(bRaptor.proxy(OpentokClientMessageHandler.class));
        JsonDecoder decoder = new JsonDecoder(new ObjectMapper());
        clientB.getRumorConnection().getHandler().addEventListener(new EventHandler() {
            public void notifyEvent(String type, String[] addresses, Object message) {
                if (type.equals("onMessageReceived")) {
                    // The payload bytes are read as text, decoded and passed on with the original
                    // addresses, so the Raptor handler sees the same message the dispatcher's own
                    // parser saw.
                    raptorHandler.handleRaptorMessage(addresses, (RaptorMessage) decoder.decode(new String((byte[]) message)));
                }
            }

            // This inner handler only receives events and never forwards them, so its registration
            // methods do nothing.
            public void addEventListener(EventHandler listener) {
            }

            public void removeEventListener(EventHandler listener) {
            }
        });
        clientB.connect();
        clientB.sendConnectRequest("client-b", map("sessionParameters", map("sessionId", "client-s", "connectionId", "client-b")));
        b.expect("onSessionConnectResponse", "client-b", "client-s", true, 200);
        assertEquals("client-b", ((Map<?, ?>) a.await("onConnectionCreated")[2]).get("connectionId"));
        // The count goes from 1 to 2 as the second client joins, and it is pushed to a, which
        // joined earlier.
        a.expect("onConnectionCountUpdated", "client-s", 2);

        // connectionsRequired true makes the state response include CONNECTIONS, keyed by
        // connection id, so both joined ids must appear.
        clientB.sendStateRequestMessage("client-b", map("sessionId", "client-s", "connectionsRequired", true));
        Map<?, ?> state = (Map<?, ?>) b.await("onStateResponse")[3];
        assertEquals(new HashSet<Object>(Arrays.asList("client-a", "client-b")), ((Map<?, ?>) state.get("CONNECTIONS")).keySet());

        Map<String, Object> stream = map("streamId", "st1", "name", "cam", "hasAudio", true, "hasVideo", true);
        // A key of the form session/STREAMS/streamId registers a stream. b gets onStreamCreated
        // naming client-a as the owner, and a gets onStreamRegistered as its confirmation.
        clientA.sendStreamCreateRequest("client-a", map("key", "client-s/STREAMS/st1", "value", stream));
        Map<?, ?> created = (Map<?, ?>) b.await("onStreamCreated")[2];
        assertEquals(map("connectionId", "client-a"), created.get("connection"));
        assertEquals("st1", ((Map<?, ?>) a.await("onStreamRegistered")[2]).get("streamId"));
        // A key of the form session/stream/property changes one property, and b's callback gets
        // the stream id st1 taken from that key.
        clientA.sendStreamUpdateRequest("client-a", map("key", "client-s/st1/hasVideo", "value", false));
        b.expect("onStreamModified", "client-s", "st1", "client-s/st1/hasVideo", false);

        Map<String, Object> signal = map("type", "chat", "data", "hi", "fromAddress", "client-b");
        clientB.sendSignalMessage("client-b", new String[]{"client-s"}, signal);
        a.expect("onSignalMessage", "client-b", new String[]{"client-s"}, signal);
        clientB.sendPongMessage("client-a", map("message", "pong", "timestamp", "17"));
        a.expect("onPongMessage", "client-a", "pong", "17");
        clientA.sendJSEPMessage("client-a", new String[]{"client-b"}, RaptorActionType.OFFER, map("fromAddress", "client-a", "sdp", "v=0"));
        b.expect("onJSEPOffer", "client-a", new String[]{"client-b"}, map("fromAddress", "client-a", "sdp", "v=0"));
        // Argument order changes on the way: the sender passes session, subscriber connection,
        // subscriber id, stream and quality. The callback receives session, stream, connection,
        // subscriber and quality, so "client-b","sub1","st1",2 arrives as
        // "st1","client-b","sub1",2.
        clientA.sendSubscriberQualityChangedMessage("client-s", "client-b", "sub1", "st1", 2);
        b.expect("onSubscriberQualityChanged", "client-s", "st1", "client-b", "sub1", 2);
        clientA.sendPublisherQualityChangedMessage("client-s", "client-b", "st1", 4);
        b.expect("onPublisherQualityChanged", "client-s", "st1", "client-b", 4);

        // a is told to unpublish st1, and b sees the stream destroyed with the reason at index 3.
        clientB.sendForceUnpublishRequestMessage("client-b", map("sessionId", "client-s", "streamId", "st1", "connectionId", "client-b"));
        a.expect("onForceUnpublish", "client-a", "st1");
        assertEquals("forceUnpublished", b.await("onStreamDestroyed")[3]);
        // A stream that its owner creates and then deletes is reported to b with the reason
        // clientDisconnected, unlike the forced case above.
        clientA.sendStreamCreateRequest("client-a", map("key", "client-s/STREAMS/st2", "value", map("streamId", "st2")));
        clientA.sendStreamDeleteRequest("client-a", map("key", "client-s/STREAMS/st2"));
        assertEquals("clientDisconnected", b.await("onStreamDestroyed")[3]);

        // Forcing a off tells a, reports a's connection destroyed to b, and sends b the count 2
        // and then 1, in that order.
        clientB.sendForceDisconnectRequestMessage("client-b", map("sessionId", "client-s", "connectionId", "client-a"));
        a.expect("onForceDisconnect", "client-a");
        assertEquals("forceDisconnected", b.await("onConnectionDestroyed")[3]);
        b.expect("onConnectionCountUpdated", "client-s", 2);
        b.expect("onConnectionCountUpdated", "client-s", 1);
        assertEquals("forceDisconnected", a.await("onConnectionDestroyed")[3]);
        // b's own disconnect message makes a record a clientDisconnected destruction.
        clientB.sendClientDisconnectMessage("client-b");
        assertEquals("clientDisconnected", a.await("onConnectionDestroyed")[3]);

        // the same RaptorMessages take RaptorClientMessageHandler to the same callbacks
        Set<String> routed = new HashSet<String>();
        // Both recordings are read under their own lock so the all lists are not changed while
        // they are being scanned.
        synchronized (bRaptor) {
            for (Object[] call : bRaptor.all) {
                routed.add((String) call[0]);
                boolean same = false;
                synchronized (b) {
                    for (Object[] other : b.all) {
                        // deepEquals compares nested arrays, such as address lists, by content.
                        // Each Raptor-routed call must match some call the dispatcher route
                        // recorded.
                        same |= Arrays.deepEquals(call, other);
                    }
                }
                assertTrue(Arrays.deepToString(call), same);
            }
        }
        // Beyond matching, the Raptor route must have covered every callback kind listed here.
        assertTrue(routed.toString(), routed.containsAll(Arrays.asList("onSessionConnectResponse", "onStateResponse",
                "onConnectionCreated", "onConnectionCountUpdated", "onStreamCreated", "onStreamModified",
                "onStreamDestroyed", "onConnectionDestroyed", "onJSEPOffer")));
        // Only the underlying connections are closed; the dispatchers themselves hold no other
        // cleanup.
        clientA.getRumorConnection().disconnect();
        clientB.getRumorConnection().disconnect();
    }
}
