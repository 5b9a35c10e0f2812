/*
 * Connects a RumorClient's connection and message callbacks to a list of EventHandler listeners.
 * On connect or reconnect, register sends a CONNECT message carrying this client's ids, then an
 * optional SUBSCRIBE for the configured addresses, and only then tells listeners. Each incoming
 * message is routed by type and Content-Type: a DISCONNECT becomes an onClientDisconnect event, a
 * protobuf payload goes to the protobuf path, and any other payload goes to the plain path. Every
 * route that reaches listeners ends in notifyEvent, which walks the shared listener list under
 * this object's lock. The same lock guards adding and removing listeners.
 */
package com.galtavik.rumor.client.connection;

import com.galtavik.rumor.client.protocol.EventHandler;
import com.galtavik.rumor.message.Message;
import com.galtavik.rumor.message.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class RumorEventHandler implements RumorClientHandler, EventHandler {

    private static final Logger log = Logger.getLogger(RumorEventHandler.class);
    /**
     * Every incoming plain payload is compared with this exact text, either directly or after
     * decoding a byte array. A match is only logged and is not forwarded.
     */
    private static final String REG_ERROR = "Sorry, Reregistration/No Registration not allowed by the protocol. Disconnecting client!";
    /**
     * The three ids below are set once by the constructor and read by register and
     * rumorClientDisconnected.
     */
    private String rumorClientUniqueId;
    private String notifyDisconnectId;
    private List<String> addressesToSubscribe;
    /**
     * Access goes only through the synchronized add, remove and notify methods, so this instance's
     * monitor guards the list.
     */
    private ArrayList<EventHandler> eventHandlers = new ArrayList<EventHandler>();


    public RumorEventHandler(String rumorClientUniqueId, String notifyDisconnectId, List<String> addressesToSubscribe) {
        this.rumorClientUniqueId = rumorClientUniqueId;
        this.notifyDisconnectId = notifyDisconnectId;
        this.addressesToSubscribe = addressesToSubscribe;
    }

    public synchronized void addEventListener(EventHandler eventListener) {
        eventHandlers.add(eventListener);
    }

    public synchronized void removeEventListener(EventHandler eventListener) {
        eventHandlers.remove(eventListener);
    }

    /**
     * Listeners are called in the order they were added, while the lock is held, so another
     * thread's add or remove waits until every listener has returned. A listener that throws stops
     * delivery to the listeners after it, because nothing here catches the exception.
     */
    public synchronized void notifyEvent(String eventType, String[] addressId, Object message) {
        for (EventHandler listener : eventHandlers) {
            listener.notifyEvent(eventType, addressId, message);
        }
    }

    public void onMessageReceived(String[] addressId, Object messagePayload) {

        if (log.isDebugEnabled()) {
            // Takes the text after the last dot of Class.toString. For example "class
            // java.lang.String" gives "String". For a byte array, "class [B" has no dot, so
            // lastIndexOf gives -1, the start index becomes 0, and the whole string is kept.
            String classType = messagePayload.getClass().toString().substring(messagePayload.getClass().toString().lastIndexOf(".") + 1);
            log.debug("rumorClientMessageReceived received a '" + classType + "' snd");
        }

        // A payload whose text equals REG_ERROR is only logged and never reaches listeners; every
        // other payload is forwarded.
        if (REG_ERROR.equals(messagePayload instanceof byte[] ? new String((byte[]) messagePayload) : messagePayload)) {
            log.error("onMessageReceived: Error registering the connection! Either the earlier connection did not disconnect " +
                    "correctly or this connection did not establish correctly.");
        } else
            notifyEvent("onMessageReceived", addressId, messagePayload);
    }

    public void onMessageSent(String[] addressId, Object messagePayload) {
        if (log.isDebugEnabled()) {
            String classType = messagePayload.getClass().toString().substring(messagePayload.getClass().toString().lastIndexOf(".") + 1);
            log.debug("rumorClientMessageReceived received a '" + classType + "' snd");
        }

        notifyEvent("onMessageSent", addressId, messagePayload);
    }

    public void onProtobufMessageReceived(String[] addressId, Object messagePayload) {

        if (log.isDebugEnabled()) {
            String classType = messagePayload.getClass().toString().substring(messagePayload.getClass().toString().lastIndexOf(".") + 1);
            log.debug("onProtobufMessageReceived received a '" + classType + "' rcv");
        }

        // The event name spells "ProtoBuf" with a capital B, unlike the method name. Listeners
        // must compare against this exact string.
        notifyEvent("onProtoBufMessageReceived", addressId, messagePayload);
    }


    public void onProtobufMessageSent(String[] addressId, Object messagePayload) {

        if (log.isDebugEnabled()) {
            String classType = messagePayload.getClass().toString().substring(messagePayload.getClass().toString().lastIndexOf(".") + 1);
            log.debug("onProtobufMessageSent received a '" + classType + "' snd");
        }

        notifyEvent("onProtoBufMessageSent", addressId, messagePayload);
    }


    /**
     * The argument order is swapped for listeners: the disconnected ids go in the address slot and
     * the notify address goes in the message slot.
     */
    public void onClientDisconnect(String notifyAddress, String[] addresses) {
        notifyEvent("onClientDisconnect", addresses, notifyAddress);
    }

    /**
     * Sends the registration message with uniqueId and notifyDisconnectAddress, then the
     * subscription message. A null addressesToSubscribe sends no subscription message; an empty
     * list sends one with no addresses.
     */
    private void register(RumorClient rumorClient) {
        // ConcurrentHashMap rejects null values, so a null unique id or notify id throws
        // NullPointerException here, before anything is sent.
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("uniqueId", this.rumorClientUniqueId);
        params.put("notifyDisconnectAddress", this.notifyDisconnectId);
        // The CONNECT message goes out with an empty address array. The ids travel only in the
        // params map.
        rumorClient.sendMessage(new Message(new String[0], "", MessageType.CONNECT, params));
        if (addressesToSubscribe != null)
            rumorClient.sendMessage(new Message(addressesToSubscribe.toArray(new String[addressesToSubscribe.size()]),
                    "", MessageType.SUBSCRIBE, new ConcurrentHashMap<String, String>(), (short) 1));
    }

    @Override
    public void rumorClientConnected(RumorClient rumorClient) {
        log.debug("Connected to rumor mesh, registered as [" + this.rumorClientUniqueId + "]");
        // Listeners hear of the connection only after both sends.
        register(rumorClient);
        notifyEvent("onClientConnected", new String[0], "");
    }

    @Override
    public void rumorClientReconnected(RumorClient rumorClient) {
        // The same two sends as on first connect; only the event name passed to listeners differs.
        log.debug("Reconnected to rumor mesh, registered as [" + this.rumorClientUniqueId + "]");
        register(rumorClient);
        notifyEvent("onClientReconnected", new String[0], "");

    }

    @Override
    public void rumorClientConnectionFailed(RumorClient client) {
        // A failed connection is only logged. Listeners receive no event for it.
        log.warn("rumorClientConnectionFailed: Failed to connect to rumor mesh!");
    }

    @Override
    public void rumorClientDisconnected(RumorClient client) {
        // A local disconnect reports this client's own unique id as the disconnected id, with the
        // configured notify id as the notify address.
        onClientDisconnect(notifyDisconnectId, new String[]{rumorClientUniqueId});
    }

    @Override
    public void rumorClientMessageReceived(RumorClient client, Message message) {
        if (message == null) {
            // A null message is dropped after logging, and no listener hears of it.
            log.error("rumorClientMessageReceived: Received an unreadable snd from Rumor");
            return;
        }

        // A DISCONNECT message is a disconnect notice. The first address id is the notify address,
        // and the data bytes, decoded with the platform default charset, are the disconnected id.
        if (message.getMessageType() == MessageType.DISCONNECT) {
            onClientDisconnect(message.getAddressId()[0], new String[]{new String(message.getData())});
        } else {
            // The protobuf path is chosen only when the params hold Content-Type exactly equal to
            // "application/x-protobuf", compared case-sensitively. Missing params, a missing
            // header or any other value, such as "application/json", takes the plain path.
            if ((message.getParams() != null) && message.getParams().containsKey("Content-Type") && ("application/x-protobuf").equals(message.getParams().get("Content-Type"))) {

            	// On both paths, a message with null data is logged at debug level and produces no
            	// event.
            	if(message.getData() != null) {
                	onProtobufMessageReceived(message.getAddressId(), message.getData());
            	} else {
                	log.debug("Empty rumor message!");
            	}
            } else {
            	if(message.getData() != null) {
                	onMessageReceived(message.getAddressId(), message.getData());
                } else {
                	log.debug("Empty rumor message!");
                }
            }
        }
    }

	@Override
	public void rumorClientMessageSent(RumorClient client, Message message) {
        // Outgoing messages are routed like incoming ones but get no DISCONNECT check.
        if (message == null) {
            log.error("rumorClientMessageSent: Received an unreadable snd from Rumor");
            return;
        }

		if ((message.getParams() != null) && message.getParams().containsKey("Content-Type") && ("application/x-protobuf").equals(message.getParams().get("Content-Type"))) {
			// Unlike the receive path, null data on a sent message is dropped without any log
			// line.
			if (message.getData() != null) {
				onProtobufMessageSent(message.getAddressId(), message.getData());
			}
		} else {
			if (message.getData() != null) {
				onMessageSent(message.getAddressId(), message.getData());
			}
		}
	}

}
