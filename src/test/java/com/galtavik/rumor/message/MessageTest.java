/*
 * Checks Message framing. Each check encodes a Message to an IoBuffer, copies the readable bytes
 * out, decodes them back and compares the fields. Further checks cover decode's limits on frame
 * and field size, and confirm that MessageDecoder, fed a stream split at an arbitrary point, emits
 * only whole messages and keeps them in order.
 */
package com.galtavik.rumor.message;

import static org.junit.Assert.*;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class MessageTest {

    /**
     * Copies from position to limit, so the buffer that encode returns is expected to be ready for
     * reading, as it would be after flip. The buffer's position ends at its limit.
     */
    private static byte[] bytes(IoBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    @Test
    public void frameKeepsAddressesParamsAndData() {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("Content-Type", "text/plain");
        // The five-argument constructor also takes a version, here 3, which the test expects back
        // from getVersion.
        Message decoded = Message.decode(bytes(
                new Message(new String[]{"ab", "cd"}, "xyz".getBytes(), (short) 2, params, 3).encode()));
        assertArrayEquals(new String[]{"ab", "cd"}, decoded.getAddressId());
        assertEquals("text/plain", decoded.getParams().get("Content-Type"));
        assertEquals("xyz", new String(decoded.getData()));
        assertEquals(2, decoded.getMessageType());
        assertEquals(3, decoded.getVersion());

        // empty data and no params: both come back null
        Message empty = Message.decode(bytes(new Message(new String[]{"ab"}, "", (short) 0).encode()));
        assertNull(empty.getData());
        assertNull(empty.getParams());
        assertArrayEquals(new String[]{"ab"}, empty.getAddressId());

        // a null address is left out of the frame, and what follows it still reads back
        Message withNull = Message.decode(bytes(new Message(new String[]{"ab", null, "cd"}, "xyz".getBytes(), (short) 2, params).encode()));
        assertArrayEquals(new String[]{"ab", "cd"}, withNull.getAddressId());
        assertEquals("text/plain", withNull.getParams().get("Content-Type"));
        assertEquals("xyz", new String(withNull.getData()));
    }

    @Test
    public void decodeRefusesOversizedFramesAndFields() {
        IoBuffer large = IoBuffer.allocate(8);
        // After flip only four bytes are readable: the unsigned int 65536. Although no body
        // follows, decode is expected to refuse outright with null rather than wait.
        large.putUnsignedInt(65536).flip();
        assertNull(Message.decode(large));

        char[] longName = new char[1024];
        Arrays.fill(longName, 'a');
        // A 1024-character address, and then a 1024-character param value, each encode without
        // error but must decode to null. This shows decode checks each field's length and not only
        // the frame's.
        assertNull(Message.decode(bytes(new Message(new String[]{new String(longName)}, "x", (short) 2).encode())));
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("key", new String(longName));
        assertNull(Message.decode(bytes(new Message(new String[]{"a"}, "x", (short) 2, params).encode())));
    }

    @Test
    public void decoderWaitsForWholeFrames() throws Exception {
        byte[] one = bytes(new Message(new String[]{"a"}, "first", (short) 2).encode());
        byte[] two = bytes(new Message(new String[]{"b"}, "second", (short) 2).encode());
        // Two frames laid end to end in one array, as they would arrive on a stream.
        byte[] stream = new byte[one.length + two.length];
        System.arraycopy(one, 0, stream, 0, one.length);
        System.arraycopy(two, 0, stream, one.length, two.length);

        ProtocolCodecSession session = new ProtocolCodecSession();
        // a stream transport, where a frame can arrive in pieces
        session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
        MessageDecoder decoder = new MessageDecoder();
        // The first call gets only three bytes, far less than a whole frame, and must output
        // nothing. The second call gets the rest, which finishes the first frame and holds all of
        // the second, and both messages must come out in order.
        decoder.decode(session, IoBuffer.wrap(stream, 0, 3), session.getDecoderOutput());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        decoder.decode(session, IoBuffer.wrap(stream, 3, stream.length - 3), session.getDecoderOutput());
        assertEquals("first", new String(((Message) session.getDecoderOutputQueue().poll()).getData()));
        assertEquals("second", new String(((Message) session.getDecoderOutputQueue().poll()).getData()));
    }
}
