/*
 * Lets a MINA codec filter send Message objects: each outgoing object is cast to Message, and its
 * encoded, flipped frame is written to the output.
 */
package com.galtavik.rumor.message;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MessageEncoder implements ProtocolEncoder {

    @Override
    public void encode(IoSession session, Object message,
            ProtocolEncoderOutput out) throws Exception {
        // An object that is not a Message fails this cast with ClassCastException.
        out.write(((Message) message).encode());
    }

    @Override
    public void dispose(IoSession session) throws Exception {
    }

}
