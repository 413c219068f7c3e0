/*
 * Checks ServerLink's messages against the running tracking server and tests two static helpers.
 * The first test reads what the server logged after a mark, so Host.server must run before it. The
 * second needs no network and checks the calibration message text and overlay parsing directly.
 */
package se.jalnelia.bolltest;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ServerLink's wire format, against the stand-in tracking server. */
public class LinkRulesTest {

    @Test public void offerFrameWritesRowsRoundedAndDropsWhileClosed() throws Exception {
        Host.server();
        int mark = Host.logSize();
        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("type", "ignored");
        hello.put("camera_id", 99);
        // The spaces around the address check that it is trimmed. The hello's type and camera_id
        // show which keys the link overrides: the logged hello has type hello and role camera,
        // while camera_id 99 passes through.
        ServerLink l = new ServerLink(" ws://127.0.0.1:8765/track ", hello, () -> 5.0, new ServerLink.Listener() {
            @Override public void onLinkState(String state, String detail) {}
            @Override public void onMessage(String type, Map<String, Object> message) {}
        });
        // Before start the link is closed, so this frame is counted as dropped rather than queued.
        l.offerFrame(1, 1, new double[0][], -1);
        assertEquals(1, l.framesDropped());
        l.start();
        // Polls up to 5 s (100 × 50 ms) for the connection to open.
        for (int i = 0; i < 100 && !l.isOpen(); i++) Thread.sleep(50);
        assertTrue(l.isOpen());
        l.offerFrame(7, 12.34567, new double[][]{{1.234, 2.345, 3.6, 4.4, 0.12345, 0.456, 7.6, 33, 44.4, 0.12345}}, 3);
        for (int i = 0; i < 100 && l.framesSent() == 0; i++) Thread.sleep(20);
        assertEquals(1, l.framesSent());
        Map<String, Object> sentHello = Host.sent(mark, "hello");
        assertEquals("camera", sentHello.get("role"));
        // MiniJson reads every number as a double, so 99 comes back as 99.0.
        assertEquals(99.0, sentHello.get("camera_id"));
        Map<String, Object> f = (Map<String, Object>) MiniJson.list(Host.sent(mark, "frames"), "frames").get(0);
        assertEquals(7.0, f.get("fi"));
        // The time 12.34567 is sent with three decimals, 12.346.
        assertEquals(12.346, f.get("t"));
        assertEquals(3.0, f.get("b"));
        // The row shows a precision per column: two decimals for the first two (2.345 to 2.35) and
        // the sixth (0.456 to 0.46), whole numbers for the third, fourth and seventh to ninth (3.6
        // to 4.0, 44.4 to 44.0), and three decimals for the fifth and tenth (0.12345 to 0.123).
        assertEquals(Arrays.asList(1.23, 2.35, 4.0, 4.0, 0.123, 0.46, 8.0, 33.0, 44.0, 0.123),
                MiniJson.list(f, "c").get(0));
        l.stop();
    }

    @Test public void calibrationMessageAndOverlay() {
        Map<String, double[]> pts = new LinkedHashMap<>();
        pts.put("c_rf", new double[]{0.5, 0.25});
        pts.put("c_ln", new double[]{0.1, 0.9});
        Map<String, Object> m = ServerLink.calibrationMessage(640, 360, pts, null);
        assertEquals("{\"type\":\"calibrate\",\"image\":{\"width\":640,\"height\":360},\"points\":["
                + "{\"id\":\"c_rf\",\"u\":0.5,\"v\":0.25},{\"id\":\"c_ln\",\"u\":0.1,\"v\":0.9}]}", MiniJson.write(m));
        // A non-null last argument adds focal_px; null, as above, leaves the key out.
        assertEquals(1.5, ServerLink.calibrationMessage(1, 1, pts, 1.5).get("focal_px"));
        List<float[]> lines = ServerLink.overlay(MiniJson.parseObject(
                "{\"overlay\":[[[1,2],[3,4],\"x\",[5]],[[9,9]],[[1,1],[2,2],[3,3]]]}"));
        assertEquals(2, lines.size());
        assertArrayEquals(new float[]{1, 2, 3, 4}, lines.get(0), 0);
        assertEquals(6, lines.get(1).length);
        // A missing overlay key gives null, while an empty list gives a non-null result, so the
        // two cases can be told apart.
        assertNull(ServerLink.overlay(MiniJson.parseObject("{}")));
        assertFalse(ServerLink.overlay(MiniJson.parseObject("{\"overlay\":[]}")) == null);
    }
}
