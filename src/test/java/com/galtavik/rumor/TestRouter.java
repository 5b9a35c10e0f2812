package com.galtavik.rumor;

import com.galtavik.rumor.client.protocol.EventHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.RumorRouterStub;

/**
 * The router stand-in on 127.0.0.1, started once for all tests, and a wait for its subscriptions;
 * a listener that queues events; and Calls, which records the calls made on a listener interface.
 */
public class TestRouter {
    private static RumorRouterStub router;

    public static synchronized void start() throws Exception {
        if (router == null) {
            router = new RumorRouterStub("127.0.0.1");
        }
    }

    /**
     * The router acknowledges nothing and handles each connection on its own thread: waits up to
     * five seconds until it has (or no longer has) the connection of uniqueId subscribed to address.
     */
    public static void awaitSubscription(String uniqueId, String address, boolean subscribed) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms and serves both directions by comparing membership with the wanted
        // state.
        while (router.subscribersOf(address).contains(uniqueId) != subscribed) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(uniqueId + (subscribed ? " never subscribed to " : " never unsubscribed from ") + address);
            }
            Thread.sleep(10);
        }
    }

    /** A map of the given keys and values, in turn. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Arguments go in key, value pairs: map("a", 1, "b", 2) gives {a=1, b=2}. Keys must be
        // Strings and the count must be even, or a ClassCastException or
        // ArrayIndexOutOfBoundsException follows.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static class Events implements EventHandler {
        public final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

        public void notifyEvent(String type, String[] addressId, Object message) {
            // Each event is stored as [type, addressId, message].
            queue.add(new Object[]{type, addressId, message});
        }

        /**
         * This handler only records, so there is nothing to forward to.
         */
        public void addEventListener(EventHandler eventListener) {
        }

        public void removeEventListener(EventHandler eventListener) {
        }

        /** The next event of this type, skipping others; null after five seconds. */
        public Object[] next(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            Object[] event;
            // The timeout shrinks as time passes; once it is not positive, poll returns at once
            // and the loop ends with null. Events of other types are taken off the queue and lost.
            while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (type.equals(event[0])) {
                    return event;
                }
            }
            return null;
        }
    }

    public static class Calls {
        public final List<Object[]> all = new ArrayList<Object[]>();
        private final List<Object[]> pending = new ArrayList<Object[]>();

        @SuppressWarnings("unchecked")
        public <T> T proxy(Class<T> type) {
            // The handler lambda's this is the Calls instance, which is the monitor that await
            // waits on.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // Object methods are answered directly and never recorded: identity for
                    // equals, 0 for hashCode, "proxy" for toString.
                    return method.getName().equals("equals") ? p == args[0] : method.getName().equals("hashCode") ? 0 : "proxy";
                }
                // A call is stored as [methodName, arg1, ...]; a method with no arguments gets
                // args null and a one-element array.
                Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                call[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, call, 1, args.length);
                }
                synchronized (this) {
                    all.add(call);
                    // all keeps every call for later inspection, while pending loses each call
                    // once await takes it.
                    pending.add(call);
                    notifyAll();
                }
                // Every recorded method returns null, so the proxied interface's methods must
                // return void or an object type; a primitive return would fail on unboxing.
                return null;
            });
        }

        /** Takes the first call of this method not taken yet, waiting up to five seconds; null if none. */
        public synchronized Object[] await(String method) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (true) {
                for (Object[] call : pending) {
                    if (call[0].equals(method)) {
                        // Removing inside the for-each loop works only because the method returns
                        // right after.
                        pending.remove(call);
                        return call;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                // wait releases the lock so the proxy can record. An early or unrelated wake-up
                // just scans again with the time that is left.
                wait(left);
            }
        }

        /** Like await, and checks the arguments. */
        public void expect(String method, Object... args) throws InterruptedException {
            Object[] call = await(method);
            if (call == null) {
                throw new AssertionError("no call of " + method);
            }
            Object[] actual = Arrays.copyOfRange(call, 1, call.length);
            // deepEquals compares array arguments by content, so an expected array need not be the
            // same instance.
            if (!Arrays.deepEquals(args, actual)) {
                throw new AssertionError(method + ": expected " + Arrays.deepToString(args) + " but was " + Arrays.deepToString(actual));
            }
        }
    }
}
