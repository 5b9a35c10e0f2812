/*
 * STAND-IN for the message router ("Rumor"), which can't be had here. A small working router on
 * TCP port 5560 (BaseRumorClient's fixed port) of one local address, default 127.0.0.1, framing
 * with the library's own Message codec. Message types: 3 registers the connection (params uniqueId
 * and notifyDisconnectAddress), 0 subscribes it to the frame's addresses, 1 unsubscribes, 2 and 4
 * are delivered unchanged once to every other connection subscribed to any of their addresses.
 * When a registered connection closes, a type-4 frame with its uniqueId as data goes to its
 * notifyDisconnectAddress.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.RumorRouterStub [-Dexec.args=ADDRESS]
 */
package stubs;

import com.galtavik.rumor.message.Message;
import com.galtavik.rumor.message.MessageCodecFactory;
import com.galtavik.rumor.message.MessageType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class RumorRouterStub extends IoHandlerAdapter {
    public static final int PORT = 5560;

    private final Map<String, Set<IoSession>> subscribers = new ConcurrentHashMap<String, Set<IoSession>>();
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    public RumorRouterStub(String address) throws IOException {
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MessageCodecFactory()));
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress(address, PORT));
    }

    public void stop() {
        acceptor.dispose(true);
    }

    /** The uniqueIds of the connections subscribed to this address now. */
    public Set<Object> subscribersOf(String address) {
        Set<Object> ids = new HashSet<Object>();
        for (IoSession session : subscribers.getOrDefault(address, new HashSet<IoSession>())) {
            ids.add(session.getAttribute("uniqueId"));
        }
        return ids;
    }

    @Override
    public void messageReceived(IoSession session, Object object) {
        Message message = (Message) object;
        String[] addresses = message.getAddressId() == null ? new String[0] : message.getAddressId();
        switch (message.getMessageType()) {
            case MessageType.CONNECT:
                session.setAttribute("uniqueId", message.getParams().get("uniqueId"));
                session.setAttribute("notifyDisconnectAddress", message.getParams().get("notifyDisconnectAddress"));
                break;
            case MessageType.SUBSCRIBE:
                for (String address : addresses) {
                    subscribers.computeIfAbsent(address, k -> new CopyOnWriteArraySet<IoSession>()).add(session);
                }
                break;
            case MessageType.UNSUBSCRIBE:
                for (String address : addresses) {
                    Set<IoSession> set = subscribers.get(address);
                    if (set != null) {
                        set.remove(session);
                    }
                }
                break;
            case MessageType.MESSAGE:
            case MessageType.DISCONNECT:
                deliver(session, addresses, message);
                break;
            default:
                System.err.println("RumorRouterStub: ignoring message type " + message.getMessageType());
        }
    }

    private void deliver(IoSession from, String[] addresses, Message message) {
        Set<IoSession> receivers = new LinkedHashSet<IoSession>();
        for (String address : addresses) {
            Set<IoSession> set = subscribers.get(address);
            if (set != null) {
                receivers.addAll(set);
            }
        }
        receivers.remove(from);
        for (IoSession receiver : receivers) {
            receiver.write(message);
        }
    }

    @Override
    public void sessionClosed(IoSession session) {
        for (Set<IoSession> set : subscribers.values()) {
            set.remove(session);
        }
        Object uniqueId = session.getAttribute("uniqueId");
        Object notify = session.getAttribute("notifyDisconnectAddress");
        if (uniqueId != null && notify != null) {
            String[] to = new String[]{notify.toString()};
            deliver(session, to, new Message(to, uniqueId.toString(), MessageType.DISCONNECT));
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        System.err.println("RumorRouterStub: " + cause);
        session.closeNow();
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        new RumorRouterStub(address);
        System.out.println("RumorRouterStub listening on " + address + ":" + PORT);
    }
}
