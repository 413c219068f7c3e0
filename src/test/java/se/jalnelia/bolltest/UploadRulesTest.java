/*
 * Plain JUnit checks of the upload helpers. They cover PersonDecode's input packing, box decoding,
 * overlap and timing slots; PersonDetector on the bundled asset; Crops cutting NV21 crops, merging
 * requests, packing and cover tests; ClipBuffer's ring of frames; and Sampler's token budget.
 * flat() gives a WindowModel.Frame with fixed chroma and luma that alternates by column, for the
 * crop tests.
 */
package se.jalnelia.bolltest;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The parts the uploads rest on: person decoding, crops, the clip ring and the sample budget. */
public class UploadRulesTest {

    @Test public void personInputDecodeIouAndSlots() throws Exception {
        float[] in = new float[3 * 416 * 416];
        // A 2×1 image goes into three 416×416 float planes in blue, green, red order, with values
        // left at 0–255. For 0xff102030, blue 0x30 lands at in[0]; index 416 is row 1, outside the
        // image, so it holds PAD.
        PersonDecode.input(new int[]{0xff102030, 0xff405060}, 2, 1, in);
        assertEquals(0x30, in[0], 0);
        assertEquals(0x20, in[416 * 416], 0);
        assertEquals(0x40, in[2 * 416 * 416 + 1], 0);
        assertEquals(PersonDecode.PAD, in[416], 0);
        float[][] rows = new float[3549][6];
        // 3549 = 52² + 26² + 13², the cells for strides 8, 16 and 32 on 416, so row 2704 starts
        // stride 16. Scores come out as products: 0.9·0.9 = 0.81, 0.8·1 = 0.8, 0.5·0.5 = 0.25
        // (kept at threshold 0.25), and 0.5·0.4 = 0.2 (dropped).
        rows[0] = new float[]{0.5f, 0.5f, 0, 0, 0.9f, 0.9f};            // stride 8, cell (0, 0): 8×8 at 4,4
        rows[1] = new float[]{0.5f, 0.5f, 0, 0, 0.5f, 0.5f};            // cell (1, 0): overlaps less than half
        rows[2704] = new float[]{0.5f, 0.5f, 1, 1, 0.8f, 1f};           // stride 16, cell (0, 0)
        rows[2] = new float[]{0.5f, 0.5f, 0, 0, 0.5f, 0.4f};            // under the threshold
        List<float[]> boxes = PersonDecode.decode(rows, 0.25f, 0.5f, 10);
        assertEquals(3, boxes.size());
        // Boxes are x, y, w, h, score, sorted by score; row 1's box at centre (12, 4) overlaps the
        // first with IoU 1/3, under 0.5, so it survives.
        assertArrayEquals(new float[]{0, 0, 8, 8, 0.81f}, boxes.get(0), 1e-5f);
        assertEquals(0.8f, boxes.get(1)[4], 1e-6);
        // Width is 16·e¹ for the stride-16 row.
        assertEquals(16 * (float) Math.E, boxes.get(1)[2], 1e-3);
        // The last argument caps how many boxes are returned.
        assertEquals(1, PersonDecode.decode(rows, 0.25f, 0.5f, 1).size());
        // Overlap 1×2 = 2 and union 4 + 4 − 2 = 6 give 1/3; boxes of zero area give 0.
        assertEquals(1 / 3f, PersonDecode.iou(new float[]{0, 0, 2, 2}, new float[]{1, 0, 2, 2}), 1e-6);
        assertEquals(0, PersonDecode.iou(new float[]{0, 0, 0, 0}, new float[]{0, 0, 0, 0}), 0);
        // 950 is before the start at 1000, so slotOf gives −1; phaseOf still gives 50. For 1350:
        // (1350 − 1000) / 100 = 3.
        assertEquals(-1, PersonDecode.slotOf(950, 1000, 100));
        assertEquals(50, PersonDecode.phaseOf(950, 1000, 100), 1e-9);
        assertEquals(3, PersonDecode.slotOf(1350, 1000, 100));
    }

    @Test public void standInModelFindsADarkUprightBlock() throws Exception {
        int w = 416, h = 234;
        int[] argb = new int[w * h];
        Arrays.fill(argb, 0xff835a44);
        // A 14×65 dark block at x 200–213 and y 100–164, centred near (207, 132), on a flat
        // background.
        for (int y = 100; y < 165; y++) for (int x = 200; x < 214; x++) argb[y * w + x] = 0xff282828;
        // try-with-resources closes the detector; its model is read from src/main/assets.
        try (PersonDetector d = new PersonDetector(Files.readAllBytes(Paths.get("src/main/assets", PersonDetector.ASSET)))) {
            List<float[]> found = d.detect(argb, w, h);
            assertFalse(found.isEmpty());
            float[] b = found.get(0);
            // Centre is x + w/2 and y + h/2, each within 8 px.
            assertEquals(207, b[0] + b[2] / 2, 8);
            assertEquals(132, b[1] + b[3] / 2, 8);
            Arrays.fill(argb, 0xff835a44);
            assertTrue(d.detect(argb, w, h).isEmpty());
        }
    }

    static WindowModel.Frame flat(int w, int h, int y) {
        return new WindowModel.Frame() {
            @Override public int width() { return w; }
            @Override public int height() { return h; }
            @Override public int y(int x, int row) { return y + x % 2; }
            @Override public int u(int x, int row) { return 100; }
            @Override public int v(int x, int row) { return 200; }
        };
    }

    @Test public void cropsCutMergePackAndCover() {
        // The box −10.5, 10.2, 100.4, 60 becomes 0, 10, 101, 60: the left edge is clamped to 0,
        // the right rounded up, the top rounded down. The 101-wide span yields w 100.
        Crops.Crop c = Crops.cut(flat(640, 360, 50), new double[]{-10.5, 10.2, 100.4, 60}, "a");
        assertArrayEquals(new int[]{0, 10, 101, 60}, c.box);
        assertEquals(100, c.w);
        assertEquals(50, c.h);
        // NV21 takes w·h bytes of luma plus half as many of chroma (7500 in all); after the luma,
        // V (200) comes before U (100).
        assertEquals(100 * 50 * 3 / 2, c.nv21.length);
        assertEquals(200, c.nv21[100 * 50] & 0xff);      // V first
        assertEquals(100, c.nv21[100 * 50 + 1] & 0xff);
        // With the extra arguments 400 and 200, a 100×340 box comes out at 50×170.
        Crops.Crop tall = Crops.cut(flat(640, 360, 50), new double[]{0, 0, 100, 340}, "t", 400, 200);
        assertEquals(50, tall.w);
        assertEquals(170, tall.h);
        // A box only 7 wide yields no crop.
        assertNull(Crops.cut(flat(640, 360, 50), new double[]{0, 0, 7, 100}, "x"));
        // The first and third wants overlap (0–10 and 2–12) and merge into 0, 0, 12, 10, keeping
        // id "near" and playerH 8; "far" stays separate and comes second.
        List<Crops.Want> merged = Crops.merge(Arrays.asList(
                new Crops.Want(new double[]{0, 0, 10, 10}, null, 5, 3),
                new Crops.Want(new double[]{100, 0, 110, 10}, "far", 5, 2),
                new Crops.Want(new double[]{2, 0, 12, 10}, "near", 8, 1)), 1);
        assertEquals(2, merged.size());
        assertEquals("near", merged.get(0).id);
        assertArrayEquals(new double[]{0, 0, 12, 10}, merged.get(0).b, 0);
        assertEquals(8, merged.get(0).playerH, 0);
        byte[] packed = Crops.pack(new byte[]{7, 8}, Arrays.asList(new byte[]{1}, new byte[]{2, 3}));
        // The packed bytes are 0, 0, 0, 2, then the first array, then each list entry in order.
        assertArrayEquals(new byte[]{0, 0, 0, 2, 7, 8, 1, 2, 3}, packed);
        List<double[]> cover = Collections.singletonList(new double[]{0, 0, 50, 50});
        // Against the cover 0, 0, 50, 50, the first box overlaps 10×10 of its 20×20 and counts as
        // covered; the second overlaps 5×5 of 15×15 and does not. A null cover list is never
        // covering.
        assertTrue(Crops.covered(new double[]{40, 40, 60, 60}, cover));
        assertFalse(Crops.covered(new double[]{45, 45, 60, 60}, cover));
        assertFalse(Crops.covered(new double[]{0, 0, 1, 1}, null));
        // 0, 0, 100, 200 grows by 15 px on each side, 40 above and 30 below.
        assertArrayEquals(new double[]{-15, -40, 115, 230}, Crops.around(new double[]{0, 0, 100, 200}), 1e-9);
    }

    @Test public void clipRingKeepsTheNewestAndFindsAround() {
        ClipBuffer clip = new ClipBuffer(4, 4, 2);
        // An empty ring has newest NaN, and around returns null.
        assertTrue(Double.isNaN(clip.newest()));
        assertNull(clip.around(0, 1, 1));
        ByteBuffer u = ByteBuffer.wrap(new byte[]{1, 2});
        for (int i = 0; i < 6; i++) {
            byte[] y = new byte[10];
            Arrays.fill(y, (byte) i);
            // Frame i is stamped i·33 ms and its luma filled with i, so the last is 165.
            clip.store(i * 33.0, ByteBuffer.wrap(y), 5, u, ByteBuffer.wrap(new byte[1]), 2, 1);
        }
        assertEquals(165, clip.newest(), 0);
        // After six stores only four frames are reachable: recent(4) is −1 and the span is 165 −
        // 66 = 99.
        assertEquals(99, clip.spanMs(), 0);
        assertEquals(5, clip.frame(clip.recent(0)).y(3, 1));
        assertEquals(2, clip.frame(clip.recent(3)).y(0, 0));
        assertEquals(-1, clip.recent(4));
        // v reads 128 here.
        assertEquals(128, clip.frame(clip.recent(0)).v(3, 1));
        // around(100, 2, 5) returns five entries led by a[0] = 1; the entry at 1 + a[0] is the
        // frame at 99 ms. Asking for 300 ms, after the newest frame, gives null.
        int[] a = clip.around(100, 2, 5);
        assertEquals(1, a[0]);
        assertEquals(5, a.length);
        assertEquals(99, clip.time(a[1 + a[0]]), 0);
        assertNull(clip.around(300, 1, 1));
    }

    @Test public void samplerSpendsItsBudget() {
        Sampler s = new Sampler(1);
        List<MotionDetector.Candidate> all = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            MotionDetector.Candidate c = TrackerRulesTest.at(10 * i, 10);
            c.look = 0.5;
            all.add(c);
        }
        // An empty list yields no pick.
        assertNull(s.choose(Collections.emptyList(), null, 0, 6, 1));
        int picked = 0;
        // 100 calls at nearly the same instant let only five picks through, and chooseLearn then
        // gets nothing.
        for (int i = 0; i < 100; i++) if (s.choose(all, null, 0, 6, 1 + i) != null) picked++;
        assertEquals(5, picked);
        assertNull(s.chooseLearn(all));
        // A minute later six more tokens have come; learning picks searched windows first.
        all.get(2).searched = true;
        // An empty choose at 60 s + 1 ns moves the clock on so the budget refills.
        s.choose(Collections.emptyList(), null, 0, 6, 60_000_000_001L);
        Sampler.Pick learn = null;
        // Retried up to 20 times until a pick comes back; the result is index 1002 for the
        // searched candidate at position 2.
        for (int i = 0; i < 20 && learn == null; i++) learn = s.chooseLearn(all);
        assertNotNull(learn);
        assertEquals(1002, learn.index);
        assertEquals("sökning", learn.why);
    }
}
