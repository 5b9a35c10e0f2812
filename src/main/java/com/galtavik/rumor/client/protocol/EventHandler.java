/*
 * Lets an object register listeners and receive events named by a type string, with addresses and
 * payload.
 */
package com.galtavik.rumor.client.protocol;

/**
 * Interface to implement a publisher-subscriber pattern
 *
 */
public interface EventHandler {
    public void addEventListener(EventHandler eventListener);

    public void removeEventListener(EventHandler eventListener);

    public void notifyEvent(String requestType, String[] addressId, Object message);
}
