package se.jalnelia.bolltest;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AppLoginTest {
    private HttpServer server;
    private int status;
    private String answer;

    @Before public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    private Map<String, Object> post(int status, String answer) throws IOException {
        this.status = status;
        this.answer = answer;
        return AppLogin.post("http://127.0.0.1:" + server.getAddress().getPort() + "/t", new LinkedHashMap<>());
    }

    private IOException postFails(int status, String answer) {
        try { post(status, answer); } catch (IOException e) { return e; }
        throw new AssertionError("no exception");
    }

    @Test public void postBranches() throws IOException {
        assertEquals(3.0, post(200, "{\"ok\":true,\"claim\":3}").get("claim"));
        IOException refused = postFails(409, "{\"ok\":false,\"error\":\"camera_in_use\",\"seen_ago\":12.7}");
        assertTrue(refused instanceof AppLogin.Refused);
        assertEquals("camera_in_use", ((AppLogin.Refused) refused).error);
        assertEquals(Integer.valueOf(12), ((AppLogin.Refused) refused).seenAgo);
        assertEquals("kameran används av en annan mobil", refused.getMessage());
        assertTrue(postFails(200, "{\"ok\":\"yes\"}") instanceof AppLogin.Refused);
        assertTrue(postFails(404, "<html>nope</html>") instanceof AppLogin.NotSupported);
        assertTrue(postFails(200, "{\"answer\":1}") instanceof AppLogin.NotSupported);
        IOException plain = postFails(500, "");
        assertEquals(IOException.class, plain.getClass());
        assertEquals("jalnelia.se svarade 500", plain.getMessage());
    }

    @Test public void parseLoginKeepsNamedCamerasAndFallsBackToTheFirst() throws IOException {
        AppLogin.Login l = AppLogin.parseLogin(MiniJson.parseObject("{\"tracker\":{\"id\":4,\"name\":\"Hall\"},"
                + "\"server\":\" wss://x/y \",\"id\":9,\"cameras\":[{\"id\":0,\"name\":\"noll\"},{\"id\":3},"
                + "{\"id\":5,\"name\":\"Fem\",\"held_by_other\":true,\"seen_ago\":150},{\"id\":6,\"name\":\"Sex\"}]}"));
        assertEquals(2, l.cameras.size());
        assertEquals(5, l.id);
        assertEquals("wss://x/y", l.server);
        assertEquals("Fem · används av en annan mobil (aktiv för 3 min sedan)", l.camera(5).toString());
        assertEquals("Sex", l.camera(6).toString());
        assertNull(AppLogin.parseLogin(MiniJson.parseObject("{\"tracker\":{},\"cameras\":[],\"server\":\"http://x\"}")).server);
        try {
            AppLogin.parseLogin(MiniJson.parseObject("{\"cameras\":[]}"));
            fail();
        } catch (IOException expected) {
            assertEquals("oväntat svar från jalnelia.se", expected.getMessage());
        }
    }

    @Test public void codeFromText() {
        assertEquals("123456", AppLogin.codeFromText(" 123456 "));
        assertEquals("98765", AppLogin.codeFromText("https://x.se/a?b=1&kod=98765#top"));
        assertEquals("1234567", AppLogin.codeFromText("https://x.se/cam/1234567/?x=1"));
        assertNull(AppLogin.codeFromText("1234"));
        assertNull(AppLogin.codeFromText("1234567890123"));
        assertNull(AppLogin.codeFromText("https://x.se/?kod=12345x"));
        assertNull(AppLogin.codeFromText(null));
    }
}
