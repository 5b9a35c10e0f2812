package com.galtavik.rumor.client.connection;

import com.galtavik.rumor.message.Message;

/**
 * For incomming RUMOR notifications.
 *
 */
public interface RumorClientHandler {

		/**
		 * Fired when the :BaseRumorClient has established a connection to the Rumor server.
		 * 
		 * @param rumorClient
		 */
		public void rumorClientConnected(RumorClient rumorClient);

		/**
		 * Fired when the :BaseRumorClient has encountered a problem and has been unable to
		 * connect to the Rumor server it was given, although it will now attempt to
		 * reconnect; and if it cannot, throw an exception.
		 * @param rumorClient
		 */
		public void rumorClientConnectionFailed(RumorClient rumorClient);

		/**
		 * This is fired when the :BaseRumorClient terminates it's connection to the Rumor
		 * server.
		 * @param rumorClient
		 */
		public void rumorClientDisconnected(RumorClient rumorClient);

		/**
		 * Fired when the :BaseRumorClient receives a Rumor Message from the Rumor Server.
		 * 
		 * @param rumorClient
		 * @param message
		 */
		public void rumorClientMessageReceived(RumorClient rumorClient,
				Message message);

		/**
		 * Fired when the :BaseRumorClient sends a message to the Rumor server.
		 * @param rumorClient
		 * @param message
		 */
		public void rumorClientMessageSent(RumorClient rumorClient,
				Message message);

		/**
		 * This is fired when the :BaseRumorClient re-establishes a connection to the Rumor
		 * server.
		 * 
		 * @param rumorClient
		 */
		public void rumorClientReconnected(RumorClient rumorClient);

}
