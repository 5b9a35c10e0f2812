package com.galtavik.api;

import static org.junit.Assert.*;

import com.galtavik.api.parser.GaltaVikXML;
import com.galtavik.statistics.IntegerValue;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ApiServerStub;

public class GaltaVikAPITest {
    private static ApiServerStub stub;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back. The secret must
        // match the one the clients send, or calls are refused, as refusedOrUnreadableAnswers
        // shows.
        stub = new ApiServerStub(0, "secret", "stubs/api-data.properties");
        url = "http://127.0.0.1:" + stub.getPort();
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /**
     * Every test builds its client from the same config keys; only the two URLs vary.
     */
    private static GaltaVikAPI api(String primary, String secondary) {
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("remoting.api.url", primary);
        config.put("remoting.secondary.api.url", secondary);
        config.put("remoting.auth.secret", "secret");
        config.put("remoting.api.timeout", "2000");
        return new GaltaVikAPI(config);
    }

    @Test
    public void sessionLookUps() {
        GaltaVikAPI api = api(url, url);
        Session session = api.getSessionInfo("s1", "t1", false, new HashMap<Object, Object>());
        assertEquals("s1", session.getSessionId());
        assertEquals(1234, session.getPartnerId());
        assertEquals("127.0.0.1", session.getMessagingServerUrl());
        // The five-argument form, called with true and 2, is checked for the media server URL
        // rather than the messaging server.
        assertEquals("rtmp://127.0.0.1/s1", api.getSessionInfo("s1", "t1", true, null, 2).getMediaServerUrl());
        assertEquals(1234, api.getSessionPartnerId("s1"));

        api.setSessionStatus("s1", "closed");
        assertEquals("closed", api.getSessionInfo("s1", "t1", false, null).getStatus());
        api.setSessionStatus("s1", "active");

        // Two endpoints come back for stream st1; only the first, of type rtmp, is checked, and
        // its URI ends in s1/st1.
        ArrayList<HashMap<String, String>> endpoints = api.getStreamInfo("s1", "st1", "t1", null);
        assertEquals(2, endpoints.size());
        assertEquals("rtmp", endpoints.get(0).get("type"));
        assertEquals("rtmp://127.0.0.1/s1/st1", endpoints.get(0).get("uri"));
    }

    @Test
    public void tokenDetails() {
        GaltaVikAPI api = api(url, url);
        Token token = api.getTokenDetails("t1", new HashMap<Object, Object>());
        assertEquals(Integer.valueOf(1234), token.getPartnerId());
        assertEquals("s1", token.getSessionId());
        assertEquals("publisher", token.getRole());
        assertEquals(Integer.valueOf(1765000000), token.getCreateTime());
        assertEquals(Integer.valueOf(1766000000), token.getExpireTime());
        assertTrue(token.hasPermission(Token.PUBLISHER_PERMISSION));
        assertTrue(token.hasPermission(Token.SUBSCRIBER_PERMISSION));
        // An unknown token gives null rather than an exception.
        assertNull(api.getTokenDetails("forged", new HashMap<Object, Object>()));
    }

    @Test
    public void archivesInTheirNaturalOrder() {
        GaltaVikAPI api = api(url, url);
        GaltaVikXML created = api.createArchive(1234, "individual", "t1", "s1", "My archive");
        String archiveId = created.xpathQuery("//archive_id");
        assertEquals("started", created.xpathQuery("//status"));
        // Validity is per session: the same archive is valid for s1, which created it, and not for
        // s2.
        assertEquals("true", api.isValidArchiveForSession(archiveId, "s1").xpathQuery("//valid"));
        assertEquals("false", api.isValidArchiveForSession(archiveId, "s2").xpathQuery("//valid"));

        // The size passed on close, 2048, is the size the status reports afterwards.
        api.closeArchive(archiveId, 2048L);
        GaltaVikXML status = api.getArchiveStatus(archiveId);
        assertEquals("closed", status.xpathQuery("//status"));
        assertEquals("2048", status.xpathQuery("//size"));

        // The manifest is sent as XML text, so &amp; is an entity there; reading it back through
        // XPath yields a plain &.
        assertEquals(archiveId, api.saveManifest(archiveId, "<manifest><title>My archive &amp; more</title></manifest>"));
        assertEquals("My archive & more", api.getManifest(archiveId).xpathQuery("//manifest/title"));
        assertEquals("My archive & more", api.getManifestInfo(archiveId, "t1").xpathQuery("//manifest/title"));
    }

    @Test
    public void serversAndStatistics() throws Exception {
        GaltaVikAPI api = api(url, url);
        // Read before the call so the check is relative, because getApiStats is static and other
        // tests in the same JVM also add to it.
        int before = ((IntegerValue) GaltaVikAPI.getApiStats().get("totalApiCalls")).getValue();
        assertEquals("127.0.0.1", api.getMessagingServerList().xpathQuery("//servers/server"));
        assertEquals(before + 1, (int) ((IntegerValue) GaltaVikAPI.getApiStats().get("totalApiCalls")).getValue());
        assertNotNull(GaltaVikAPI.getApiStats().get("getMessagingServerList.time"));
        assertEquals(2, api.getReachableEndpoints());

        // only the endpoints that accept a connection count
        int closedPort;
        // Binding port 0 and closing at once leaves a port number with nothing listening. A
        // connection to it is refused, so only the primary counts.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(1, api(url, "http://127.0.0.1:" + closedPort).getReachableEndpoints());
    }

    @Test
    public void answersThatAreNotXmlAreAskedAgainOfTheSecondary() throws Exception {
        // Answers every path with status 200 and an HTML body, so the failure lies in the content,
        // not in the status.
        HttpServer notXml = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notXml.createContext("/", exchange -> {
            byte[] body = "<html>maintenance".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notXml.start();
        try {
            Session session = api("http://127.0.0.1:" + notXml.getAddress().getPort(), url)
                    .getSessionInfo("s1", "t1", false, null);
            assertEquals(1234, session.getPartnerId());
        } finally {
            notXml.stop(0);
        }
    }

    @Test
    public void aRetryAfterABusyAnswerReturnsOnlyTheRetrysAnswer() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer busyOnce = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first call answers 503 with HTML and every later one answers 200 with two servers;
        // calls counts the requests.
        busyOnce.createContext("/serverlist/rumor", exchange -> {
            boolean first = calls.getAndIncrement() == 0;
            byte[] body = (first ? "<html>busy, try again</html>"
                    : "<servers><server>10.0.0.1</server><server>10.0.0.2</server></servers>").getBytes();
            exchange.sendResponseHeaders(first ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busyOnce.start();
        try {
            String busy = "http://127.0.0.1:" + busyOnce.getAddress().getPort();
            // Primary and secondary are the same server, so the second attempt reaches it again
            // and gets the 200 answer. Exactly two requests are made, none after the good one.
            assertEquals("10.0.0.2", api(busy, busy).getMessagingServerList().xpathQuery("//servers/server[2]"));
            assertEquals(2, calls.get());
        } finally {
            busyOnce.stop(0);
        }
    }

    @Test
    public void aSilentPrimaryTimesOutToTheSecondary() throws Exception {
        // A socket that is bound but never accepts still lets connections complete through its
        // backlog of 50. No answer ever comes, so the client must time out (2000 in the config)
        // before turning to the secondary.
        try (ServerSocket silent = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            GaltaVikAPI api = api("http://127.0.0.1:" + silent.getLocalPort(), url);
            assertEquals("127.0.0.1", api.getMessagingServerList().xpathQuery("//servers/server"));
        }
    }

    @Test
    public void refusedOrUnreadableAnswers() {
        // s2 yields -1 rather than an exception.
        assertEquals(-1, api(url, url).getSessionPartnerId("s2"));
        // a wrong secret is refused on both attempts; the last refusal is what is returned
        GaltaVikAPI wrongSecret = new GaltaVikAPI(url, url, "wrong");
        GaltaVikXML refused = wrongSecret.getMessagingServerList();
        assertEquals("Not authorized", refused.xpathQuery("//error"));
        // getElementValue gives an empty string when the named element is absent, whether the
        // parent given is servers or the error element itself.
        assertEquals("", refused.getElementValue("server", "servers"));
        assertEquals("", refused.getElementValue("server", "error"));
    }

    @Test
    public void anErrorWithoutABodyGivesAnEmptyAnswer() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 tells HttpServer to send no body, so both attempts end with status
            // 500 and nothing to parse.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            String down = "http://127.0.0.1:" + failing.getAddress().getPort();
            // An answer object still comes back; only its XML is null.
            assertNull(api(down, down).getMessagingServerList().getXml());
        } finally {
            failing.stop(0);
        }
    }
}
