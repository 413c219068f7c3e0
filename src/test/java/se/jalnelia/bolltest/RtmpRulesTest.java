/*
 * Tests RtmpClient's pieces one at a time: target URL parsing, AMF encoding and reading, Annex B
 * NAL splitting and AVCC conversion, chunked sending to a real RTMP peer, and BitrateControl's
 * step responses. Only the chunking test needs Host.rtmp. It reads back the peer's FLV recording
 * and walks its tags to show that frames larger than one chunk arrive whole.
 */
package se.jalnelia.bolltest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The parts Sändning+ rests on: RTMP addresses, AMF, NAL units, chunking and the bitrate control. */
public class RtmpRulesTest {

    /**
     * Returns the message of the IOException from parse and fails the test if parse accepts the
     * input. The final return is never reached, because fail throws.
     */
    private static String parseError(String url, String key) {
        try {
            RtmpClient.Target.parse(url, key);
        } catch (IOException e) {
            return e.getMessage();
        }
        fail(url);
        return null;
    }

    @Test public void targetParse() throws IOException {
        // Spaces around both arguments are trimmed, a trailing slash is dropped from app and
        // tcUrl, and rtmp without a port uses 1935.
        RtmpClient.Target t = RtmpClient.Target.parse(" rtmp://h.se/live/ ", " k1 ");
        assertEquals("h.se", t.host);
        assertEquals(1935, t.port);
        assertEquals("live", t.app);
        assertEquals("rtmp://h.se/live", t.tcUrl);
        assertEquals("k1", t.stream);
        // With an empty key, the last path segment becomes the stream key and the query string
        // stays on the app. rtmps without a port gets 443.
        t = RtmpClient.Target.parse("rtmps://h.se:444/app/inst/key9?x=1", "");
        assertTrue(t.tls);
        assertEquals(444, t.port);
        assertEquals("app/inst?x=1", t.app);
        assertEquals("key9", t.stream);
        assertEquals(443, RtmpClient.Target.parse("rtmps://h.se/live", "k").port);
        // The error texts are user-facing messages compared word for word.
        assertEquals("Serveradressen ska börja med rtmp:// eller rtmps://", parseError("http://h/live", "k"));
        assertEquals("Strömnyckeln saknas", parseError("rtmp://h", ""));
        assertEquals("Serveradressen saknar applikation (till exempel /live)", parseError("rtmp://h/", "k"));
        assertEquals("Serveradressen går inte att läsa", parseError("rtmp://h h/live", "k"));
    }

    @Test public void amfWritesWhatItsReaderReads() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("code", "NetStream.Publish.Start");
        inner.put("n", 3);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        RtmpClient.Amf.write(b, "onStatus");
        RtmpClient.Amf.write(b, 2.5);
        RtmpClient.Amf.write(b, null);
        RtmpClient.Amf.write(b, true);
        RtmpClient.Amf.write(b, inner);
        RtmpClient.Amf.writeEcma(b, inner);
        byte[] bytes = b.toByteArray();
        // The first value is an AMF0 string: marker 0x02, a two-byte big-endian length of 8, then
        // the characters of onStatus.
        assertArrayEquals(new byte[]{0x02, 0, 8, 'o', 'n'}, java.util.Arrays.copyOf(bytes, 5));
        RtmpClient.Amf.Reader r = new RtmpClient.Amf.Reader(bytes, 0);
        // Values come back in write order. Numbers read as Double, so the int 3 inside the map
        // returns as 3.0, and the plain object and the ECMA array decode to equal maps.
        assertEquals("onStatus", r.read());
        assertEquals(2.5, r.read());
        assertNull(r.read());
        assertEquals(true, r.read());
        Map<?, ?> m = (Map<?, ?>) r.read();
        assertEquals("NetStream.Publish.Start", m.get("code"));
        assertEquals(3.0, m.get("n"));
        assertEquals(m, r.read());
        assertFalse(r.more());
    }

    @Test public void nalUnitsSplitFindAndAvcc() {
        byte[] annexB = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x09, 0, 0, 0, 1, 0x65, 7, 0, 0, 8};
        // split gives start and end offsets for each unit after its 3- or 4-byte start code: 4–7,
        // 10–12, 16–17 and 21–26. The 0,0 inside the last unit stays, because an 8 follows it
        // rather than a 1.
        assertArrayEquals(new int[]{4, 7, 10, 12, 16, 17, 21, 26}, RtmpClient.Nal.split(annexB, 0, annexB.length));
        // find returns the first unit of the given type (the low five bits of its first byte):
        // 0x68 is type 8. There is no type 6 unit, hence null.
        assertArrayEquals(new byte[]{0x68, 3}, RtmpClient.Nal.find(annexB, 8));
        assertNull(RtmpClient.Nal.find(annexB, 6));
        // Only the 0x65 unit is kept; the 0x67, 0x68 and 0x09 units are dropped, and the kept unit
        // is prefixed with its 4-byte big-endian length, 5.
        assertArrayEquals(new byte[]{0, 0, 0, 5, 0x65, 7, 0, 0, 8}, RtmpClient.Nal.toAvcc(annexB, 0, annexB.length));
        // A range with no start code comes back as one unit spanning it, here offsets 1 to 3.
        assertArrayEquals(new int[]{1, 3}, RtmpClient.Nal.split(new byte[]{9, 9, 9}, 1, 3));
    }

    @Test public void bigFramesGoOutInChunksTheRealPeerReassembles() throws Exception {
        File rec = Host.rtmp();
        byte[] sps = {0x67, 0x42, 0, 0x1e}, pps = {0x68, (byte) 0xce};
        // A 4-byte start code, then a 0x65 unit of 10000 bytes whose payload bytes are 1 to 251,
        // never 0. So no false start code can appear and the unit must span many chunks.
        byte[] frame = new byte[10_004];
        frame[3] = 1;
        frame[4] = 0x65;
        for (int i = 5; i < frame.length; i++) frame[i] = (byte) (i % 251 + 1);
        RtmpClient c = new RtmpClient("rtmp://127.0.0.1/live", "chunks", 5000);
        c.sendVideoConfig(sps, pps, 0);
        assertTrue(c.sendVideo(0, frame, 0, frame.length, true));
        assertTrue(c.sendVideo(40, frame, 0, frame.length, false));
        // Waits up to 2 s until both frames, about 20000 bytes, have been sent.
        for (int i = 0; i < 100 && c.sentBytes() < 20_000; i++) Thread.sleep(20);
        c.close();
        // Gives the peer time to finish writing the recording after close.
        Thread.sleep(300);
        File[] files = rec.listFiles((d, n) -> n.startsWith("chunks"));
        byte[] flv = Files.readAllBytes(files[files.length - 1].toPath());
        // Tag 9 (video) of 5 + 4 + 10,000 bytes, whole: FLV header, then tags.
        int at = 13, videos = 0;
        while (at + 11 <= flv.length) {
            int size = ((flv[at + 1] & 0xff) << 16) | ((flv[at + 2] & 0xff) << 8) | (flv[at + 3] & 0xff);
            // Video data is a 5-byte FLV video header, a 4-byte AVCC length and the 10000-byte
            // unit, 10009 in all. Byte 9 of the data is 0x65 and the last byte must equal
            // frame[10003].
            if (flv[at] == 9 && size == 10_009) {
                videos++;
                assertEquals(0x65, flv[at + 11 + 9]);
                assertEquals((byte) (10_003 % 251 + 1), flv[at + 11 + size - 1]);
            }
            at += 11 + size + 4;
        }
        assertEquals(2, videos);
    }

    @Test public void bitrateCutsHoldsAndRecovers() {
        BitrateControl b = new BitrateControl(2_000_000);
        // The floor is a quarter of the start rate, 500000 for 2000000, but never below 500000, as
        // the 600000 case shows.
        assertEquals(500_000, b.floor);
        // A tick returns the new rate, or 0 for no change. At 800 it cuts 30% (2000000 to
        // 1400000), holds for two ticks, then cuts to 980000. At 50 it rises 15% on the fifth tick
        // (to 1127000). After a 250 tick and four ticks of 0, the next tick rises to 1296050.
        assertEquals(0, b.tick(100));
        assertEquals(1_400_000, b.tick(800));
        assertEquals(0, b.tick(800));
        assertEquals(0, b.tick(800));
        assertEquals(980_000, b.tick(800));
        for (int i = 0; i < 4; i++) assertEquals(0, b.tick(50));
        assertEquals(1_127_000, b.tick(50));
        assertEquals(0, b.tick(250));
        for (int i = 0; i < 4; i++) b.tick(0);
        assertEquals(1_296_050, b.tick(0));
        BitrateControl low = new BitrateControl(600_000);
        assertEquals(500_000, low.floor);
        // The cut from 600000 (0.7 × 600000 = 420000) is clamped to the floor of 500000, and
        // further high ticks change nothing.
        assertEquals(500_000, low.tick(900));
        for (int i = 0; i < 5; i++) assertEquals(0, low.tick(900));
    }
}
