/*
 * Splits the cumulative buffer into length-prefixed frames and passes each one to Message.decode
 * with the limit set to that frame, so a bad frame never spoils the next.
 */
package com.galtavik.rumor.message;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * MINA decoder that gathers bytes until a whole frame is there (a 4-byte length, then that many
 * bytes) and hands it to Message.decode. A frame that Message.decode refuses is skipped.
 */
public class MessageDecoder extends CumulativeProtocolDecoder {
    private static final Logger LOG = Logger.getLogger(MessageDecoder.class);

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Returning false makes MINA keep the bytes and call again when more arrive.
        if (!in.prefixedDataAvailable(4)) {
            return false;
        }
        // The length is read without moving the position: at position 0 with a length of 10, the
        // frame ends at 14.
        int frameEnd = in.position() + 4 + in.getInt(in.position());
        int limit = in.limit();
        // Capping the limit keeps Message.decode from reading into the next frame.
        in.limit(frameEnd);
        try {
            Message message = Message.decode(in);
            if (message != null) {
                out.write(message);
            } else {
                LOG.error("Dropped a frame that could not be decoded");
            }
        } finally {
            // The limit is restored and the position moved to the frame end even if decode throws
            // or reads short, so the buffer stays aligned on frame starts.
            in.limit(limit);
            in.position(frameEnd);
        }
        // Returning true makes MINA call again while bytes remain, so every frame that came in one
        // read is decoded.
        return true;
    }
}
