package com.galtavik.rumor;

import com.galtavik.rumor.client.protocol.EventHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.RumorRouterStub;

/** The router stand-in on 127.0.0.1, started once for all tests, and a listener that queues events. */
public class TestRouter {
    private static RumorRouterStub router;

    public static synchronized void start() throws Exception {
        if (router == null) {
            router = new RumorRouterStub("127.0.0.1");
        }
    }

    public static class Events implements EventHandler {
        public final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

        public void notifyEvent(String type, String[] addressId, Object message) {
            queue.add(new Object[]{type, addressId, message});
        }

        public void addEventListener(EventHandler eventListener) {
        }

        public void removeEventListener(EventHandler eventListener) {
        }

        /** The next event of this type, skipping others; null after five seconds. */
        public Object[] next(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            Object[] event;
            while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (type.equals(event[0])) {
                    return event;
                }
            }
            return null;
        }
    }
}
