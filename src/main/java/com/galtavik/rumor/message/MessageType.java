/*
 * Numeric codes for the message type byte that Message.encode writes and Message.decode reads;
 * each value fits in that single unsigned byte.
 */
package com.galtavik.rumor.message;

public class MessageType {
    public static final short SUBSCRIBE = 0;
    public static final short UNSUBSCRIBE = 1;
    public static final short MESSAGE = 2;
    public static final short CONNECT = 3;
    public static final short DISCONNECT = 4;
    public static final short PUBLISH = 5;
    public static final short PUBACK = 6;
    public static final short SUBACK = 7;
    public static final short UNSUBACK = 8;
    public static final short CONNACK = 9;
    public static final short DISCONNACK = 10;
    public static final short PING = 11;
    public static final short PONG = 12;
}
