package com.galtavik.rumor.client.opentok;

import static org.junit.Assert.*;

import com.galtavik.rumor.TestRouter;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.client.json.raptormessagetypes.SessionParameters;
import com.galtavik.rumor.client.opentok.client.OpentokClientActionDispatcher;
import com.galtavik.rumor.client.opentok.client.OpentokClientEventHandler;
import com.galtavik.rumor.client.opentok.client.OpentokClientMessageHandler;
import com.galtavik.rumor.client.opentok.server.OpentokServerActionDispatcher;
import com.galtavik.rumor.client.opentok.server.OpentokServerEventHandler;
import com.galtavik.rumor.client.opentok.server.OpentokServerRequestHandler;

import java.util.*;

import static com.galtavik.rumor.TestRouter.map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J6: requests reach a caller's OpentokServerRequestHandler, and the server's sends reach a client. */
public class ServerSideTest {
    private static final List<String> ROUTER = Arrays.asList("127.0.0.1");
    private static OpentokServerActionDispatcher server;
    private static OpentokClientActionDispatcher client;
    private static final TestRouter.Calls serverCalls = new TestRouter.Calls();
    private static final TestRouter.Calls clientCalls = new TestRouter.Calls();
    private static final TestRouter.Events clientRaw = new TestRouter.Events();

    @BeforeClass
    public static void connect() throws Exception {
        TestRouter.start();
        server = new OpentokServerActionDispatcher("j6-state", "j6-state/disconnected", ROUTER, new ArrayList<String>(Arrays.asList("j6-state")));
        server.getMessageParser().addEventListener(new OpentokServerEventHandler(serverCalls.proxy(OpentokServerRequestHandler.class)));
        server.connect();
        client = new OpentokClientActionDispatcher("j6-client", "j6-state", ROUTER, new ArrayList<String>(Arrays.asList("j6-s1")));
        client.getMessageParser().addEventListener(new OpentokClientEventHandler(clientCalls.proxy(OpentokClientMessageHandler.class)));
        client.getRumorConnection().getHandler().addEventListener(clientRaw);
        client.connect();
        TestRouter.awaitSubscription("j6-state", "j6-state", true);
        TestRouter.awaitSubscription("j6-client", "j6-s1", true);
    }

    @AfterClass
    public static void disconnect() {
        client.getRumorConnection().disconnect();
        server.getRumorConnection().disconnect();
    }

    @Test
    public void everyRequestKindReachesTheRequestHandler() throws Exception {
        client.sendConnectRequest("j6-client", map("sessionParameters", map("sessionId", "j6-s1", "connectionId", "j6-client", "apiKey", "7")));
        SessionParameters params = (SessionParameters) serverCalls.await("onSessionConnectRequest")[1];
        assertEquals("j6-s1", params.sessionId);
        assertEquals("j6-client", params.connectionId);

        client.sendStateRequestMessage("j6-client", map("sessionId", "j6-s1", "connectionsRequired", true));
        serverCalls.expect("onStateRequest", "j6-s1", "j6-client", true);
        Map<String, Object> stream = map("streamId", "st1");
        client.sendStreamCreateRequest("j6-client", map("key", "j6-s1/STREAMS/st1", "value", stream));
        serverCalls.expect("onStreamCreateRequest", "j6-client", "j6-s1/STREAMS/st1", stream);
        client.sendStreamUpdateRequest("j6-client", map("key", "j6-s1/st1/hasAudio", "value", false));
        serverCalls.expect("onStreamModifyRequest", "j6-client", "j6-s1/st1/hasAudio", false);
        client.sendStreamDeleteRequest("j6-client", map("key", "j6-s1/STREAMS/st1"));
        serverCalls.expect("onStreamDestroyedRequest", "j6-client", "j6-s1/STREAMS/st1");
        client.sendForceDisconnectRequestMessage("j6-client", map("sessionId", "j6-s1", "connectionId", "j6-other"));
        serverCalls.expect("onForceDisconnectRequest", "j6-s1", "j6-other");
        client.sendForceUnpublishRequestMessage("j6-client", map("sessionId", "j6-s1", "streamId", "st1", "connectionId", "j6-client"));
        serverCalls.expect("onForceUnpublishRequest", "j6-s1", "st1", "j6-client");

        Map<String, Object> sdp = map("sdp", "v=0", "fromAddress", "j6-client");
        String[] toServer = {"j6-state"};
        Object[][] jsep = {{RaptorActionType.OFFER, "onJSEPOffer"}, {RaptorActionType.ANSWER, "onJSEPAnswer"},
                {RaptorActionType.CANDIDATE, "onJSEPCandidate"}, {RaptorActionType.QUERY, "onJSEPQuery"},
                {RaptorActionType.SUBSCRIBE, "onJSEPSubscribe"}, {RaptorActionType.UNSUBSCRIBE, "onJSEPUnsubscribe"}};
        for (Object[] kind : jsep) {
            client.sendJSEPMessage("j6-client", toServer, (RaptorActionType) kind[0], sdp);
            serverCalls.expect((String) kind[1], "j6-client", sdp);
        }
        // the key SESSION/SUBSCRIBER/STREAM/SUBSCRIBER/PROPERTY is split back into its ids
        client.sendSubscriberModifiedMessage("j6-s1", "j6-client", "st1", "quality", 3);
        serverCalls.expect("onSubscriberModified", "j6-s1", "st1", "j6-client", "quality", 3);
        client.sendClientDisconnectMessage("j6-client");
        serverCalls.expect("onClientDisconnect", "j6-client", "j6-state");
    }

    @Test
    public void everyServerSendReachesTheClient() throws Exception {
        server.sendConnectResponse("j6-s1", "j6-client", true, 200);
        clientCalls.expect("onSessionConnectResponse", "j6-client", "j6-s1", true, 200);
        Map<String, Object> info = map("connectionId", "j6-peer", "data", "x");
        server.sendConnectionCreateMessage("j6-s1", "j6-peer", info);
        clientCalls.expect("onConnectionCreated", "j6-s1", info);
        server.sendConnectionDestroyMessage("j6-s1", "j6-peer", info, "networkDisconnected");
        clientCalls.expect("onConnectionDestroyed", "j6-s1", info, "networkDisconnected");
        server.sendConnectionCountMessage("j6-s1", 4);
        clientCalls.expect("onConnectionCountUpdated", "j6-s1", 4);
        Map<String, Object> stream = map("streamId", "st1", "name", "cam");
        server.sendStateUpdateMessage("j6-client", "j6-s1", false, map("st1", stream), map("j6-peer", info), null);
        Object[] state = clientCalls.await("onStateResponse");
        assertEquals(map("connectionsCount", 1), ((Map<?, ?>) state[3]).get("CONNECTIONSCOUNT"));
        assertEquals(map("st1", stream), ((Map<?, ?>) state[3]).get("STREAMS"));

        server.sendStreamCreateMessage("j6-peer", "j6-s1", stream);
        clientCalls.expect("onStreamCreated", "j6-s1", stream);
        server.sendStreamRegisteredMessage("j6-client", "j6-s1", stream);
        clientCalls.expect("onStreamRegistered", "j6-client", stream);
        server.sendStreamModifiedMessage("j6-s1", "j6-peer", "j6-s1/st1/hasVideo", false);
        clientCalls.expect("onStreamModified", "j6-s1", "st1", "j6-s1/st1/hasVideo", false);
        server.sendStreamDestroyMessage("j6-peer", "j6-s1", stream, "forceUnpublished");
        clientCalls.expect("onStreamDestroyed", "j6-s1", stream, "forceUnpublished");
        server.sendForceDisconnectMessage("j6-client", map("connectionId", "j6-client"));
        clientCalls.expect("onForceDisconnect", "j6-client");
        server.sendForceUnpublishMessage("j6-s1", map("connectionId", "j6-peer", "streamId", "st1"));
        clientCalls.expect("onForceUnpublish", "j6-peer", "st1");
        server.sendSubscriberQualityChangedMessage("j6-s1", "j6-client", "sub1", "st1", 2);
        clientCalls.expect("onSubscriberQualityChanged", "j6-s1", "st1", "j6-client", "sub1", 2);
        server.sendPublisherQualityChangedMessage("j6-s1", "j6-client", "st1", 5);
        clientCalls.expect("onPublisherQualityChanged", "j6-s1", "st1", "j6-client", 5);

        String[] toClient = {"j6-client"};
        server.sendJSEPSubscribeMessage("j6-peer", "st1", toClient);
        assertEquals("st1", ((Map<?, ?>) clientCalls.await("onJSEPSubscribe")[3]).get("streamId"));
        server.sendJSEPSubscribeMessage("st1", toClient);
        assertEquals("j6-state", clientCalls.await("onJSEPSubscribe")[1]);
        server.sendJSEPUnsubscribeMessage("j6-peer", "st1", toClient);
        assertEquals("j6-peer", clientCalls.await("onJSEPUnsubscribe")[1]);
        server.sendJSEPAnswerMessage("j6-peer", "v=answer", "st1", "j6-client");
        assertEquals("v=answer", ((Map<?, ?>) ((Map<?, ?>) clientCalls.await("onJSEPAnswer")[3]).get("sdp")).get("sdp"));
        server.sendJSEPAnswerMessage("v=answer2", "st1", "j6-client");
        assertEquals("j6-state", clientCalls.await("onJSEPAnswer")[1]);
        server.sendJSEPAnswerMessage("st1", map("fromAddress", "j6-state", "sdp", "v=3"), "j6-client");
        assertEquals("v=3", ((Map<?, ?>) clientCalls.await("onJSEPAnswer")[3]).get("sdp"));
        server.sendJSEPOfferMessage("st1", "v=offer", "j6-client");
        assertEquals("offer", ((Map<?, ?>) ((Map<?, ?>) clientCalls.await("onJSEPOffer")[3]).get("sdp")).get("type"));
        server.sendJSEPOfferMessage("j6-peer", "st1", map("fromAddress", "j6-peer"), "j6-client");
        assertEquals("j6-peer", clientCalls.await("onJSEPOffer")[1]);
        server.sendJSEPCandidateMessage(map("candidate", "c1"), "st1", "j6-client");
        assertEquals(map("candidate", "c1"), ((Map<?, ?>) clientCalls.await("onJSEPCandidate")[3]).get("candidate"));
        server.sendJSEPCandidateMessage("j6-peer", "st1", map("fromAddress", "j6-peer", "candidate", "c2"), "j6-client");
        assertEquals("j6-peer", clientCalls.await("onJSEPCandidate")[1]);
        // a query answer has no client callback; it still reaches the client's connection
        server.sendJSEPQueryMessage("j6-client", map("st1", "v=0"));
        Object[] raw;
        do {
            raw = clientRaw.next("onMessageReceived");
        } while (raw != null && !new String((byte[]) raw[2]).contains("\"st1\":\"v=0\""));
        assertNotNull(raw);
    }
}
