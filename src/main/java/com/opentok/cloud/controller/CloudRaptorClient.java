/*
 * Turns messages from messaging servers into per-session API events and delivers them to
 * registered listeners. addOTServerListener builds one OpentokClientActionDispatcher per messaging
 * server and hooks an OpentokClientEventHandler wrapping this object to its parser, so parsed
 * server messages come back as the on* callbacks below. Each callback finds the Session by session
 * id in the sessions map, updates that session's connections or streams, wraps the result in an
 * event object and calls every listener stored under that session id. connect, subscribeToSession
 * and requestSessionState look up the dispatcher by server name, so addOTServerListener must run
 * first for that server. Named IntegerValue counters registered in the constructor are incremented
 * as events and listener additions occur.
 */
package com.opentok.cloud.controller;

import com.opentok.cloud.controller.connection.Connection;
import com.opentok.cloud.controller.connection.ConnectionEvent;
import com.opentok.cloud.controller.connection.ConnectionListener;
import com.opentok.cloud.controller.signal.SignalEvent;
import com.opentok.cloud.controller.signal.SignalListener;
import com.opentok.cloud.controller.stream.Stream;
import com.opentok.cloud.controller.stream.StreamEvent;
import com.opentok.cloud.controller.stream.StreamListener;
import com.galtavik.rumor.client.opentok.client.OpentokClientActionDispatcher;
import com.galtavik.rumor.client.opentok.client.OpentokClientEventHandler;
import com.galtavik.rumor.client.opentok.client.OpentokClientMessageHandler;
import com.galtavik.statistics.IntegerValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Adapter class to implement OpentokClientMessageHandler to handle message received from the OpenTok server.
 * This class then translates the messages into OpenTok API objects and dispatches the 
 * appropriate events to the listeners that have been added to the client.
 */
class CloudRaptorClient implements OpentokClientMessageHandler{

	//map of messaging server to corresponding action dispatcher instance
	private Map<String, OpentokClientActionDispatcher> clientActionDispatchers;

	/**
	 * Sessions keyed by session id; every incoming callback resolves its session here, so events
	 * for an id not stored here either do nothing or fail inside the callback's catch.
	 */
	private Map<String, Session> sessions;
	/**
	 * Last connect result per session id, written by onSessionConnectResponse and dropped by
	 * removeSession.
	 */
	private Map<String, Boolean> sessionConnected;

	/**
	 * All listener maps are keyed by session id and hold CopyOnWriteArrayList values, so a
	 * listener can be added or removed during dispatch without a ConcurrentModificationException
	 * in the for-each loops.
	 */
	Map<String, List<SignalListener>> signalEventListeners;
	/**
	 * Two levels: session id, then signal type, then the listeners for that type.
	 */
	Map<String, Map<String,List<SignalListener>>>signalTypeEventListeners;
	Map<String, List<ConnectionListener>> connectionEventListeners;
	Map<String, List<StreamListener>> streamEventListeners;
	Map<String, List<SessionListener>> sessionEventListeners;

	private static final Logger log = Logger.getLogger(CloudRaptorClient.class);

	/**
	 * The counters are looked up later by these exact names and cast to IntegerValue, so any name
	 * used in an increment call must be registered here.
	 */
	public CloudRaptorClient(){
		log.debug("CloudRaptorClient");
		clientActionDispatchers = new HashMap<String, OpentokClientActionDispatcher>();
		sessions = new HashMap<String, Session>();
		sessionConnected = new HashMap<String, Boolean>();
		signalEventListeners = new HashMap<String, List<SignalListener>>();
		connectionEventListeners = new HashMap<String, List<ConnectionListener>>();
		streamEventListeners = new HashMap<String, List<StreamListener>>();
		sessionEventListeners = new HashMap<String, List<SessionListener>>();
		signalTypeEventListeners = new HashMap<String, Map<String,List<SignalListener>>>();

		// Counters for events received from the server.
		SessionTracker.getRaptorstatistics().add(new IntegerValue("connectionCreatedEvent"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("connectionDestroyedEvent"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("connectionCountUpdatedEvent"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("streamCreatedEvent"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("streamDestroyedEvent"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("streamModifiedEvent"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("signalEvent"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("sessionConnectedEvent"));

		// Counters for actions sent and listeners added.
		SessionTracker.getRaptorstatistics().add(new IntegerValue("signalAction"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("forceDisconnectAction"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("forceUnpublishAction"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("connectAction"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("disconnectAction"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("initSession"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("connectionEventListenerAdded"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("streamEventListenerAdded"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("sessionEventListenerAdded"));
		SessionTracker.getRaptorstatistics().add(new IntegerValue("signalEventListenerAdded"));
	}

	/**
	 * Wireup objects required to handle server transactions.
	 * @param uniqueId
	 * @param stateServerAddress
	 * @param messagingServer
	 * @param session
	 */
	public void addOTServerListener(String uniqueId, String stateServerAddress, String messagingServer, Session session){ 
		log.debug("addOTServerListener: uniqueId: "+uniqueId+", stateServerAddress: "+stateServerAddress+", messagingServer: "+messagingServer+", sessionId: "+session.getSessionId());
		// The dispatcher gets a one-element server list and an address list of session id followed
		// by uniqueId; subscribeToSession later subscribes to the same two addresses.
		List<String> servers = new CopyOnWriteArrayList<String>();
		servers.add(messagingServer);
		List<String> address = new CopyOnWriteArrayList<String>();
		address.add(session.getSessionId());
		address.add(uniqueId);
		OpentokClientActionDispatcher clientActionDispatcher = new OpentokClientActionDispatcher(uniqueId, stateServerAddress, servers, address);
		// This registration is what routes parsed server messages back into the on* methods of
		// this class.
		clientActionDispatcher.getMessageParser().addEventListener(new OpentokClientEventHandler(this));
		// One dispatcher per messaging server: a later call with the same server name replaces the
		// map entry.
		clientActionDispatchers.put(messagingServer, clientActionDispatcher);
		addSession(session);

	}

	/**
	 * Call to remove callbackHandler with a given sessionId and messagingServer.
	 * @param messagingServer
	 * @param sessionId
	 */
	public void removeOTServerListener(String messagingServer, String sessionId){
		log.debug("removeOTServerListener: messagingServer: "+messagingServer +", sessionId: "+sessionId);
		// The rumor connection is disconnected only if a dispatcher was registered; the session is
		// removed either way.
		OpentokClientActionDispatcher removedDispatcher = clientActionDispatchers.remove(messagingServer);
		if(removedDispatcher != null){	
			removedDispatcher.getRumorConnection().disconnect();
		}
		removeSession(sessionId);
	}

	/**
	 * An existing session with the same id is replaced.
	 */
	public void addSession(Session session){
		log.debug("addSession: "+session.getSessionId());
		sessions.put(session.getSessionId(),session);
	}

	/**
	 * Clearing the connect flag as well makes getSessionConnected return false for this id
	 * afterwards.
	 */
	public void removeSession(String sessionId){
		log.debug("removeSession: "+sessionId);
		sessions.remove(sessionId);
		sessionConnected.remove(sessionId);
	}

	/**
	 * Returns the field itself, so callers see and can change the live map.
	 */
	public Map<String, Session> getSessions() {
		return sessions;
	}

	/**
	 * Fetch or create the list, append, then put it back; the put only matters for a newly created
	 * list. Adding the same handler twice makes it run twice per signal.
	 */
	public void addSignalListener(String sessionId, SignalListener handler){
		log.debug("addSignalListener: sessionId: "+sessionId);
		List<SignalListener> currentList ;
		if(signalEventListeners.containsKey(sessionId)){
			currentList = signalEventListeners.get(sessionId);
		}else{
			currentList = new CopyOnWriteArrayList<SignalListener>();
		}
		currentList.add(handler);
		signalEventListeners.put(sessionId,currentList);
		((IntegerValue) SessionTracker.getRaptorstatistics().get("signalEventListenerAdded")).increment();
	}
	/**
	 * Creates the inner type map and the type's list on demand. Counted under the same counter as
	 * plain signal listeners.
	 */
	public void addSignalTypeListener(String sessionId, SignalListener handler,String type){
		log.debug("addSignalTypeListener: sessionId: "+sessionId+", type: "+type);
		Map<String, List<SignalListener>> currentMap;
		if(signalTypeEventListeners.containsKey(sessionId)){
			currentMap = signalTypeEventListeners.get(sessionId);
		}else{
			currentMap = new HashMap<String,List<SignalListener>>();
		}
		List<SignalListener> currentList;
		if(currentMap.containsKey(type)){
			currentList = currentMap.get(type);
		}else{
			currentList = new CopyOnWriteArrayList<SignalListener>();
		}
		currentList.add(handler);
		currentMap.put(type, currentList);
		signalTypeEventListeners.put(sessionId,currentMap);
		((IntegerValue) SessionTracker.getRaptorstatistics().get("signalEventListenerAdded")).increment();
	}
	/**
	 * Same fetch-or-create pattern as addSignalListener, for connection events.
	 */
	public void addConnectionListener(String sessionId, ConnectionListener handler){	
		log.debug("addConnectionListener: sessionId: "+sessionId);
		List<ConnectionListener> currentList ;
		if(connectionEventListeners.containsKey(sessionId)){
			currentList = connectionEventListeners.get(sessionId);
		}else{
			currentList = new CopyOnWriteArrayList<ConnectionListener>();
		}
		currentList.add(handler);
		connectionEventListeners.put(sessionId, currentList);
		((IntegerValue) SessionTracker.getRaptorstatistics().get("connectionEventListenerAdded")).increment();
	}

	/**
	 * Same fetch-or-create pattern, for stream events.
	 */
	public void addStreamListener(String sessionId, StreamListener handler){
		log.debug("addStreamListener: sessionId: "+sessionId);
		List<StreamListener> currentList;
		if(streamEventListeners.containsKey(sessionId)){
			currentList = streamEventListeners.get(sessionId);
		}else{
			currentList = new CopyOnWriteArrayList<StreamListener>();
		}
		currentList.add(handler);
		streamEventListeners.put(sessionId, currentList);
		((IntegerValue) SessionTracker.getRaptorstatistics().get("streamEventListenerAdded")).increment();
	}
	/**
	 * Same fetch-or-create pattern, for session connect and disconnect events.
	 */
	public void addSessionListener(String sessionId, SessionListener handler){
		log.debug("addSessionEventListener: sessionId: "+sessionId);
		List<SessionListener> currentList;
		if(sessionEventListeners.containsKey(sessionId)){
			currentList = sessionEventListeners.get(sessionId);
		}else{
			currentList = new CopyOnWriteArrayList<SessionListener>();
		}
		currentList.add(handler);
		sessionEventListeners.put(sessionId, currentList);		
		((IntegerValue) SessionTracker.getRaptorstatistics().get("sessionEventListenerAdded")).increment();
	}

	/**
	 * Removes one occurrence of the handler and drops the session key once the list is empty, so
	 * dispatch's containsKey check skips that session.
	 */
	public void removeSignalListener(String sessionId, SignalListener handler){
		log.debug("removeSignalEventListener: sessionId: "+sessionId);
		if(signalEventListeners.containsKey(sessionId)){
			List<SignalListener> currentList;
			currentList = signalEventListeners.get(sessionId);
			currentList.remove(handler);
			if(currentList.size()==0){
				signalEventListeners.remove(sessionId);
			}else{
				signalEventListeners.put(sessionId, currentList);
			}
		}
		signalEventListeners.remove(handler);
	}


	/**
	 * Same removal rule as removeSignalListener; an unknown session id is ignored.
	 */
	public void removeConnectionListener(String sessionId, ConnectionListener handler){	
		if(connectionEventListeners.containsKey(sessionId)){
			List<ConnectionListener> currentList ;
			currentList = connectionEventListeners.get(sessionId);
			currentList.remove(handler);
			if(currentList.size() == 0){
				connectionEventListeners.remove(sessionId);
			}else{
				connectionEventListeners.put(sessionId, currentList);
			}
		}
	}

	/**
	 * Same removal rule, for stream listeners.
	 */
	public void removeStreamListener(String sessionId, StreamListener handler){	
		if(streamEventListeners.containsKey(sessionId)){
			List<StreamListener> currentList;
			currentList = streamEventListeners.get(sessionId);
			currentList.remove(handler);
			if(currentList.size() == 0){
				streamEventListeners.remove(sessionId);
			}else{
				streamEventListeners.put(sessionId, currentList);
			}
		}
	}

	/**
	 * Same removal rule, for session listeners.
	 */
	public void removeSessionListener(String sessionId, SessionListener handler){
		if(sessionEventListeners.containsKey(sessionId)){
			List<SessionListener> currentList;
			currentList = sessionEventListeners.get(sessionId);
			currentList.remove(handler);
			if(currentList.size() == 0){
				sessionEventListeners.remove(sessionId);
			}else{
				sessionEventListeners.put(sessionId, currentList);
			}

		}
	}

	/**
	 * Call connect on the OpentokClientActionDispatcher registered for the given messaging server.
	 * @throws IOException
	 */
	public void connect(String messagingServer) throws IOException{
		// Throws NullPointerException if addOTServerListener was never called for this server,
		// since get returns null.
		clientActionDispatchers.get(messagingServer).connect();
	}

	/**
	 * The tracker entry and local session are removed and unsubscribe messages sent before
	 * listeners hear of it; listeners receive the Session passed in, as it is no longer in the
	 * sessions map.
	 */
	public void disconnect(String messagingServer, Session session){
		SessionTracker.removeSession(messagingServer, session.getSessionId());
		unsubscribeFromSession(messagingServer, session);
		//disconnect event called
		if(sessionEventListeners.get(session.getSessionId()) != null){
			for(SessionListener listener : sessionEventListeners.get(session.getSessionId())){
				listener.onSessionDisconnected(session, Connection.Reason.CLIENT_DISCONNECTED);
			}
		}

	}

	/**
	 * The reply arrives asynchronously through onStateResponse.
	 */
	public void requestSessionState(String messagingServer, String connectionId, Map<String, Object> stateRequestParams){
		clientActionDispatchers.get(messagingServer).sendStateRequestMessage(connectionId, stateRequestParams);
	}

	/**
	 * The session is stored before the dispatcher check, so it stays in the map even when no
	 * dispatcher exists and nothing is sent.
	 */
	public void subscribeToSession(String messagingServer, Session session, String uniqueId){
		addSession(session);
		if(clientActionDispatchers.get(messagingServer) == null){
			SessionTracker.logEvent("subscribeToSession", " Error: Cannot find the actionDispatcher, messagingServer: "+messagingServer);
			log.warn("subscribeToSession: Error: Cannot find the actionDispatcher, messagingServer: "+messagingServer);
			return;
		}
		clientActionDispatchers.get(messagingServer).sendSubscribeMessage(session.getSessionId());
		clientActionDispatchers.get(messagingServer).sendSubscribeMessage(uniqueId);

	}

	/**
	 * Unsubscribes from the session id and from the session's own connection id, which
	 * onSessionConnectResponse set via setConnection.
	 */
	public void unsubscribeFromSession(String messagingServer, Session session){
		removeSession(session.getSessionId());
		if(clientActionDispatchers.containsKey(messagingServer)){
			clientActionDispatchers.get(messagingServer).sendUnsubscribeMessage(session.getSessionId());
			clientActionDispatchers.get(messagingServer).sendUnsubscribeMessage(session.getConnection().getId());
		}

	}

	public Map<String, OpentokClientActionDispatcher> getClientActionDispatchers() {
		return clientActionDispatchers;
	}

	/**
	 * Unknown ids yield false instead of unboxing a null Boolean.
	 */
	public boolean getSessionConnected(String sessionId){
		if(sessionConnected.get(sessionId) != null){
			return sessionConnected.get(sessionId);
		}
		return false;

	}


	/**
	 * The connect result is stored before any work so getSessionConnected reflects it even if the
	 * rest fails. The session's own connection is built with null data and the current time, then
	 * each session listener gets either onSessionConnected or onSessionConnectFailed with the
	 * response code. If no session is stored for the id, setConnection on null throws, the catch
	 * prints the trace and no listener is called.
	 */
	@Override
	public void onSessionConnectResponse(String connectionId, String sessionId, Boolean connectSuccess, int code){
		((IntegerValue) SessionTracker.getRaptorstatistics().get("sessionConnectedEvent")).increment();
		Session session = sessions.get(sessionId);
		sessionConnected.put(sessionId,connectSuccess);

		log.debug("onSessionConnectResponse: "+sessionConnected.get(sessionId));
		try{
			OpentokConnection myConnection = new OpentokConnection(session,connectionId,null, System.currentTimeMillis()); 
			session.setConnection(myConnection);
			if(sessionEventListeners.containsKey(sessionId)){
				for(SessionListener handler : sessionEventListeners.get(sessionId)){
					if(connectSuccess){
						handler.onSessionConnected(session);
					}else{
						SessionTracker.logEvent("onSessionConnectResponse", "Error Connecting to Server :"+code);					
						handler.onSessionConnectFailed(session, new Exception("Error Connecting to Server :"+code));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The state is a map whose "CONNECTIONS" and "STREAMS" entries map ids to per-item maps.
	 * Connections are added to the session before streams are built because getOTStream finds each
	 * stream's owner in the session's connection list. All connections go into one ConnectionEvent
	 * and all streams into one StreamEvent, so a listener gets one call per kind rather than one
	 * per item.
	 */
	@Override
	public void onStateResponse(String connectionId, String sessionId, Object state){
		try{
			if(sessions.get(sessionId) == null){
				return;
			}
			List<Connection> connectionList;

			Map<String, Object> stateMap = (Map<String, Object>) state;

			Map<String, Object> connectionMap = (Map<String, Object>) stateMap.get("CONNECTIONS");
			if(connectionMap != null){
				connectionList = new CopyOnWriteArrayList<Connection>();
				for (Map.Entry<String, Object> current : connectionMap.entrySet()) {
					Connection otConn = getOTConnection(sessionId, current.getValue());
					connectionList.add(otConn);
					log.debug(otConn.toString());
					sessions.get(sessionId).addConnection(otConn);
				}

				ConnectionEvent ce = new OTConnectionEvent(sessions.get(sessionId),connectionList);
				if( connectionEventListeners.containsKey(sessionId)){
					for(ConnectionListener handler : connectionEventListeners.get(sessionId)){
						handler.onConnectionCreated(ce);
					}
				}
			}

			Map<String, Object> streamsMap = (Map<String, Object>) stateMap.get("STREAMS");
			List<Stream> streamList = new CopyOnWriteArrayList<Stream>();
			if(streamsMap != null){
				for (Map.Entry<String, Object> current : streamsMap.entrySet()) {
					Stream otStream = getOTStream(sessionId,(Map<String, Object>) current.getValue());
					streamList.add(otStream);
					sessions.get(sessionId).addStream(otStream);
				}
				StreamEvent se = new OTStreamEvent(sessions.get(sessionId),streamList);
				if(streamEventListeners.containsKey(sessionId)){
					for(StreamListener handler : streamEventListeners.get(sessionId)){
						handler.onStreamCreated(se);
					}
				}
			}

		}catch(Exception e){
			SessionTracker.logEvent("onStateResponse", "Error:"+e);
			log.error("onStateResponse: error: ",e);
		}
	}
	/**
	 * "data" defaults to an empty string when absent; "connectionId" is required, as toString on a
	 * missing value throws.
	 */
	private OpentokConnection getOTConnection(String sessionId, Object connection){
		Map<String, Object> connectionMap = (Map<String, Object>) connection;
		String data = "";
		if(connectionMap.get("data") != null){
			data = connectionMap.get("data").toString();
		}
		return new OpentokConnection(sessions.get(sessionId), connectionMap.get("connectionId").toString(), data,System.currentTimeMillis());
	}

	/**
	 * The counter is incremented and the connection object built even when the session id is
	 * unknown; only a stored session is updated and its listeners notified.
	 */
	@Override
	public void onConnectionCreated(String sessionId, Object connection){
		try{
			((IntegerValue) SessionTracker.getRaptorstatistics().get("connectionCreatedEvent")).increment();

			List<Connection> connections = new CopyOnWriteArrayList<Connection>();

			OpentokConnection otConnection = getOTConnection(sessionId, connection);
			connections.add(otConnection);
			if(sessions.containsKey(sessionId)){
				sessions.get(sessionId).addConnection(otConnection);


				ConnectionEvent ce = new OTConnectionEvent(sessions.get(sessionId),connections);
				if( connectionEventListeners.containsKey(sessionId)){
					for(ConnectionListener handler : connectionEventListeners.get(sessionId)){
						handler.onConnectionCreated(ce);
					}
				}
			}
		}catch(Exception e){
			SessionTracker.logEvent("onConnectionCreated", "Error:"+e);
		}
	}

	@Override
	public void onConnectionCountUpdated(String sessionId, int connectionCount){
		((IntegerValue) SessionTracker.getRaptorstatistics().get("connectionCountUpdatedEvent")).increment();
	}

	/**
	 * The departing connection is found by a linear scan of the session's connections, with the
	 * last id match winning, then removed and reported with its mapped reason to each listener.
	 */
	@Override
	public void onConnectionDestroyed(String sessionId, Object connection, String reason){
		try{
			((IntegerValue) SessionTracker.getRaptorstatistics().get("connectionDestroyedEvent")).increment();
			List<Connection> connections = new CopyOnWriteArrayList<Connection>();
			Map<String, Object> connectionMap = (Map<String, Object>) connection;
			Connection removedConnection = null;
			for(Connection current : sessions.get(sessionId).getConnectionsInSession()){
				if(current.getId().equals(connectionMap.get("connectionId"))){
					removedConnection = current;
				}
			}
			connections.add(removedConnection);
			sessions.get(sessionId).removeConnection(removedConnection);
			ConnectionEvent ce = new OTConnectionEvent(sessions.get(sessionId),connections);
			if( connectionEventListeners.containsKey(sessionId)){
				for(ConnectionListener handler : connectionEventListeners.get(sessionId)){
					handler.onConnectionDestroyed(ce, getConnectionReason(reason));
				}
			}
		}catch(Exception e){
			SessionTracker.logEvent("onConnectionDestroyed", "Error:"+e);
		}
	}
	/**
	 * Maps the server's reason string to the enum, e.g. "forceDisconnected" gives
	 * FORCE_DISCONNECTED; any other string gives NONE. A null reason throws because equals is
	 * called on it.
	 */
	public Connection.Reason getConnectionReason(String reason){
		if(reason.equals("clientDisconnected")){
			return Connection.Reason.CLIENT_DISCONNECTED;
		}else if(reason.equals("networkDisconnected")){
			return Connection.Reason.NETWORK_DISCONNECTED;
		}else if(reason.equals("forceDisconnected")){
			return Connection.Reason.FORCE_DISCONNECTED;
		}else{
			return Connection.Reason.NONE;
		}
	}

	/**
	 * Same mapping for streams, where the forced case is "forceUnpublished" rather than
	 * "forceDisconnected".
	 */
	public Stream.Reason getStreamReason(String reason){
		if(reason.equals("clientDisconnected")){
			return Stream.Reason.CLIENT_DISCONNECTED;
		}else if(reason.equals("networkDisconnected")){
			return Stream.Reason.NETWORK_DISCONNECTED;
		}else if(reason.equals("forceUnpublished")){
			return Stream.Reason.FORCE_UNPUBLISHED;
		}else{
			return Stream.Reason.NONE;
		}
	}

	/**
	 * Width and height are parsed as doubles then truncated, e.g. "640.7" becomes 640. The owner
	 * is matched by connectionId against the session's known connections and stays null if none
	 * matches. "creationTime", "hasAudio", "hasVideo", "name" and "streamId" must all be present
	 * or toString throws.
	 */
	@SuppressWarnings("unchecked")
	private OpentokStream getOTStream(String sessionId, Map<String, Object> stream){

		
		Map<String, Object> connectionMap = (Map<String, Object>) stream.get("connection");
		Map<String, Object> orientation = (Map<String, Object>) stream.get("orientation");
		double width = Double.parseDouble(orientation.get("width").toString());
		double height = Double.parseDouble(orientation.get("height").toString());

		List<Connection> connections = sessions.get(sessionId).getConnectionsInSession();
		Connection streamConn = null;
		for(Connection connection : connections){
			if(connection.getId().equals(connectionMap.get("connectionId").toString())){
				streamConn = connection;
			}
		}
		return new OpentokStream(sessions.get(sessionId), streamConn,
				Long.parseLong(stream.get("creationTime").toString()), Boolean.parseBoolean(stream.get("hasAudio").toString()),
				Boolean.parseBoolean(stream.get("hasVideo").toString()), stream.get("name").toString(), stream.get("streamId").toString(), 
				(int)width, (int) height);
	}

	/**
	 * Each new stream is added to the session and reported to listeners as a one-element
	 * StreamEvent; failures are only logged to the tracker.
	 */
	@Override
	public void onStreamCreated(String sessionId, Map<String, Object> stream){
		((IntegerValue) SessionTracker.getRaptorstatistics().get("streamCreatedEvent")).increment();
		try{
			List<Stream> streams = new CopyOnWriteArrayList<Stream>();
			OpentokStream otStream = getOTStream(sessionId, stream);
			streams.add(otStream);
			sessions.get(sessionId).addStream(otStream);
			StreamEvent se = new OTStreamEvent(sessions.get(sessionId),streams);
			if(streamEventListeners.containsKey(sessionId)){
				for(StreamListener handler : streamEventListeners.get(sessionId)){
					handler.onStreamCreated(se);
				}
			}
		}catch(Exception e){
			SessionTracker.logEvent("onStreamCreated", "Error:"+e);
		}
	}

	/**
	 * Ignored, as are the other empty handlers below.
	 */
	@Override
	public void onStreamRegistered(String connectionId, Map<String, Object> stream){
	}

	/**
	 * Only the stored stream with a matching id is changed; unknown stream ids produce no event.
	 * For a key such as "/s1/hasAudio", split on "/" gives ["", "s1", "hasAudio"], so the property
	 * is "hasAudio".
	 */
	@Override
	public void onStreamModified(String sessionId, String streamId, String key, Object value){
		((IntegerValue) SessionTracker.getRaptorstatistics().get("streamModifiedEvent")).increment();
		List<Stream> streamInSession = sessions.get(sessionId).getStreamsInSession();
		OpentokStream modifiedStream = null;
		Object oldValue = "";

		for(Stream stream : streamInSession){
			if(stream.getId().equals(streamId)){
				modifiedStream = (OpentokStream) stream;
			}
		}
		if(modifiedStream != null){
			log.debug("onStreamModified: "+key);
			log.debug("onStreamModified:"+value);

			// the changed property is the third segment of the key path
			String property = key.split("/")[2];

			// Only hasAudio and hasVideo update the stream; any other property is still reported,
			// with an old value of "".
			if(property.equals("hasAudio")){
				oldValue = modifiedStream.hasAudio();
				modifiedStream.setAudio(Boolean.parseBoolean(value.toString()));
			}
			if(property.equals("hasVideo")){
				oldValue = modifiedStream.hasVideo();
				modifiedStream.setVideo(Boolean.parseBoolean(value.toString()));
			}

			// This event carries only the session, not the modified stream; listeners get the
			// property and both values as arguments.
			StreamEvent se = new OTStreamEvent(sessions.get(sessionId));
			if(streamEventListeners.containsKey(sessionId)){
				for(StreamListener handler : streamEventListeners.get(sessionId)){
					handler.onStreamModified(se, property, oldValue, value);
				}
			}
		}

	}

	/**
	 * The stream passed to removeStream and to listeners is freshly built from the message, not
	 * the instance stored by onStreamCreated. This handler has no try/catch, so parse errors
	 * propagate to the caller.
	 */
	@Override
	public void onStreamDestroyed(String sessionId, Map<String, Object> stream, String reason){
		((IntegerValue) SessionTracker.getRaptorstatistics().get("streamDestroyedEvent")).increment();
		List<Stream> streams = new CopyOnWriteArrayList<Stream>();
		OpentokStream otStream = getOTStream(sessionId, stream);
		streams.add(otStream);
		sessions.get(sessionId).removeStream(otStream);
		StreamEvent se = new OTStreamEvent(sessions.get(sessionId), streams);
		if(streamEventListeners.containsKey(sessionId)){
			for(StreamListener handler : streamEventListeners.get(sessionId)){
				handler.onStreamDestroyed(se, getStreamReason(reason));
			}
		}
	}

	/**
	 * The first target address is used as the session id. The sender is looked up among the
	 * session's connections by id; if it is not found the error is logged but the event is still
	 * delivered with a null connection.
	 */
	@Override
	public void onSignalMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload){
		((IntegerValue) SessionTracker.getRaptorstatistics().get("signalEvent")).increment();
		try{
			List<Connection> conns = sessions.get(toAddresses[0]).getConnectionsInSession();
			Connection conn = null;
			for(Connection currentConn : conns){
				if(currentConn.getId().equals(fromAddress)){
					conn = currentConn;
				}
			}
			if(conn == null){
				SessionTracker.logEvent("onSignalMessage", "ERROR: Could not find connection that sent the signal");
				log.error("ERROR: Could not find connection that sent the signal");
			}
			String type = "";
			String data = "";
			// A missing "data" or "type" becomes null, and a null type is then used as the lookup
			// key for type listeners.
			data = payload.get("data") != null ? payload.get("data").toString() : null;
			type = payload.get("type") != null ? payload.get("type").toString() : null;
			SignalEvent se = new OTSignalEvent(sessions.get(toAddresses[0]), conn, type, data);

			// General signal listeners run first, then listeners for the signal's type; a handler
			// registered both ways receives the same event twice.
			if(signalEventListeners.containsKey(toAddresses[0])){
				for(SignalListener handler : signalEventListeners.get(toAddresses[0])){
					handler.onSignalReceived(se);
				}
			}
			//type listeners
			if(signalTypeEventListeners.containsKey(toAddresses[0])){
				Map<String, List<SignalListener>> currentMap;
				currentMap = signalTypeEventListeners.get(toAddresses[0]);

				if(currentMap.containsKey(type)){
					for(SignalListener handler : currentMap.get(type)){
						handler.onSignalReceived(se);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Subscriber, publisher quality, force, pong, client-connected and JSEP messages are accepted
	 * and ignored by this class.
	 */
	@Override
	public void onSubscriberModified(String sessionId, String streamId, String subscriberId, String property, Object value){
	}

	@Override
	public void onSubscriberQualityChanged(String sessionId, String streamId, String connectionId, String subscriberId, int value){
	}

	@Override
	public void onPublisherQualityChanged(String sessionId, String streamId, String connectionId, int value){
	}

	@Override
	public void onForceDisconnect(String connectionId){
	}

	@Override
	public void onForceUnpublish(String connectionId, String streamId){
	}

	@Override
	public void onPongMessage(String connectionId, String message, String timestamp){
	}

	@Override
	public void onClientConnected(){
	}

	@Override
	public void onJSEPOffer(String fromAddress, String[] toAddresses, Map<String, Object> payload){
	}

	@Override
	public void onJSEPAnswer(String fromAddress, String[] toAddresses, Map<String, Object> payload){
	}

	@Override
	public void onJSEPPRAnswer(String fromAddress, String[] toAddresses, Map<String, Object> payload){
	}

	@Override
	public void onJSEPCandidate(String fromAddress, String[] toAddresses, Map<String, Object> payload){
	}

	@Override
	public void onJSEPSubscribe(String fromAddress, String[] toAddresses, Map<String, Object> payload){
	}

	@Override
	public void onJSEPUnsubscribe(String fromAddress, String[] toAddresses, Map<String, Object> payload){
	}



}
