/*
 * Round-trips message objects through a JsonEncoder and a JsonDecoder, each with its own Jackson
 * ObjectMapper. It also checks the factory methods that build SessionParameters, ConnectRequest,
 * StoreRequest and the response maps. The decoder must choose the concrete class from the type
 * field and return null for a missing type, an unknown type or non-JSON text. The connect test
 * converts between the nested sessionParameters payload and the params-list layout to show that
 * both give equal parameters.
 */
package com.galtavik.rumor.client.json;

import static org.junit.Assert.*;

import com.galtavik.rumor.client.json.messagetypes.*;
import com.galtavik.rumor.client.json.raptormessagetypes.*;
import com.galtavik.utils.OpentokUtility;

import java.util.*;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class JsonCodecTest {
    private final JsonEncoder encoder = new JsonEncoder(new ObjectMapper());
    private final JsonDecoder decoder = new JsonDecoder(new ObjectMapper());

    /**
     * encode gives JSON text that decode turns back into an object. Callers cast to the class they
     * expect, so a wrong class choice shows up as a ClassCastException.
     */
    private Object roundTrip(Object message) {
        return decoder.decode(encoder.encode(message));
    }

    @Test
    public void decoderPicksTheClassByTypeCode() {
        KeyMessage km = new KeyMessage("me");
        // One PUT action is enough to check that the action list and its value survive the round
        // trip.
        km.addAction(new KeyAction(KeyAction.PUT, "obj", "k", "v", true));
        KeyMessage keyBack = (KeyMessage) roundTrip(km);
        assertEquals("me", keyBack.getFrom());
        assertEquals("v", keyBack.getActions().get(0).getValue());

        ObjectMessage om = (ObjectMessage) roundTrip(new ObjectMessage("from", new ArrayList<ObjectAction>()));
        assertEquals("from", om.getFrom());
        assertEquals("data", ((ReplyMessage) roundTrip(new ReplyMessage("1", "data"))).getData());

        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("x", 1);
        RaptorMessage rm = (RaptorMessage) roundTrip(
                new RaptorMessage("id", RaptorMessageType.SIGNAL, RaptorActionType.SIGNAL, payload, "reply"));
        assertEquals(RaptorMessageType.SIGNAL, rm.getType());
        assertEquals(RaptorActionType.SIGNAL, rm.getAction());
        assertEquals("reply", rm.getReplyTo());
        // Jackson reads the small number back as an Integer, so it equals the boxed 1.
        assertEquals(1, rm.getPayload().get("x"));

        // no type, a type no branch knows, and text that is not JSON all give null
        assertNull(decoder.decode("{\"from\":\"a\"}"));
        assertNull(decoder.decode("{\"type\":99}"));
        assertNull(decoder.decode("not json"));
    }

    @Test
    public void connectRequestFromSessionParametersAndFromAMap() {
        Map<String, Object> sp = new HashMap<String, Object>();
        sp.put("sessionId", "s1");
        sp.put("connectionId", "c1");
        // apiKey is given as the Integer 42 and must come back as the String "42".
        sp.put("apiKey", 42);
        sp.put("connectionData", "name=x");
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("sessionParameters", sp);
        SessionParameters params = SessionParameters.getSessionParams(payload);
        assertEquals("42", params.apiKey);
        // Neither flag is in the input map, so these asserts pin their defaults: p2pEnabled true
        // and supportsWebRTC false.
        assertTrue("p2p defaults to enabled", params.p2pEnabled);
        assertFalse(params.supportsWebRTC);

        ConnectRequest request = ConnectRequest.getConnectRequest(params);
        assertEquals("c1", request.getUniqueId());
        assertEquals("rtmp://" + OpentokUtility.getHostName() + "/s1",
                ((Map<?, ?>) request.getSessionProperties()).get("tcUrl"));
        // The params list holds session properties at index 0, credentials at 1 and the params map
        // at 2, the layout the map below rebuilds.
        assertEquals("moderator", request.getParams().get(1).get("role"));

        // the params layout, as the connect request carries it, gives back the same parameters
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("sessionId", "s1");
        map.put("uniqueId", "c1");
        map.put("params", request.getParams().get(2));
        map.put("credentials", request.getParams().get(1));
        map.put("sessionProperties", request.getParams().get(0));
        // This holds only if SessionParameters compares by value, and only if the params layout
        // carries every field the nested payload did.
        assertEquals(params, SessionParameters.getSessionParams(map));

        ConnectRequest fromMap = ConnectRequest.getConnectRequest(map);
        assertEquals("s1", fromMap.getSessionId());
        // assertSame shows that the params map is carried over as the same object, not rebuilt.
        assertSame(request.getParams().get(2), fromMap.getParams().get(2));
        // A map with neither layout gives null, not an object with empty fields.
        assertNull(SessionParameters.getSessionParams(new HashMap<String, Object>()));
    }

    @Test
    public void connectResponseAndStoreRequestMaps() throws Exception {
        Map<String, Object> response = new ConnectResponse(false, "full", "s1").toMap();
        // toMap tags the map with the CONNECT_RESPONSE type and keeps the boolean as a Boolean.
        assertEquals(JsonMessageType.CONNECT_RESPONSE, response.get("type"));
        assertEquals(false, response.get("connectSuccess"));

        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("k", "v");
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("params", params);
        map.put("clientId", "7");
        map.put("sessionId", "s1");
        map.put("uniqueId", "u1");
        StoreRequest store = StoreRequest.getStateRequest(map);
        // The clientId string "7" is parsed to the int 7.
        assertEquals(7, store.getClientId());
        assertEquals("v", store.getParams().get("k"));

        // StoreResponse is read back as a plain Map, not through the decoder, so the JSON field
        // names success and reason are checked directly.
        Map<?, ?> storeResponse = new ObjectMapper().readValue(encoder.encode(new StoreResponse(true, 3)), Map.class);
        assertEquals(true, storeResponse.get("success"));
        assertEquals(3, storeResponse.get("reason"));
    }
}
