/*
 * Maps each action to a fixed integer code from 100 to 129, one code per constant, so actions
 * travel as plain numbers in JSON. getId, marked @JsonValue, writes the code. fromTypeCode and the
 * nested deserializer turn a code back into a constant.
 */
package com.galtavik.rumor.client.json.raptormessagetypes;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public enum RaptorActionType {

    CONNECT(100),
    CREATE(101),
    UPDATE(102),
    DELETE(103),
    STATE(104),
    FORCE_DISCONNECT(105),
    FORCE_UNPUBLISH(106),
    SIGNAL(107),
    CREATE_ARCHIVE(108),
    CLOSE_ARCHIVE(109),
    START_RECORDING_SESSION(110),
    STOP_RECORDING_SESSION(111),
    START_RECORDING_STREAM(112),
    STOP_RECORDING_STREAM(113),
    LOAD_ARCHIVE(114),
    START_PLAYBACK(115),
    STOP_PLAYBACK(116),
    APPSTATE_PUT(117),
    APPSTATE_DELETE(118),
    OFFER(119),
    ANSWER(120),
    PRANSWER(121),
    CANDIDATE(122),
    SUBSCRIBE(123),
    UNSUBSCRIBE (124),
    QUERY (125),
    SDP_ANSWER(126),
    PONG(127),
    REGISTER(128),
    QUALITYCHANGED(129);
    
    private int id;

    RaptorActionType(int val) {
        this.id = val;
    }

    @JsonValue
    public int getId() {
        return id;
    }

    /**
     * Scans values() in order: for example, 119 returns OFFER and 130 returns null, so callers
     * must handle null for unknown codes.
     */
    public static RaptorActionType fromTypeCode(int id) {
        for (RaptorActionType action : RaptorActionType.values()) {
            if ( action.getId() == id ) {
                return action ;
            }
        }
        return null;
    }

    public static class RaptorActionTypeDeserializer extends
            JsonDeserializer<RaptorActionType> {
        @Override
        public RaptorActionType deserialize(JsonParser jsonParser,
                DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
            // getIntValue expects the current token to be a number; an unknown code becomes null
            // rather than an error.
            int typeCode = jsonParser.getIntValue();
            return RaptorActionType.fromTypeCode(typeCode);
        }
    }
}
