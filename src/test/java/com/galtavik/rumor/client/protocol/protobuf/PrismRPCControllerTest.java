/*
 * Tests PrismRPCController end to end, over a router started by TestRouter and a PrismServerStub
 * at rpc-prism. One client connection, parser and controller are wired once for the whole class.
 * Every handler callback is pushed onto the shared events queue as an Object array whose first
 * element names the callback. The tests send requests through the controller and poll that queue
 * with a timeout. Because the queue and the connection are shared, an event one test leaves behind
 * would be read by the next test.
 */
package com.galtavik.rumor.client.protocol.protobuf;

import static org.junit.Assert.*;

import com.galtavik.rumor.TestRouter;
import com.galtavik.rumor.client.connection.RumorConnectionManager;
import com.galtavik.rumor.client.protocol.EventParser;
import com.galtavik.rumor.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PrismServerStub;

public class PrismRPCControllerTest {
    private static PrismServerStub server;
    private static RumorConnectionManager manager;
    private static PrismRPCController controller;
    /**
     * Static so the anonymous handler built in wire can reach it. poll with a timeout returns null
     * instead of blocking forever when no callback comes, and the timeout test relies on that.
     */
    private static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    @BeforeClass
    public static void wire() throws Exception {
        // The router and the server subscription come first, and the client connects only at the
        // end of wire.
        TestRouter.start();
        server = new PrismServerStub("rpc-prism", "127.0.0.1");
        TestRouter.awaitSubscription("rpc-prism", "rpc-prism", true);
        // as a caller joins them: manager -> EventParser -> controller -> handler
        manager = new RumorConnectionManager("rpc-client", "rpc-client/disconnected",
                Arrays.asList("127.0.0.1"), new ArrayList<String>());
        EventParser parser = new EventParser();
        manager.getHandler().addEventListener(parser);
        controller = new PrismRPCController(manager);
        parser.addEventListener(controller);
        // Each callback records its name and arguments. The context is the map that was passed to
        // sendRequest, and the tests check it by identity.
        controller.setMessageHandler(new PrismMessageHandler() {
            public void onActiveEvent(PrismControl.ActiveEvent m) {
                events.add(new Object[]{"active", m});
            }

            public void onPrismEvent(PrismControl.PrismMessage m, Map<String, Object> context) {
                events.add(new Object[]{"prism", m, context});
            }

            public void onFailureEvent(Map<String, Object> context) {
                events.add(new Object[]{"failure", context});
            }
        });
        // Connecting last means every listener is already in place before the first event can
        // arrive.
        manager.connect();
    }

    @AfterClass
    public static void stop() {
        manager.disconnect();
        server.stop();
    }

    /**
     * Builds a fresh map on each call, so context("after") gives {after="request after"}. Tests
     * can tell requests apart by key and can compare the map itself with assertSame.
     */
    private static HashMap<String, Object> context(String key) {
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put(key, "request " + key);
        return context;
    }

    /**
     * Payload for a request: a Status message whose code marks the request, 1 to 4 across these
     * tests.
     */
    private static PrismControl.Status status(int code) {
        return PrismControl.Status.newBuilder().setCode(code).build();
    }

    @Test
    public void responseReachesTheHandlerWithItsContext() throws Exception {
        HashMap<String, Object> context = context("caller");
        // The second argument names this client, rpc-client. The test expects one prism event
        // whose status extension carries PrismServerStub.OK and whose context is the same object
        // that was passed in.
        controller.sendRequest("rpc-prism", "rpc-client", PrismControl.status, status(1), context);
        // poll gives null after 5 seconds, so a lost reply fails at event[0] rather than hanging
        // the run.
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("prism", event[0]);
        assertEquals(PrismServerStub.OK, ((PrismControl.PrismMessage) event[1]).getExtension(PrismControl.status).getCode());
        assertSame(context, event[2]);
    }

    @Test
    public void aListenerThatRemovesItselfLetsTheOthersHearTheEvent() {
        EventParser parser = new EventParser();
        TestRouter.Events others = new TestRouter.Events();
        // This listener removes itself from inside notifyEvent. The listener added after it must
        // still get the event, so the parser must neither skip it nor throw while its list changes
        // under the loop.
        parser.addEventListener(new TestRouter.Events() {
            public void notifyEvent(String type, String[] addressId, Object message) {
                parser.removeEventListener(this);
            }
        });
        parser.addEventListener(others);
        parser.notifyEvent("onClientConnected", new String[0], "");
        // poll is called here without a wait, so the test expects delivery to finish before
        // notifyEvent returns.
        assertEquals("onClientConnected", others.queue.poll()[0]);
    }

    @Test
    public void malformedBytesAreDropped() throws Exception {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("Content-Type", "application/x-protobuf");
        // A second connection sends a two-byte body to rpc-client under a protobuf content type,
        // then disconnects. The only thing expected is that the client keeps working afterwards.
        RumorConnectionManager other = new RumorConnectionManager("rpc-other", "rpc-other/disconnected",
                Arrays.asList("127.0.0.1"), new ArrayList<String>());
        other.connect();
        other.sendMessage(new Message(new String[]{"rpc-client"}, new byte[]{(byte) 0xff, 0x01}, (short) 2, params));
        other.disconnect();
        controller.sendRequest("rpc-prism", "rpc-client", PrismControl.status, status(2), context("after"));
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        // If the odd bytes had produced a prism or failure event of their own, either event[0] or
        // the "after" key would not match here.
        assertEquals("prism", event[0]);
        assertEquals("request after", ((Map<?, ?>) event[2]).get("after"));
    }

    @Test
    public void unansweredRequestsTimeOut() throws Exception {
        HashMap<String, Object> withController = context("controller");
        // Both requests go to rpc-nobody, which nothing in this test subscribes to, and their
        // contexts differ only in their key. Waiting 40 seconds means the controller's timeout has
        // to be shorter than that. Only the map keyed "controller" is expected back, by identity.
        controller.sendRequest("rpc-nobody", "rpc-client", PrismControl.status, status(3), withController);
        controller.sendRequest("rpc-nobody", "rpc-client", PrismControl.status, status(4), context("caller"));
        Object[] event = events.poll(40, TimeUnit.SECONDS);
        assertEquals("failure", event[0]);
        assertSame(withController, event[1]);
        assertNull("a context without controller gets no callback", events.poll(2, TimeUnit.SECONDS));
    }
}
