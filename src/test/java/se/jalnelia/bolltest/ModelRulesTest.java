/*
 * Checks BallModel, YuvGrid and MotionDetector with synthetic inputs. model builds a model message
 * by hand whose only nonzero first-layer weight sits at feature n - 5, so a test steers the output
 * through that one feature. frame and detect build 160×90 luma frames with a bright square on a
 * flat background and pass them on with 80×45 chroma planes filled with 128.
 */
package se.jalnelia.bolltest;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The classifier, the grid and the motion detector that tracking rests on. */
public class ModelRulesTest {

    /** A one-unit model whose output follows the patch's spread with weight w. */
    static BallModel model(float w) {
        // The feature count is N×N×3 values plus eight more; W1 holds one single-weight row per
        // feature, which gives one hidden unit.
        int n = BallModel.N * BallModel.N * 3 + 8;
        List<Object> w1 = new ArrayList<>(), mu = new ArrayList<>(), sd = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            w1.add(Collections.singletonList(i == n - 5 ? (double) w : 0.0));
            mu.add(0.0);
            sd.add(1.0);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("W1", w1);
        // b1, W2 and b2 are set so that an all-zero feature vector gives probability 0.5 in the
        // test below.
        d.put("b1", Collections.singletonList(1.0));
        d.put("W2", Collections.singletonList(1.0));
        d.put("b2", -1.0);
        d.put("mu", mu);
        d.put("sd", sd);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("model", d);
        m.put("threshold", 0.7);
        return BallModel.fromMessage(m);
    }

    @Test public void modelSizesAndProbability() {
        BallModel m = model(0f);
        assertEquals(0.7, m.threshold, 0);
        float[] f = new float[BallModel.N * BallModel.N * 3 + 8];
        assertEquals(0.5, m.prob(f), 1e-9);
        f[f.length - 5] = 2f;
        // Setting feature n - 5 to 2 with weight 1 must lift the probability above 0.8.
        assertTrue(model(1f).prob(f) > 0.8);
        MotionDetector.Candidate c = TrackerRulesTest.at(20, 20);
        c.right = c.left + 9;
        c.bottom = c.top + 5;
        assertEquals(22, BallModel.side(c), 0);
        Map<String, Object> bad = new LinkedHashMap<>();
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("W1", List.of(List.of(1.0)));
        d.put("b1", List.of(1.0));
        d.put("W2", List.of(1.0));
        d.put("mu", List.of(0.0));
        d.put("sd", List.of(1.0));
        bad.put("model", d);
        try {
            // This model has one input instead of N×N×3 + 8 and no b2, and fromMessage must refuse
            // it. The exact user-facing message is compared, so rewording it breaks this check.
            BallModel.fromMessage(bad);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("modellen har fel storlek", e.getMessage());
        }
    }

    @Test public void gridFactors() {
        assertEquals(1, YuvGrid.factorFor(640, 360, 640), 0);
        // The factor is the source-to-grid scale: 1280 to 640 gives 2, 1920 to 1280 gives 1.5, and
        // 1920 to 640 gives 3. 1922 wide, just over 1.5 times 1280, gives 2 rather than 1.5.
        assertEquals(2, YuvGrid.factorFor(1280, 720, 640), 0);
        assertEquals(1.5, YuvGrid.factorFor(1920, 1080, 1280), 0);
        assertEquals(2, YuvGrid.factorFor(1922, 1080, 1280), 0);
        assertEquals(3, YuvGrid.factorFor(1920, 1080, 640), 0);
        YuvGrid g = new YuvGrid(1280, 720, 640);
        assertEquals(640, g.width);
        assertEquals(360, g.height);
        assertEquals(3.0, g.toSource(1), 0);
    }

    /**
     * Luma plane of w×h bytes set to bg, with a side×side square of val whose top-left corner is
     * at column bx, row by. The square must fit inside the frame, or the index runs past the
     * array.
     */
    static byte[] frame(int w, int h, int bg, int bx, int by, int side, int val) {
        byte[] y = new byte[w * h];
        java.util.Arrays.fill(y, (byte) bg);
        for (int r = by; r < by + side; r++) for (int c = bx; c < bx + side; c++) y[r * w + c] = (byte) val;
        return y;
    }

    static MotionDetector.Result detect(MotionDetector d, byte[] y) {
        // The chroma planes are half the luma width and height (80×45 for 160×90), filled with
        // 128, the neutral chroma value in YUV.
        byte[] u = new byte[80 * 45], v = new byte[80 * 45];
        java.util.Arrays.fill(u, (byte) 128);
        java.util.Arrays.fill(v, (byte) 128);
        return d.detect(y, 160, 90, u, v, 80);
    }

    @Test public void detectorWarmsUpFindsMoversAndSeesGlobalChange() {
        MotionDetector d = new MotionDetector();
        // The first two frames only warm the detector up. The square moves 10 px per frame, so the
        // third frame holds a mover.
        assertTrue(detect(d, frame(160, 90, 80, 10, 40, 5, 220)).warmingUp);
        assertTrue(detect(d, frame(160, 90, 80, 20, 40, 5, 220)).warmingUp);
        MotionDetector.Result r = detect(d, frame(160, 90, 80, 30, 40, 5, 220));
        assertFalse(r.warmingUp);
        assertEquals(1, r.candidates.size());
        // The 5 px square with its corner at 30,40 has its centre at 32,42, and that is the
        // reported position.
        assertEquals(32, r.candidates.get(0).x, 0.01);
        assertEquals(42, r.candidates.get(0).y, 0.01);
        // Two fifths of the picture change at once (a light, the camera): no candidates.
        r = detect(d, frame(160, 90, 80, 0, 0, 64, 200));
        assertTrue(r.globalChange);
        assertTrue(r.candidates.isEmpty());
        // A size map whose cells allow 1 px balls turns the 5 px mover into a body.
        MotionDetector s = new MotionDetector();
        // Two cells with one value each per array give a valid map. Under it, the 5 px mover is
        // rejected by size instead of becoming a candidate.
        s.setSizeMap(2, 1, 80, 90, new float[]{0.5f, 0.5f}, new float[]{1, 1});
        assertTrue(s.hasSizeMap());
        for (int i = 0; i < 2; i++) detect(s, frame(160, 90, 80, 10 + 10 * i, 40, 5, 220));
        r = detect(s, frame(160, 90, 80, 30, 40, 5, 220));
        assertEquals(0, r.candidates.size());
        assertEquals(1, r.rejectedSize);
        // With both arrays zeroed, the mover is kept again and gets sizeFit 0.3.
        s.setSizeMap(2, 1, 80, 90, new float[]{0, 0}, new float[]{0, 0});
        r = detect(s, frame(160, 90, 80, 40, 40, 5, 220));
        assertEquals(0.3, r.candidates.get(0).sizeFit, 0);
        // Three cells with only one value per array leave hasSizeMap false, so the earlier map is
        // gone too.
        s.setSizeMap(3, 1, 80, 90, new float[]{1}, new float[]{1});
        assertFalse(s.hasSizeMap());
    }

    @Test public void gridAveragesSourceCells() {
        YuvGrid g = new YuvGrid(8, 4, 4);
        byte[] y = new byte[32];
        for (int i = 0; i < 32; i++) y[i] = (byte) ((i % 8) < 2 ? 100 : 20);
        // The grid is half the source width, so cell 0 covers source columns 0–1 (all 100) and
        // cell 1 covers columns 2–3 (all 20). Each cell holds exactly its own block's value.
        g.fillLuma(ByteBuffer.wrap(y), 8, 1);
        assertEquals(100, g.y[0] & 0xff);
        assertEquals(20, g.y[1] & 0xff);
    }
}
