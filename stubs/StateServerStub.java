/*
 * STAND-IN for the state server of the session protocol, which can't be had here. Built on the
 * library's own server side: an OpentokServerActionDispatcher registered on the message router at
 * the state-server address it is started with, and an OpentokServerRequestHandler that keeps each
 * session's connections and streams in memory and answers connect, state, stream, force-disconnect
 * and force-unpublish requests and the router's disconnect notices. Media (JSEP) requests and
 * subscriber updates are only logged: media is not rebuilt.
 *
 * Start (with the router stand-in running):
 *   mvn -q test-compile exec:java -Dexec.mainClass=stubs.StateServerStub -Dexec.args="ADDRESS [ROUTER_HOST]"
 */
package stubs;

import com.galtavik.rumor.client.json.raptormessagetypes.ConnectResponseRaptor;
import com.galtavik.rumor.client.json.raptormessagetypes.SessionParameters;
import com.galtavik.rumor.client.opentok.server.OpentokServerActionDispatcher;
import com.galtavik.rumor.client.opentok.server.OpentokServerEventHandler;
import com.galtavik.rumor.client.opentok.server.OpentokServerRequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StateServerStub implements OpentokServerRequestHandler {
    private static final Logger log = Logger.getLogger(StateServerStub.class);

    private final OpentokServerActionDispatcher dispatcher;
    // session id -> connection id -> connection info, and session id -> stream id -> stream
    private final Map<String, Map<String, Object>> connections = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> streams = new HashMap<String, Map<String, Object>>();
    private final Map<String, String> sessionOfConnection = new HashMap<String, String>();

    public StateServerStub(String address, String routerHost) throws IOException {
        dispatcher = new OpentokServerActionDispatcher(address, address + "/disconnected",
                Arrays.asList(routerHost), new ArrayList<String>(Arrays.asList(address)));
        dispatcher.getMessageParser().addEventListener(new OpentokServerEventHandler(this));
        dispatcher.connect();
    }

    public void stop() {
        dispatcher.getRumorConnection().disconnect();
    }

    private Map<String, Object> of(Map<String, Map<String, Object>> map, String sessionId) {
        return map.computeIfAbsent(sessionId, k -> new HashMap<String, Object>());
    }

    @Override
    public synchronized void onSessionConnectRequest(SessionParameters params) {
        log.info("connect " + params);
        Map<String, Object> info = params.toMap();
        sessionOfConnection.put(params.connectionId, params.sessionId);
        of(connections, params.sessionId).put(params.connectionId, info);
        dispatcher.sendConnectResponse(params.sessionId, params.connectionId, true, ConnectResponseRaptor.SUCCESS);
        dispatcher.sendConnectionCreateMessage(params.sessionId, params.connectionId, info);
        dispatcher.sendConnectionCountMessage(params.sessionId, of(connections, params.sessionId).size());
    }

    @Override
    public synchronized void onStateRequest(String sessionId, String connectionId, boolean connectionsRequired) {
        dispatcher.sendStateUpdateMessage(connectionId, sessionId, connectionsRequired,
                new HashMap<String, Object>(of(streams, sessionId)), new HashMap<String, Object>(of(connections, sessionId)), null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void onStreamCreateRequest(String connectionId, String key, Object value) {
        String sessionId = sessionOfConnection.get(connectionId);
        Map<String, Object> stream = new HashMap<String, Object>((Map<String, Object>) value);
        Map<String, Object> owner = new HashMap<String, Object>();
        owner.put("connectionId", connectionId);
        stream.put("connection", owner);
        stream.putIfAbsent("creationTime", System.currentTimeMillis());
        of(streams, sessionId).put(stream.get("streamId").toString(), stream);
        dispatcher.sendStreamCreateMessage(connectionId, sessionId, stream);
        dispatcher.sendStreamRegisteredMessage(connectionId, sessionId, stream);
    }

    /** key: SESSIONID/STREAMID/PROPERTY */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized void onStreamModifyRequest(String connectionId, String key, Object value) {
        String sessionId = sessionOfConnection.get(connectionId);
        String[] parts = key.split("/");
        Map<String, Object> stream = (Map<String, Object>) of(streams, sessionId).get(parts[1]);
        if (stream != null) {
            stream.put(parts[2], value);
            dispatcher.sendStreamModifiedMessage(sessionId, connectionId, key, value);
        }
    }

    /** key: the stream id, or a path that ends with it */
    @Override
    public synchronized void onStreamDestroyedRequest(String connectionId, String key) {
        String sessionId = sessionOfConnection.get(connectionId);
        destroyStream(connectionId, sessionId, key.substring(key.lastIndexOf('/') + 1), "clientDisconnected");
    }

    @SuppressWarnings("unchecked")
    private void destroyStream(String connectionId, String sessionId, String streamId, String reason) {
        Map<String, Object> stream = (Map<String, Object>) of(streams, sessionId).remove(streamId);
        if (stream != null) {
            dispatcher.sendStreamDestroyMessage(connectionId, sessionId, stream, reason);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void onForceUnpublishRequest(String sessionId, String streamId, String issuedBy) {
        Map<String, Object> stream = (Map<String, Object>) of(streams, sessionId).get(streamId);
        if (stream != null) {
            String owner = ((Map<String, Object>) stream.get("connection")).get("connectionId").toString();
            Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("connectionId", owner);
            payload.put("streamId", streamId);
            dispatcher.sendForceUnpublishMessage(sessionId, payload);
            destroyStream(owner, sessionId, streamId, "forceUnpublished");
        }
    }

    @Override
    public synchronized void onForceDisconnectRequest(String sessionId, String connectionId) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("connectionId", connectionId);
        dispatcher.sendForceDisconnectMessage(connectionId, payload);
        dropConnection(connectionId, "forceDisconnected");
    }

    /** address: the gone client's id; reason: the notify address the notice came to */
    @Override
    public synchronized void onClientDisconnect(String address, String reason) {
        dropConnection(address, "clientDisconnected");
    }

    @SuppressWarnings("unchecked")
    private void dropConnection(String connectionId, String reason) {
        String sessionId = sessionOfConnection.remove(connectionId);
        if (sessionId == null) {
            return;
        }
        for (Object stream : new ArrayList<Object>(of(streams, sessionId).values())) {
            Map<String, Object> owner = (Map<String, Object>) ((Map<String, Object>) stream).get("connection");
            if (connectionId.equals(owner.get("connectionId"))) {
                destroyStream(connectionId, sessionId, ((Map<String, Object>) stream).get("streamId").toString(), reason);
            }
        }
        Map<String, Object> info = (Map<String, Object>) of(connections, sessionId).remove(connectionId);
        dispatcher.sendConnectionDestroyMessage(sessionId, connectionId, info, reason);
        dispatcher.sendConnectionCountMessage(sessionId, of(connections, sessionId).size());
    }

    @Override
    public void onJSEPOffer(String connectionId, Map<String, Object> payload) {
        log.info("JSEP offer from " + connectionId + ": " + payload);
    }

    @Override
    public void onJSEPCandidate(String connectionId, Map<String, Object> payload) {
        log.info("JSEP candidate from " + connectionId + ": " + payload);
    }

    @Override
    public void onJSEPQuery(String connectionId, Map<String, Object> payload) {
        log.info("JSEP query from " + connectionId + ": " + payload);
    }

    @Override
    public void onJSEPSubscribe(String connectionId, Map<String, Object> payload) {
        log.info("JSEP subscribe from " + connectionId + ": " + payload);
    }

    @Override
    public void onJSEPUnsubscribe(String connectionId, Map<String, Object> payload) {
        log.info("JSEP unsubscribe from " + connectionId + ": " + payload);
    }

    @Override
    public void onJSEPAnswer(String connectionId, Map<String, Object> payload) {
        log.info("JSEP answer from " + connectionId + ": " + payload);
    }

    @Override
    public void onSubscriberModified(String sessionId, String streamId, String subscriberId, String property, Object value) {
        log.info("subscriber " + subscriberId + " of " + sessionId + "/" + streamId + ": " + property + "=" + value);
    }

    @Override
    public void onConnectionReestablished() {
        log.info("reconnected to the router");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StateServerStub ADDRESS [ROUTER_HOST]");
            System.exit(2);
        }
        new StateServerStub(args[0], args.length > 1 ? args[1] : "127.0.0.1");
        System.out.println("StateServerStub serving at " + args[0]);
    }
}
