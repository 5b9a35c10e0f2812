/*
 * Wraps one BaseRumorClient for a fixed, non-empty server list and a RumorEventHandler built from
 * the client id, a disconnect id and the addresses to subscribe. connect hands that handler and
 * the servers to the client and opens the connection. The subscribe methods check isConnected and
 * otherwise only log. subscribeToAddress and unsubscribeFromAddress keep a local list, so each
 * address is subscribed once and only listed addresses are unsubscribed; subscribeToAddresses
 * bypasses that list.
 */
package com.galtavik.rumor.client.connection;

import com.galtavik.rumor.message.Message;
import com.galtavik.rumor.message.MessageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Manages a connection to a rumor server
 */
public class RumorConnectionManager {

    private final static Logger log = Logger.getLogger(RumorConnectionManager.class);

    private BaseRumorClient rumorClient;
    private List<String> messagingServers;
    /**
     * Only subscribeToAddress adds entries and only unsubscribeFromAddress removes them.
     */
    private ArrayList<String>subscribedAddresses = new ArrayList<String>();
    private RumorEventHandler connectionHandler;

    public RumorConnectionManager(String rumorClientUniqueId,
                                  String notifyDisconnectId,
                                  List<String> messagingServers,
                                  List<String> addressesToSubscribe) {

        // Rejected early because BaseRumorClient reads servers by index and would fail on an empty
        // list.
        if (messagingServers == null || messagingServers.size() == 0) {
            throw new IllegalArgumentException("The list of messaging servers cannot be null or empty");
        }

        this.messagingServers = messagingServers;
        this.rumorClient = new BaseRumorClient();

        // The client's own id is appended to the caller's list, which must then be mutable; ["a"]
        // with id "c" becomes ["a", "c"]. A null list stays null.
        if (null != addressesToSubscribe
                && !addressesToSubscribe.contains(rumorClientUniqueId)) {
            addressesToSubscribe.add(rumorClientUniqueId);
        }

        this.connectionHandler = new RumorEventHandler(rumorClientUniqueId, notifyDisconnectId, addressesToSubscribe);

    }

    public RumorEventHandler getHandler() {
        return this.connectionHandler;
    }

    public void connect() throws IOException {
        log.debug("Connecting to the following rumor servers: " +
                Arrays.toString(messagingServers.toArray()));
        // initRumor builds a new connector each time, so every call to connect starts from a fresh
        // one.
        rumorClient.initRumor(connectionHandler, messagingServers);
        rumorClient.connect();
    }

    public boolean isConnected() {
        return rumorClient.isConnected();
    }

    public void disconnect() {
        log.info("Calling disconnect 1");
        rumorClient.disconnect();
    }

    public void sendMessage(Message msg) {
        rumorClient.sendMessage(msg);
    }

    /**
     * Sends a SUBSCRIBE message with an empty body. Duplicates, and calls made while disconnected,
     * send nothing.
     */
    public void subscribeToAddress(String address) {
        if (rumorClient.isConnected()) {
            if (!subscribedAddresses.contains(address)) {
                log.debug("Subscribing to address [" + address + "]");
                subscribedAddresses.add(address);
                rumorClient.sendMessage(
                        new Message(
                                new String[] {address},
                                "",
                                MessageType.SUBSCRIBE,
                                new ConcurrentHashMap<String, String>()));
            }
        } else {
            log.warn("Can't subscribe. Not connected!");
        }
    }

    /**
     * Sends no duplicate check and records nothing, so unsubscribeFromAddress skips these
     * addresses later.
     */
    public void subscribeToAddresses(String[] address) {
        if (rumorClient.isConnected()) {
            log.debug("Subscribing to address [" + Arrays.toString(address) + "]");
            rumorClient.sendMessage(
                    new Message(
                            address,
                            "",
                            MessageType.SUBSCRIBE,
                            new ConcurrentHashMap<String, String>()));
        } else {
            log.warn("Can't subscribe. Not connected!");
        }
    }

    /**
     * Sends an UNSUBSCRIBE message. Addresses not recorded by subscribeToAddress are skipped
     * without a warning.
     */
    public void unsubscribeFromAddress(String address) {
        // An address subscribed only through subscribeToAddresses fails the contains check and
        // sends nothing.
        if (rumorClient.isConnected() && subscribedAddresses.contains(address)) {
            log.info("Unsubscribing from address [" + address + "]");
            subscribedAddresses.remove(address);
            rumorClient.sendMessage(
                    new Message(
                            new String[] {address},
                            "",
                            MessageType.UNSUBSCRIBE,
                            new ConcurrentHashMap<String, String>()));
        }
    }
}
