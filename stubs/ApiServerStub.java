/*
 * STAND-IN for the session API server, which can't be had here. A small working HTTP server for
 * the paths GaltaVikAPI calls, answering XML computed from the state it holds: sessions, tokens,
 * stream endpoints and routers loaded from stubs/api-data.properties, and the archives, manifests
 * and status changes that the calls themselves make. A request passes with the secret it was
 * started with in X-TB-WOWZA-AUTH or a known token in X-TB-TOKEN-AUTH, and is refused with 403
 * otherwise; /token/validate answers <token><invalid>...</invalid></token> for an unknown token.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ApiServerStub -Dexec.args="PORT SECRET [DATA_FILE]"
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiServerStub {
    private final Properties data = new Properties();
    private final String secret;
    private final HttpServer server;
    private final Map<String, Map<String, String>> archives = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, String> manifests = new ConcurrentHashMap<String, String>();
    private final AtomicInteger archiveIds = new AtomicInteger();

    public ApiServerStub(int port, String secret, String dataFile) throws IOException {
        this.secret = secret;
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("X-TB-TOKEN-AUTH");
        boolean knownToken = token != null && data.containsKey("token." + token + ".session_id");
        int status = 200;
        String xml;
        if (path[0].equals("token") && path.length == 2 && path[1].equals("validate")) {
            xml = knownToken ? tokenXml(token) : "<token><invalid>Token is not valid</invalid></token>";
        } else if (!knownToken && !secret.equals(exchange.getRequestHeaders().getFirst("X-TB-WOWZA-AUTH"))) {
            status = 403;
            xml = "<error>Not authorized</error>";
        } else {
            xml = route(path, form(body), exchange.getRequestURI().getQuery());
            if (xml == null) {
                status = 404;
                xml = "<error>Not found: " + exchange.getRequestURI() + "</error>";
            }
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer for a path, or null when it names nothing this server holds. */
    private String route(String[] p, Map<String, String> form, String query) {
        if (p[0].equals("session") && p.length >= 2 && data.containsKey("session." + p[1] + ".partner_id")) {
            if (p.length == 2) {
                return sessionXml(p[1], "extended=true".equals(query));
            } else if (p.length == 4 && p[2].equals("stream")) {
                return streamXml(p[1], p[3]);
            } else if (p.length == 4 && p[2].equals("status")) {
                data.setProperty("session." + p[1] + ".session_status", p[3]);
                return sessionXml(p[1], false);
            }
        } else if (p[0].equals("serverlist") && p.length == 2 && p[1].equals("rumor")) {
            StringBuilder xml = new StringBuilder("<servers>");
            for (String host : data.getProperty("messaging.servers", "").split(",")) {
                xml.append(element("server", host.trim()));
            }
            return xml.append("</servers>").toString();
        } else if (p[0].equals("archive") && p.length >= 2) {
            return archive(p, form);
        }
        return null;
    }

    private String archive(String[] p, Map<String, String> form) {
        if (p[1].equals("start") && p.length == 2) {
            Map<String, String> archive = new TreeMap<String, String>();
            archive.put("archive_id", "archive-" + archiveIds.incrementAndGet());
            archive.put("session_id", form.get("session_id"));
            archive.put("partner_id", form.get("partner_id"));
            archive.put("title", form.get("title"));
            archive.put("type", form.get("type"));
            archive.put("status", "started");
            archive.put("size", "0");
            archives.put(archive.get("archive_id"), archive);
            return archiveXml(archive);
        } else if (p[1].equals("end") && p.length == 3 && archives.containsKey(p[2])) {
            Map<String, String> archive = archives.get(p[2]);
            archive.put("status", "closed");
            archive.put("size", form.get("archive_size"));
            return archiveXml(archive);
        } else if (p[1].equals("status") && p.length == 3 && archives.containsKey(p[2])) {
            return archiveXml(archives.get(p[2]));
        } else if (p[1].equals("isvalid") && p.length == 4) {
            Map<String, String> archive = archives.get(p[2]);
            return "<archive>" + element("valid", String.valueOf(archive != null && p[3].equals(archive.get("session_id")))) + "</archive>";
        } else if (p[1].equals("manifest") && p.length == 4 && p[2].equals("save")) {
            manifests.put(p[3], form.get("manifest"));
            return "<manifest>" + element("manifest_id", p[3]) + element("saved", "true") + "</manifest>";
        } else if ((p[1].equals("manifest") || p[1].equals("get")) && p.length == 3) {
            return manifests.get(p[2]);
        }
        return null;
    }

    private String sessionXml(String id, boolean extended) {
        StringBuilder xml = new StringBuilder("<sessions><Session>").append(element("session_id", id));
        for (String field : new String[]{"partner_id", "session_status", "create_dt", "media_server_url", "messaging_server_url", "media_server_hostname"}) {
            xml.append(element(field, data.getProperty("session." + id + "." + field, "")));
        }
        if (extended) {
            xml.append("<streams>");
            String prefix = "session." + id + ".stream.";
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    xml.append(element("stream_id", key.substring(prefix.length())));
                }
            }
            xml.append("</streams>");
        }
        return xml.append("</Session></sessions>").toString();
    }

    private String streamXml(String sessionId, String streamId) {
        String endpoints = data.getProperty("session." + sessionId + ".stream." + streamId);
        if (endpoints == null) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<stream>").append(element("stream_id", streamId)).append("<Endpoints>");
        for (String endpoint : endpoints.split(",")) {
            String[] typeAndUri = endpoint.split("=", 2);
            xml.append("<Endpoint type=\"").append(escape(typeAndUri[0])).append("\" URI=\"").append(escape(typeAndUri[1])).append("\"/>");
        }
        return xml.append("</Endpoints></stream>").toString();
    }

    private String tokenXml(String token) {
        StringBuilder xml = new StringBuilder("<token>");
        for (String field : new String[]{"partner_id", "session_id", "role", "create_time", "expire_time", "sdk_version", "connection_data"}) {
            xml.append(element(field, data.getProperty("token." + token + "." + field, "")));
        }
        xml.append("<permissions>");
        for (String permission : data.getProperty("token." + token + ".permissions", "").split(",")) {
            if (!permission.isEmpty()) {
                xml.append("<").append(permission.trim()).append("/>");
            }
        }
        return xml.append("</permissions></token>").toString();
    }

    private static String archiveXml(Map<String, String> archive) {
        StringBuilder xml = new StringBuilder("<archive>");
        for (Map.Entry<String, String> field : archive.entrySet()) {
            xml.append(element(field.getKey(), field.getValue()));
        }
        return xml.append("</archive>").toString();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ApiServerStub PORT SECRET [DATA_FILE]");
            System.exit(2);
        }
        ApiServerStub stub = new ApiServerStub(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "stubs/api-data.properties");
        System.out.println("ApiServerStub serving http://127.0.0.1:" + stub.getPort());
    }
}
