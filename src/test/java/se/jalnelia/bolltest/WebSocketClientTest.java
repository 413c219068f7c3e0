/*
 * Tests WebSocketClient against a hand-written server that runs on a local socket in another
 * thread. In the first test, that server completes the handshake using
 * WebSocketClient.expectedAccept, reads the client's frames with readFrame and writes its own with
 * frame. It records what it saw as one string, which the main thread compares after its own
 * readText checks. The second test answers with a wrong Sec-WebSocket-Accept and expects the
 * constructor to throw an IOException whose message names Accept.
 */
package se.jalnelia.bolltest;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WebSocketClientTest {

    /** One frame as the client sent it: {opcode, fin, masked} and the unmasked payload. */
    private static byte[] readFrame(DataInputStream in, int[] head) throws Exception {
        int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
        int n = b1 & 0x7f;
        // Only the 7-bit length and its 16-bit form, flagged by 126, are read, so payloads here
        // must stay under 65536 bytes.
        if (n == 126) n = in.readUnsignedShort();
        byte[] mask = new byte[4];
        if ((b1 & 0x80) != 0) in.readFully(mask);
        byte[] data = new byte[n];
        in.readFully(data);
        for (int i = 0; i < n; i++) data[i] ^= mask[i & 3];
        head[0] = b0 & 0x0f;
        // b0 and b1 are 0 to 255, so a shift by 7 leaves only the top bit as 0 or 1; for example,
        // 0x81 gives op 1 and fin 1.
        head[1] = b0 >> 7;
        head[2] = b1 >> 7;
        return data;
    }

    /**
     * The caller passes FIN and opcode as one byte, for example 0x89 for a final ping; the single
     * length byte fits only payloads up to 125 UTF-8 bytes.
     */
    private static void frame(OutputStream out, int first, String text) throws Exception {
        byte[] d = text.getBytes(StandardCharsets.UTF_8);
        out.write(new byte[]{(byte) first, (byte) d.length});
        out.write(d);
    }

    @Test public void framingMaskingFragmentsPingAndClose() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> {
                try (Socket s = ss.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    String key = null;
                    // Headers end at the blank line; the key is what follows the 18 characters of
                    // Sec-WebSocket-Key:, trimmed.
                    for (String l = r.readLine(); !l.isEmpty(); l = r.readLine())
                        if (l.startsWith("Sec-WebSocket-Key:")) key = l.substring(18).trim();
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + WebSocketClient.expectedAccept(key) + "\r\n\r\n").getBytes());
                    // The reader above holds no frame bytes, because the client sends its first
                    // frame only after its constructor has read the 101 reply.
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    int[] h = new int[3];
                    String hello = new String(readFrame(in, h), StandardCharsets.UTF_8);
                    StringBuilder b = new StringBuilder(hello + " op" + h[0] + " fin" + h[1] + " mask" + h[2]);
                    frame(out, 0x01, "hej ");          // first fragment
                    frame(out, 0x89, "p1");            // a ping between the fragments
                    frame(out, 0x80, "då");            // last fragment
                    frame(out, 0x82, "binär");         // skipped by readText
                    frame(out, 0x81, "två");
                    // This read runs only after all frames are written; by then the client must
                    // have answered ping p1 with a pong, which has opcode 10.
                    b.append(" pong:").append(new String(readFrame(in, h), StandardCharsets.UTF_8)).append(" op").append(h[0]);
                    out.write(new byte[]{(byte) 0x88, 2, 0x03, (byte) 0xe8});
                    byte[] close = readFrame(in, h);
                    // The status is big-endian: (0x03 << 8) | 0xe8 = 1000.
                    b.append(" close op").append(h[0]).append(" code").append(((close[0] & 0xff) << 8) | (close[1] & 0xff));
                    return b.toString();
                } catch (Exception e) {
                    // The error text becomes the result, so the last assertion shows it instead of
                    // failing blindly.
                    return e.toString();
                }
            });
            WebSocketClient ws = new WebSocketClient(URI.create("ws://127.0.0.1:" + ss.getLocalPort() + "/t"), 3000);
            ws.sendText("hallo");
            assertEquals("hej då", ws.readText());
            assertEquals("två", ws.readText());
            assertNull(ws.readText());
            assertEquals("hallo op1 fin1 mask1 pong:p1 op10 close op8 code1000", seen.get());
        }
    }

    @Test public void wrongAcceptIsRefused() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            CompletableFuture.runAsync(() -> {
                try (Socket s = ss.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("HTTP/1.1 101 OK\r\nSec-WebSocket-Accept: x\r\n\r\n".getBytes());
                    // Keeps the socket open so the client fails on the Accept check and not on a
                    // closed connection.
                    Thread.sleep(200);
                } catch (Exception ignored) {}
            });
            try {
                new WebSocketClient(URI.create("ws://127.0.0.1:" + ss.getLocalPort()), 3000);
                throw new AssertionError("accepted");
            } catch (java.io.IOException e) {
                assertTrue(e.getMessage().contains("Accept"));
            }
        }
    }
}
