/*
 * Integer codes carried in each message's "type" field. JsonDecoder selects a concrete class only
 * for codes 0 to 5, and the connect and state codes are used by their own message classes.
 */
package com.galtavik.rumor.client.json.messagetypes;

public class JsonMessageType {
    public static final int OBJECT_MESSAGE = 0;
    public static final int OBJECT_ACTION = 1;
    public static final int KEY_MESSAGE = 2;
    public static final int KEY_ACTION = 3;
    public static final int REPLY_MESSAGE = 4;
    public static final int REQUEST_MESSAGE = 5;
    public static final int OBJECT = 6;
    public static final int CONNECT_REQUEST = 7;
    public static final int CONNECT_RESPONSE = 8;
    public static final int STATE_REQUEST = 9;
    public static final int STATE_RESPONSE = 10;
    public static final int REMOTE_EVENT = 11;
}
