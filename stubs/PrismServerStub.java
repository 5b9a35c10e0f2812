/*
 * STAND-IN for the Prism server, which can't be had here. Registered on the message router at the
 * address it is started with, it answers each protobuf request with a PrismMessage of the same id
 * carrying a Status extension (code 200), sent back to the request's fromAddress with
 * ProtobufMessageBuilder. Bytes that are not a PrismMessage are dropped.
 *
 * Start (with the router stand-in running):
 *   mvn -q test-compile exec:java -Dexec.mainClass=stubs.PrismServerStub -Dexec.args="ADDRESS [ROUTER_HOST]"
 */
package stubs;

import com.galtavik.rumor.client.connection.BaseRumorClient;
import com.galtavik.rumor.client.connection.RumorClient;
import com.galtavik.rumor.client.connection.RumorEventHandler;
import com.galtavik.rumor.client.protocol.protobuf.PrismControl;
import com.galtavik.rumor.client.protocol.protobuf.ProtobufMessageBuilder;
import com.galtavik.rumor.message.Message;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PrismServerStub extends RumorEventHandler {
    public static final int OK = 200;

    private final String address;
    private final BaseRumorClient client = new BaseRumorClient() {};
    private final ExtensionRegistry registry = ExtensionRegistry.newInstance();

    public PrismServerStub(String address, String routerHost) throws IOException {
        super(address, address + "/disconnected", new ArrayList<String>(Arrays.asList(address)));
        this.address = address;
        PrismControl.registerAllExtensions(registry);
        client.initRumor(this, Arrays.asList(routerHost));
        client.connect();
    }

    public void stop() {
        client.disconnect();
    }

    @Override
    public void rumorClientMessageReceived(RumorClient rumorClient, Message message) {
        if (message == null || message.getParams() == null || message.getData() == null
                || !"application/x-protobuf".equals(message.getParams().get("Content-Type"))) {
            return;
        }
        try {
            PrismControl.PrismMessage request = PrismControl.PrismMessage.parseFrom(message.getData(), registry);
            PrismControl.PrismMessage response = PrismControl.PrismMessage.newBuilder()
                    .setVersion(request.getVersion())
                    .setId(request.getId())
                    .setExtension(PrismControl.status, PrismControl.Status.newBuilder().setCode(OK).build())
                    .build();
            client.sendMessage(ProtobufMessageBuilder.getRequestMessage(message.getParams().get("fromAddress"), response, 0, address));
        } catch (InvalidProtocolBufferException e) {
            System.err.println("PrismServerStub: dropped a request that is not a PrismMessage");
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PrismServerStub ADDRESS [ROUTER_HOST]");
            System.exit(2);
        }
        new PrismServerStub(args[0], args.length > 1 ? args[1] : "127.0.0.1");
        System.out.println("PrismServerStub answering at " + args[0]);
    }
}
