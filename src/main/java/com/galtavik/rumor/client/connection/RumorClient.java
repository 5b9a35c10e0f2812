package com.galtavik.rumor.client.connection;

import com.galtavik.rumor.message.Message;

import java.io.IOException;
import java.util.List;

/**
 * A client for one connection to a Rumor server. initRumor must run before connect or sendMessage.
 */
public interface RumorClient {

	/**
	 * Initializes the client with a list of messaging servers.  The
	 * first entry in the list will be used first.
	 * @param rumorClientHandler
	 * @param messagingServers
	 */
	void initRumor(RumorClientHandler rumorClientHandler, List<String> messagingServers);

	/**
	 * Connects to a Rumor server given by :initRumor.
	 * @throws IOException 
	 */
	void connect() throws IOException;

	/**
	 * Sends a message along the wire to the server we are connected to.
	 * Useful for subscriptions or sending chat messages (topic = chat).
	 * 
	 * @param message
	 */
	public void sendMessage(Message message);
}
