/*
 * Each call of getEncoder or getDecoder returns the single instance made with the factory and
 * ignores the session argument. One factory can therefore sit in a filter chain that serves many
 * connections.
 */
package com.galtavik.rumor.message;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * MINA codec for Message frames: MessageEncoder out, MessageDecoder in. Both keep their state in
 * the session, so one instance of each serves every session.
 */
public class MessageCodecFactory implements ProtocolCodecFactory {

    private final MessageEncoder encoder = new MessageEncoder();
    private final MessageDecoder decoder = new MessageDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
