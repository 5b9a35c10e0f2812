/*
 * Parses a JSON string into a tree, reads its integer "type" field and binds the whole tree to the
 * message class for that code, using the ObjectMapper passed in. The result is returned as Object,
 * so callers must test its class. The method returns null when the type field is missing, the code
 * matches no known class, or parsing or binding fails. Failures are logged and not thrown.
 */
package com.galtavik.rumor.client.json;

import com.galtavik.rumor.client.json.messagetypes.JsonMessageType;
import com.galtavik.rumor.client.json.messagetypes.KeyAction;
import com.galtavik.rumor.client.json.messagetypes.KeyMessage;
import com.galtavik.rumor.client.json.messagetypes.ObjectAction;
import com.galtavik.rumor.client.json.messagetypes.ObjectMessage;
import com.galtavik.rumor.client.json.messagetypes.ReplyMessage;
import com.galtavik.rumor.client.json.messagetypes.RequestMessage;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.json.raptormessagetypes.RaptorMessageType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonDecoder {

    private static final Logger log = LoggerFactory.getLogger(JsonDecoder.class);
    private ObjectMapper mapper;

    public JsonDecoder(ObjectMapper mapper)
    {
        this.mapper = mapper;
    }

    public Object decode(String jsonString)
    {
        try {
            JsonNode o = mapper.readTree(jsonString);

            JsonNode typeNode = o.get("type");
            // A document without a top-level "type" field is rejected with a warning, before any
            // binding is tried.
            if (typeNode == null || o.isNull()) {
                log.warn("JsonDecoder.decode did not find type for jsonString: " + jsonString);
                return null;
            }
            // asInt also converts a numeric string, so "4" gives 4. It yields 0 when it cannot
            // convert, and 0 selects the OBJECT_MESSAGE branch.
            final int type = typeNode.asInt();

            // Only codes 0 through 5 of JsonMessageType have a branch here. Codes 6 to 11, such as
            // CONNECT_REQUEST, reach the Raptor lookup below and return null unless that lookup
            // knows them.
            if (type == JsonMessageType.REPLY_MESSAGE)
            {
                return mapper.readValue(o, ReplyMessage.class);
            }
            else if (type == JsonMessageType.REQUEST_MESSAGE)
            {
                return mapper.readValue(o, RequestMessage.class);
            }
            else if (type == JsonMessageType.OBJECT_MESSAGE)
            {
                return mapper.readValue(o, ObjectMessage.class);
            }
            else if (type == JsonMessageType.KEY_MESSAGE)
            {
               return mapper.readValue(o, KeyMessage.class);
            }
            else if (type == JsonMessageType.OBJECT_ACTION)
            {
                return mapper.readValue(o, ObjectAction.class);
            }
            else if (type == JsonMessageType.KEY_ACTION)
            {
                return mapper.readValue(o, KeyAction.class);
            }
            else if (null != RaptorMessageType.fromTypeCode(type))
            {
                return mapper.readValue(o, RaptorMessage.class);
            }
        } catch (Exception e)
        {
            // Every exception, whether from parsing or binding, is swallowed after the full input
            // is logged, so the caller sees only null.
            log.error("decode: failed to decode json: " + jsonString + " because: " + e.getMessage(), e);
        }

        return null;
    }
}
