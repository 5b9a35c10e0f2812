/*
 * Pairs one OpentokServerActionDispatcher, subscribed to "server-state", with one
 * OpentokClientActionDispatcher in session "server-s1", set up once for the class against the
 * router. Server callbacks on OpentokServerRequestHandler and client callbacks on
 * OpentokClientMessageHandler are recorded by TestRouter.Calls proxies, and clientRaw records the
 * client connection's raw events. The first test sends every client request kind and checks that
 * the server handler gets it with its arguments unpacked. The second calls every server send
 * method and checks the matching client callback. Both tests share the dispatchers and the
 * recordings.
 */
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

/** Requests reach a caller's OpentokServerRequestHandler, and the server's sends reach a client. */
public class ServerSideTest {
    private static final List<String> ROUTER = Arrays.asList("127.0.0.1");
    private static OpentokServerActionDispatcher server;
    private static OpentokClientActionDispatcher client;
    /**
     * These recorders are static and shared by both tests, so a call recorded in one test is still
     * present in the other.
     */
    private static final TestRouter.Calls serverCalls = new TestRouter.Calls();
    private static final TestRouter.Calls clientCalls = new TestRouter.Calls();
    private static final TestRouter.Events clientRaw = new TestRouter.Events();

    @BeforeClass
    public static void connect() throws Exception {
        TestRouter.start();
        // The server's notify address is server-state/disconnected. The client names server-state
        // as its notify address, which later comes back in onClientDisconnect.
        server = new OpentokServerActionDispatcher("server-state", "server-state/disconnected", ROUTER, new ArrayList<String>(Arrays.asList("server-state")));
        server.getMessageParser().addEventListener(new OpentokServerEventHandler(serverCalls.proxy(OpentokServerRequestHandler.class)));
        server.connect();
        client = new OpentokClientActionDispatcher("server-client", "server-state", ROUTER, new ArrayList<String>(Arrays.asList("server-s1")));
        client.getMessageParser().addEventListener(new OpentokClientEventHandler(clientCalls.proxy(OpentokClientMessageHandler.class)));
        client.getRumorConnection().getHandler().addEventListener(clientRaw);
        client.connect();
        // Both subscriptions must be in place at the router before either test sends anything.
        TestRouter.awaitSubscription("server-state", "server-state", true);
        TestRouter.awaitSubscription("server-client", "server-s1", true);
    }

    @AfterClass
    public static void disconnect() {
        client.getRumorConnection().disconnect();
        server.getRumorConnection().disconnect();
    }

    @Test
    public void everyRequestKindReachesTheRequestHandler() throws Exception {
        client.sendConnectRequest("server-client", map("sessionParameters", map("sessionId", "server-s1", "connectionId", "server-client", "apiKey", "7")));
        // The connect request reaches the server as a SessionParameters at argument index 1, built
        // from the nested sessionParameters map.
        SessionParameters params = (SessionParameters) serverCalls.await("onSessionConnectRequest")[1];
        assertEquals("server-s1", params.sessionId);
        assertEquals("server-client", params.connectionId);

        client.sendStateRequestMessage("server-client", map("sessionId", "server-s1", "connectionsRequired", true));
        // connectionsRequired passes through as the boolean true, after the session and client
        // ids.
        serverCalls.expect("onStateRequest", "server-s1", "server-client", true);
        Map<String, Object> stream = map("streamId", "st1");
        client.sendStreamCreateRequest("server-client", map("key", "server-s1/STREAMS/st1", "value", stream));
        serverCalls.expect("onStreamCreateRequest", "server-client", "server-s1/STREAMS/st1", stream);
        client.sendStreamUpdateRequest("server-client", map("key", "server-s1/st1/hasAudio", "value", false));
        serverCalls.expect("onStreamModifyRequest", "server-client", "server-s1/st1/hasAudio", false);
        client.sendStreamDeleteRequest("server-client", map("key", "server-s1/STREAMS/st1"));
        serverCalls.expect("onStreamDestroyedRequest", "server-client", "server-s1/STREAMS/st1");
        client.sendForceDisconnectRequestMessage("server-client", map("sessionId", "server-s1", "connectionId", "server-other"));
        serverCalls.expect("onForceDisconnectRequest", "server-s1", "server-other");
        client.sendForceUnpublishRequestMessage("server-client", map("sessionId", "server-s1", "streamId", "st1", "connectionId", "server-client"));
        serverCalls.expect("onForceUnpublishRequest", "server-s1", "st1", "server-client");

        Map<String, Object> sdp = map("sdp", "v=0", "fromAddress", "server-client");
        String[] toServer = {"server-state"};
        // Each row pairs an action type with the server callback it must reach. The same sdp map
        // is sent for all six rows and expected back unchanged with the sender id.
        Object[][] jsep = {{RaptorActionType.OFFER, "onJSEPOffer"}, {RaptorActionType.ANSWER, "onJSEPAnswer"},
                {RaptorActionType.CANDIDATE, "onJSEPCandidate"}, {RaptorActionType.QUERY, "onJSEPQuery"},
                {RaptorActionType.SUBSCRIBE, "onJSEPSubscribe"}, {RaptorActionType.UNSUBSCRIBE, "onJSEPUnsubscribe"}};
        for (Object[] kind : jsep) {
            client.sendJSEPMessage("server-client", toServer, (RaptorActionType) kind[0], sdp);
            serverCalls.expect((String) kind[1], "server-client", sdp);
        }
        // the key SESSION/SUBSCRIBER/STREAM/SUBSCRIBER/PROPERTY is split back into its ids
        client.sendSubscriberModifiedMessage("server-s1", "server-client", "st1", "quality", 3);
        serverCalls.expect("onSubscriberModified", "server-s1", "st1", "server-client", "quality", 3);
        client.sendClientDisconnectMessage("server-client");
        // The disconnect carries the client id and the client's notify address server-state, set
        // in its constructor.
        serverCalls.expect("onClientDisconnect", "server-client", "server-state");
    }

    @Test
    public void everyServerSendReachesTheClient() throws Exception {
        // A response addressed by session and connection arrives with the same success flag and
        // code.
        server.sendConnectResponse("server-s1", "server-client", true, 200);
        clientCalls.expect("onSessionConnectResponse", "server-client", "server-s1", true, 200);
        Map<String, Object> info = map("connectionId", "server-peer", "data", "x");
        server.sendConnectionCreateMessage("server-s1", "server-peer", info);
        clientCalls.expect("onConnectionCreated", "server-s1", info);
        server.sendConnectionDestroyMessage("server-s1", "server-peer", info, "networkDisconnected");
        clientCalls.expect("onConnectionDestroyed", "server-s1", info, "networkDisconnected");
        server.sendConnectionCountMessage("server-s1", 4);
        clientCalls.expect("onConnectionCountUpdated", "server-s1", 4);
        Map<String, Object> stream = map("streamId", "st1", "name", "cam");
        // With one entry in the connections map, the client sees CONNECTIONSCOUNT as
        // connectionsCount 1. The streams map arrives unchanged under STREAMS.
        server.sendStateUpdateMessage("server-client", "server-s1", false, map("st1", stream), map("server-peer", info), null);
        Object[] state = clientCalls.await("onStateResponse");
        assertEquals(map("connectionsCount", 1), ((Map<?, ?>) state[3]).get("CONNECTIONSCOUNT"));
        assertEquals(map("st1", stream), ((Map<?, ?>) state[3]).get("STREAMS"));

        server.sendStreamCreateMessage("server-peer", "server-s1", stream);
        clientCalls.expect("onStreamCreated", "server-s1", stream);
        server.sendStreamRegisteredMessage("server-client", "server-s1", stream);
        clientCalls.expect("onStreamRegistered", "server-client", stream);
        server.sendStreamModifiedMessage("server-s1", "server-peer", "server-s1/st1/hasVideo", false);
        // The stream id st1 is taken from the second segment of the key server-s1/st1/hasVideo.
        clientCalls.expect("onStreamModified", "server-s1", "st1", "server-s1/st1/hasVideo", false);
        server.sendStreamDestroyMessage("server-peer", "server-s1", stream, "forceUnpublished");
        clientCalls.expect("onStreamDestroyed", "server-s1", stream, "forceUnpublished");
        // The connectionId from the map becomes the only callback argument.
        server.sendForceDisconnectMessage("server-client", map("connectionId", "server-client"));
        clientCalls.expect("onForceDisconnect", "server-client");
        // Both connectionId and streamId are read from the map and arrive as separate arguments.
        server.sendForceUnpublishMessage("server-s1", map("connectionId", "server-peer", "streamId", "st1"));
        clientCalls.expect("onForceUnpublish", "server-peer", "st1");
        server.sendSubscriberQualityChangedMessage("server-s1", "server-client", "sub1", "st1", 2);
        clientCalls.expect("onSubscriberQualityChanged", "server-s1", "st1", "server-client", "sub1", 2);
        server.sendPublisherQualityChangedMessage("server-s1", "server-client", "st1", 5);
        clientCalls.expect("onPublisherQualityChanged", "server-s1", "st1", "server-client", 5);

        String[] toClient = {"server-client"};
        // With a sender id, the message's fromAddress is that id. The two-argument overload below
        // sends with the server's own address, server-state, at index 1.
        server.sendJSEPSubscribeMessage("server-peer", "st1", toClient);
        assertEquals("st1", ((Map<?, ?>) clientCalls.await("onJSEPSubscribe")[3]).get("streamId"));
        server.sendJSEPSubscribeMessage("st1", toClient);
        assertEquals("server-state", clientCalls.await("onJSEPSubscribe")[1]);
        server.sendJSEPUnsubscribeMessage("server-peer", "st1", toClient);
        assertEquals("server-peer", clientCalls.await("onJSEPUnsubscribe")[1]);
        server.sendJSEPAnswerMessage("server-peer", "v=answer", "st1", "server-client");
        // The answer string is wrapped in a map under sdp, which is itself under sdp, hence the
        // two nested gets.
        assertEquals("v=answer", ((Map<?, ?>) ((Map<?, ?>) clientCalls.await("onJSEPAnswer")[3]).get("sdp")).get("sdp"));
        server.sendJSEPAnswerMessage("v=answer2", "st1", "server-client");
        assertEquals("server-state", clientCalls.await("onJSEPAnswer")[1]);
        // The map overload passes the sdp map through as given, without wrapping.
        server.sendJSEPAnswerMessage("st1", map("fromAddress", "server-state", "sdp", "v=3"), "server-client");
        assertEquals("v=3", ((Map<?, ?>) clientCalls.await("onJSEPAnswer")[3]).get("sdp"));
        server.sendJSEPOfferMessage("st1", "v=offer", "server-client");
        // A plain offer string is wrapped the same way, with its type set to offer.
        assertEquals("offer", ((Map<?, ?>) ((Map<?, ?>) clientCalls.await("onJSEPOffer")[3]).get("sdp")).get("type"));
        server.sendJSEPOfferMessage("server-peer", "st1", map("fromAddress", "server-peer"), "server-client");
        assertEquals("server-peer", clientCalls.await("onJSEPOffer")[1]);
        // The candidate map is placed under the candidate key of the payload.
        server.sendJSEPCandidateMessage(map("candidate", "c1"), "st1", "server-client");
        assertEquals(map("candidate", "c1"), ((Map<?, ?>) clientCalls.await("onJSEPCandidate")[3]).get("candidate"));
        server.sendJSEPCandidateMessage("server-peer", "st1", map("fromAddress", "server-peer", "candidate", "c2"), "server-client");
        assertEquals("server-peer", clientCalls.await("onJSEPCandidate")[1]);
        // a query answer has no client callback; it still reaches the client's connection
        server.sendJSEPQueryMessage("server-client", map("st1", "v=0"));
        Object[] raw;
        // Earlier sends may still be queued ahead of the query answer, so raw events are skipped
        // until one contains the st1 entry. The loop also stops if next returns null, which
        // assertNotNull then fails.
        do {
            raw = clientRaw.next("onMessageReceived");
        } while (raw != null && !new String((byte[]) raw[2]).contains("\"st1\":\"v=0\""));
        assertNotNull(raw);
    }
}
