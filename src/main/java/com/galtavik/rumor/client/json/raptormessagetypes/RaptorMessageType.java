/*
 * Gives each message category a fixed integer code from 100 to 110. The code is written as a bare
 * number through the @JsonValue getter and read back through fromTypeCode or the nested
 * deserializer.
 */
package com.galtavik.rumor.client.json.raptormessagetypes;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public enum RaptorMessageType {
    RPC_REQUEST(100),
    RPC_RESPONSE(101),
    STREAM(102),
    ARCHIVE(103),
    CONNECTION(104),
    APPSTATE(105),
    CONNECTIONCOUNT(106),
    MODERATION(107),
    SIGNAL(108),
    JSEP(109),
    SUBSCRIBER(110);

    private int id;

    RaptorMessageType(int val) {
        this.id = val;
    }

    @JsonValue
    public int getId() {
        return this.id;
    }

    /**
     * Returns the first constant whose code matches: for example, 104 gives CONNECTION and 111
     * gives null.
     */
    public static RaptorMessageType fromTypeCode(int id) {
        for (RaptorMessageType message : RaptorMessageType.values()) {
            if (message.getId() == id) {
                return message;
            }
        }
        return null;
    }

    public static class RaptorMessageTypeDeserializer extends
            JsonDeserializer<RaptorMessageType> {
        @Override
        public RaptorMessageType deserialize(JsonParser jsonParser,
                DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
            // getValueAsInt also converts non-numeric tokens, turning the string "101" into 101,
            // and returns 0 for values it cannot convert, which fromTypeCode maps to null.
            int typeCode = jsonParser.getValueAsInt();
            return RaptorMessageType.fromTypeCode(typeCode);
        }
    }
}
