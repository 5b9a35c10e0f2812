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

/** J7: the client side against the state-server stand-in. */
public class ClientSideTest {
    private static final List<String> ROUTER = Arrays.asList("127.0.0.1");
    private static StateServerStub stateServer;

    @BeforeClass
    public static void start() throws Exception {
        TestRouter.start();
        stateServer = new StateServerStub("j7-state", "127.0.0.1");
        TestRouter.awaitSubscription("j7-state", "j7-state", true);
    }

    @AfterClass
    public static void stop() {
        stateServer.stop();
    }

    private static OpentokClientActionDispatcher join(String id, TestRouter.Calls calls) throws Exception {
        OpentokClientActionDispatcher client = new OpentokClientActionDispatcher(id, "j7-state", ROUTER, new ArrayList<String>(Arrays.asList("j7-s")));
        client.getMessageParser().addEventListener(new OpentokClientEventHandler(calls.proxy(OpentokClientMessageHandler.class)));
        client.connect();
        client.sendConnectRequest(id, map("sessionParameters", map("sessionId", "j7-s", "connectionId", id, "connectionData", "name=" + id)));
        calls.expect("onSessionConnectResponse", id, "j7-s", true, 200);
        return client;
    }

    @Test
    public void requestsAreAnsweredAndBroadcast() throws Exception {
        TestRouter.Calls a = new TestRouter.Calls();
        TestRouter.Calls b = new TestRouter.Calls();
        TestRouter.Calls bRaptor = new TestRouter.Calls();
        OpentokClientActionDispatcher clientA = join("j7-a", a);
        assertEquals("j7-a", ((Map<?, ?>) a.await("onConnectionCreated")[2]).get("connectionId"));
        a.expect("onConnectionCountUpdated", "j7-s", 1);

        // b also hands every RaptorMessage it receives to a RaptorClientMessageHandler
        OpentokClientActionDispatcher clientB = new OpentokClientActionDispatcher("j7-b", "j7-state", ROUTER, new ArrayList<String>(Arrays.asList("j7-s")));
        clientB.getMessageParser().addEventListener(new OpentokClientEventHandler(b.proxy(OpentokClientMessageHandler.class)));
        RaptorClientMessageHandler raptorHandler = new RaptorClientMessageHandler(bRaptor.proxy(OpentokClientMessageHandler.class));
        JsonDecoder decoder = new JsonDecoder(new ObjectMapper());
        clientB.getRumorConnection().getHandler().addEventListener(new EventHandler() {
            public void notifyEvent(String type, String[] addresses, Object message) {
                if (type.equals("onMessageReceived")) {
                    raptorHandler.handleRaptorMessage(addresses, (RaptorMessage) decoder.decode(new String((byte[]) message)));
                }
            }

            public void addEventListener(EventHandler listener) {
            }

            public void removeEventListener(EventHandler listener) {
            }
        });
        clientB.connect();
        clientB.sendConnectRequest("j7-b", map("sessionParameters", map("sessionId", "j7-s", "connectionId", "j7-b")));
        b.expect("onSessionConnectResponse", "j7-b", "j7-s", true, 200);
        assertEquals("j7-b", ((Map<?, ?>) a.await("onConnectionCreated")[2]).get("connectionId"));
        a.expect("onConnectionCountUpdated", "j7-s", 2);

        clientB.sendStateRequestMessage("j7-b", map("sessionId", "j7-s", "connectionsRequired", true));
        Map<?, ?> state = (Map<?, ?>) b.await("onStateResponse")[3];
        assertEquals(new HashSet<Object>(Arrays.asList("j7-a", "j7-b")), ((Map<?, ?>) state.get("CONNECTIONS")).keySet());

        Map<String, Object> stream = map("streamId", "st1", "name", "cam", "hasAudio", true, "hasVideo", true);
        clientA.sendStreamCreateRequest("j7-a", map("key", "j7-s/STREAMS/st1", "value", stream));
        Map<?, ?> created = (Map<?, ?>) b.await("onStreamCreated")[2];
        assertEquals(map("connectionId", "j7-a"), created.get("connection"));
        assertEquals("st1", ((Map<?, ?>) a.await("onStreamRegistered")[2]).get("streamId"));
        clientA.sendStreamUpdateRequest("j7-a", map("key", "j7-s/st1/hasVideo", "value", false));
        b.expect("onStreamModified", "j7-s", "st1", "j7-s/st1/hasVideo", false);

        Map<String, Object> signal = map("type", "chat", "data", "hi", "fromAddress", "j7-b");
        clientB.sendSignalMessage("j7-b", new String[]{"j7-s"}, signal);
        a.expect("onSignalMessage", "j7-b", new String[]{"j7-s"}, signal);
        clientB.sendPongMessage("j7-a", map("message", "pong", "timestamp", "17"));
        a.expect("onPongMessage", "j7-a", "pong", "17");
        clientA.sendJSEPMessage("j7-a", new String[]{"j7-b"}, RaptorActionType.OFFER, map("fromAddress", "j7-a", "sdp", "v=0"));
        b.expect("onJSEPOffer", "j7-a", new String[]{"j7-b"}, map("fromAddress", "j7-a", "sdp", "v=0"));
        clientA.sendSubscriberQualityChangedMessage("j7-s", "j7-b", "sub1", "st1", 2);
        b.expect("onSubscriberQualityChanged", "j7-s", "st1", "j7-b", "sub1", 2);
        clientA.sendPublisherQualityChangedMessage("j7-s", "j7-b", "st1", 4);
        b.expect("onPublisherQualityChanged", "j7-s", "st1", "j7-b", 4);

        clientB.sendForceUnpublishRequestMessage("j7-b", map("sessionId", "j7-s", "streamId", "st1", "connectionId", "j7-b"));
        a.expect("onForceUnpublish", "j7-a", "st1");
        assertEquals("forceUnpublished", b.await("onStreamDestroyed")[3]);
        clientA.sendStreamCreateRequest("j7-a", map("key", "j7-s/STREAMS/st2", "value", map("streamId", "st2")));
        clientA.sendStreamDeleteRequest("j7-a", map("key", "j7-s/STREAMS/st2"));
        assertEquals("clientDisconnected", b.await("onStreamDestroyed")[3]);

        clientB.sendForceDisconnectRequestMessage("j7-b", map("sessionId", "j7-s", "connectionId", "j7-a"));
        a.expect("onForceDisconnect", "j7-a");
        assertEquals("forceDisconnected", b.await("onConnectionDestroyed")[3]);
        b.expect("onConnectionCountUpdated", "j7-s", 2);
        b.expect("onConnectionCountUpdated", "j7-s", 1);
        assertEquals("forceDisconnected", a.await("onConnectionDestroyed")[3]);
        clientB.sendClientDisconnectMessage("j7-b");
        assertEquals("clientDisconnected", a.await("onConnectionDestroyed")[3]);

        // the same RaptorMessages take RaptorClientMessageHandler to the same callbacks
        Set<String> routed = new HashSet<String>();
        synchronized (bRaptor) {
            for (Object[] call : bRaptor.all) {
                routed.add((String) call[0]);
                boolean same = false;
                synchronized (b) {
                    for (Object[] other : b.all) {
                        same |= Arrays.deepEquals(call, other);
                    }
                }
                assertTrue(Arrays.deepToString(call), same);
            }
        }
        assertTrue(routed.toString(), routed.containsAll(Arrays.asList("onSessionConnectResponse", "onStateResponse",
                "onConnectionCreated", "onConnectionCountUpdated", "onStreamCreated", "onStreamModified",
                "onStreamDestroyed", "onConnectionDestroyed", "onJSEPOffer")));
        clientA.getRumorConnection().disconnect();
        clientB.getRumorConnection().disconnect();
    }
}
