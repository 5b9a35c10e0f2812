/*
 * Exercises RumorConnectionManager against the router that TestRouter.start brings up once for the
 * class. One manager publishes Messages while another manager's handler events are captured by a
 * TestRouter.Events listener. Before sending, each test calls TestRouter.awaitSubscription so the
 * router already holds the receiver's address. The tests cover delivery, protobuf routing by
 * content type, adding and dropping a subscription, and disconnect notices. They also cover
 * failover along the server list after a failed connect or a reset socket, and a null subscription
 * list.
 */
package com.galtavik.rumor.client.connection;

import static org.junit.Assert.*;

import com.galtavik.rumor.TestRouter;
import com.galtavik.rumor.message.Message;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class RumorConnectionManagerTest {

    @BeforeClass
    public static void router() throws Exception {
        TestRouter.start();
    }

    /**
     * Gives the manager a notify address of its id plus "-notify". The subscriptions are copied
     * into a growable ArrayList, which the fixed-size Arrays.asList view alone would not give.
     */
    private static RumorConnectionManager manager(String id, List<String> servers, String... subscriptions) {
        return new RumorConnectionManager(id, id + "-notify", servers,
                new ArrayList<String>(Arrays.asList(subscriptions)));
    }

    @Test
    public void messagesReachSubscribersUntilTheyUnsubscribe() throws Exception {
        RumorConnectionManager a = manager("manager-a", Arrays.asList("127.0.0.1"));
        // b also subscribes to a's notify address, and the disconnect check at the end reads that
        // address back from the event.
        RumorConnectionManager b = manager("manager-b", Arrays.asList("127.0.0.1"), "manager-topic", "manager-a-notify");
        TestRouter.Events events = new TestRouter.Events();
        // The listener is attached before connect so that no event raised while connecting is
        // missed.
        b.getHandler().addEventListener(events);
        b.connect();
        TestRouter.awaitSubscription("manager-b", "manager-topic", true);
        TestRouter.awaitSubscription("manager-b", "manager-a-notify", true);
        a.connect();
        // sent right after connect returns
        a.sendMessage(new Message(new String[]{"manager-topic"}, "hello", (short) 2));
        // events.next returns the argument array of the next event with that name. Here index 1
        // holds the target addresses and index 2 the raw payload bytes.
        Object[] received = events.next("onMessageReceived");
        assertEquals("hello", new String((byte[]) received[2]));
        assertArrayEquals(new String[]{"manager-topic"}, (String[]) received[1]);

        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        // With a Content-Type of application/x-protobuf, the same kind of Message arrives as
        // onProtoBufMessageReceived instead of onMessageReceived.
        params.put("Content-Type", "application/x-protobuf");
        a.sendMessage(new Message(new String[]{"manager-topic"}, new byte[]{8, 1}, (short) 2, params));
        assertArrayEquals(new byte[]{8, 1}, (byte[]) events.next("onProtoBufMessageReceived")[2]);

        b.subscribeToAddress("manager-other");
        TestRouter.awaitSubscription("manager-b", "manager-other", true);
        a.sendMessage(new Message(new String[]{"manager-other"}, "first", (short) 2));
        assertEquals("first", new String((byte[]) events.next("onMessageReceived")[2]));
        b.unsubscribeFromAddress("manager-other");
        TestRouter.awaitSubscription("manager-b", "manager-other", false);
        // "lost" goes to an address b no longer holds. "marker" follows on a subscribed address,
        // so if the next onMessageReceived is the marker, nothing was delivered for manager-other
        // in between.
        a.sendMessage(new Message(new String[]{"manager-other"}, "lost", (short) 2));
        a.sendMessage(new Message(new String[]{"manager-topic"}, "marker", (short) 2));
        assertEquals("marker", new String((byte[]) events.next("onMessageReceived")[2]));

        a.disconnect();
        // a's disconnect reaches b as onClientDisconnect, with a's id in the address slot and a's
        // notify address as the payload.
        Object[] gone = events.next("onClientDisconnect");
        assertArrayEquals(new String[]{"manager-a"}, (String[]) gone[1]);
        assertEquals("manager-a-notify", gone[2]);
        b.disconnect();
    }

    @Test
    public void connectFailsOverToTheNextServer() throws Exception {
        RumorConnectionManager c = manager("manager-c", Arrays.asList("127.0.0.2", "127.0.0.1"), "manager-c-topic");
        c.connect();
        assertTrue(c.isConnected());
        TestRouter.awaitSubscription("manager-c", "manager-c-topic", true);
        RumorConnectionManager d = manager("manager-d", Arrays.asList("127.0.0.1"));
        TestRouter.Events events = new TestRouter.Events();
        // The listener is added after the subscription is confirmed, since only the later failover
        // delivery is checked.
        c.getHandler().addEventListener(events);
        d.connect();
        d.sendMessage(new Message(new String[]{"manager-c-topic"}, "via failover", (short) 2));
        assertEquals("via failover", new String((byte[]) events.next("onMessageReceived")[2]));
        c.disconnect();
        d.disconnect();
    }

    @Test
    public void anIoErrorFailsOverOnceWithoutStallingTheIoThread() throws Exception {
        try (ServerSocket resetting = new ServerSocket()) {
            // A plain socket on the first listed address accepts the manager's first connection.
            // Closing it with SO_LINGER set to 0 sends a reset instead of a normal close.
            resetting.bind(new InetSocketAddress("127.0.0.2", 5560));
            RumorConnectionManager e = manager("manager-e", Arrays.asList("127.0.0.2", "127.0.0.1"));
            TestRouter.Events events = new TestRouter.Events();
            e.getHandler().addEventListener(events);
            e.connect();
            assertEquals("onClientConnected", events.next("onClientConnected")[0]);
            Socket accepted = resetting.accept();
            accepted.setSoLinger(true, 0);
            accepted.close();
            // poll with a two-second limit is used instead of next, so a stalled failover fails
            // the test instead of hanging it. The next queued event must be onClientReconnected.
            assertEquals("onClientReconnected", events.queue.poll(2, TimeUnit.SECONDS)[0]);
            TestRouter.awaitSubscription("manager-e", "manager-e", true);
            e.disconnect();
        }
    }

    @Test
    public void aManagerWithoutSubscriptionsStillConnects() throws Exception {
        // null is passed straight to the constructor, bypassing the helper's ArrayList, so a null
        // subscription list is what gets checked.
        RumorConnectionManager f = new RumorConnectionManager("manager-f", "manager-f-notify", Arrays.asList("127.0.0.1"), null);
        TestRouter.Events events = new TestRouter.Events();
        f.getHandler().addEventListener(events);
        f.connect();
        assertEquals("onClientConnected", events.next("onClientConnected")[0]);
        f.disconnect();
    }
}
