/*
 * Plain JUnit tests of the tracking maths, with no Android runtime: BallTracker confirming,
 * coasting and dropping tracks, its hints and hand-over, BallSearch gating and placement, BusyMap
 * rise and leak, and ServerPick's selection. The helpers at, arc, tracker and feed build synthetic
 * candidates on a 640×360 grid and feed them at 30 frames a second, with frame i at 1 s + i·FRAME
 * ns. Other test classes reuse at.
 */
package se.jalnelia.bolltest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The tracker, the ball search and the busy map that tracking rests on. */
public class TrackerRulesTest {
    /**
     * One frame at 30 fps in nanoseconds: 1e9 / 30, rounded down.
     */
    static final long FRAME = 33_333_333L;

    /**
     * A 6×6 box around (x, y) with area 36 and fixed fill, aspect and contrast, so tests vary only
     * position and scores.
     */
    static MotionDetector.Candidate at(double x, double y) {
        MotionDetector.Candidate c = new MotionDetector.Candidate();
        c.x = x;
        c.y = y;
        c.left = (int) x - 3;
        c.right = (int) x + 3;
        c.top = (int) y - 3;
        c.bottom = (int) y + 3;
        c.area = 36;
        c.fill = 0.78;
        c.aspect = 1;
        c.contrast = 60;
        return c;
    }

    /** A ball thrown across a 640×360 grid: 400 px/s sideways, falling under 600 px/s². */
    static double[] arc(int i) {
        // Frame i in seconds; for example i = 30 gives t = 1 and the point (460, 130). y first
        // shrinks and then grows again as the t² term takes over.
        double t = i / 30.0;
        return new double[]{60 + 400 * t, 80 - 250 * t + 300 * t * t};
    }

    static BallTracker tracker() {
        BallTracker t = new BallTracker();
        t.setBounds(640, 360);
        return t;
    }

    static BallTracker.Output feed(BallTracker t, int i, MotionDetector.Candidate... cs) {
        // The candidates are copied into an ArrayList, so update receives a mutable list.
        return t.update(1_000_000_000L + i * FRAME, new ArrayList<>(Arrays.asList(cs)));
    }

    @Test public void confirmsAfterThreeHitsThenCoastsAndDrops() {
        BallTracker t = tracker();
        BallTracker.Output o = null;
        for (int i = 0; i < 3; i++) {
            o = feed(t, i, at(arc(i)[0], arc(i)[1]));
            // Frames 0 and 1 leave no confirmed track; the third hit, at frame 2, confirms one.
            assertEquals(i < 2 ? 0 : 1, o.confirmedTracks);
        }
        for (int i = 3; i < 12; i++) o = feed(t, i, at(arc(i)[0], arc(i)[1]));
        assertTrue(o.hasBall);
        assertFalse(o.predicted);
        int id = o.trackId;
        // Gone: predicted for at most 0.2 s, the track kept for 0.4 s.
        o = feed(t, 13);
        assertTrue(o.hasBall && o.predicted && o.trackId == id);
        assertEquals(arc(13)[0], o.x, 8);
        o = feed(t, 19);
        assertFalse(o.hasBall);
        assertEquals(1, o.tracks);
        o = feed(t, 25);
        assertEquals(0, o.tracks);
    }

    @Test public void hintsHoldOffTracksAwayFromThem() {
        BallTracker t = tracker();
        // A single hint at (600, 300), with third value 20, far from the arc keeps the ball from
        // being reported for 12 frames; a hint on frame 12's position, with value 40, lets it
        // through at once.
        t.setHints(new double[][]{{600, 300, 20}});
        BallTracker.Output o = null;
        for (int i = 0; i < 12; i++) o = feed(t, i, at(arc(i)[0], arc(i)[1]));
        assertFalse(o.hasBall);
        t.setHints(new double[][]{{arc(12)[0], arc(12)[1], 40}});
        o = feed(t, 12, at(arc(12)[0], arc(12)[1]));
        assertTrue(o.hasBall);
    }

    @Test public void handsOverToANewTrackWhereTheBallWasLost() {
        BallTracker t = tracker();
        BallTracker.Output o = null;
        for (int i = 0; i < 12; i++) o = feed(t, i, at(arc(i)[0], arc(i)[1]));
        int first = o.trackId;
        // Lost for two frames, then found again 30 px off the prediction: a new track.
        o = feed(t, 14, at(arc(14)[0] + 30, arc(14)[1]));
        o = feed(t, 15, at(arc(15)[0] + 30, arc(15)[1]));
        o = feed(t, 16, at(arc(16)[0] + 30, arc(16)[1]));
        assertTrue(o.hasBall);
        assertNotEquals(first, o.trackId);
        assertFalse(o.predicted);
    }

    @Test public void searchIsGatedByItsSwitchModelAndTrack() {
        BallSearch s = new BallSearch();
        YuvGrid g = new YuvGrid(64, 36, 64);
        BallModel m = ModelRulesTest.model(0f);
        BallTracker.Output seen = new BallTracker.Output();
        seen.hasBall = true;
        seen.x = 30;
        seen.y = 18;
        s.on = true;
        // search needs a sighting, a model and the switch on; each assertion removes one
        // condition, and windows stays 0 while any is missing.
        assertNull("no track yet", s.search(g, m, 1_000_000_000L));
        s.observe(1_000_000_000L, seen);
        assertNull("no model", s.search(g, null, 1_000_000_000L + FRAME));
        s.on = false;
        assertNull("switched off", s.search(g, m, 1_000_000_000L + FRAME));
        assertEquals(0, s.windows);
        s.on = true;
        // 2 s is a full second after the sighting at 1 s.
        assertNull("too long since the last sighting", s.search(g, m, 2_000_000_000L));
        assertEquals(0, s.windows);
        // One frame after the sighting, with every condition met, windows are counted.
        s.search(g, m, 1_000_000_000L + FRAME);
        assertTrue(s.windows > 0);
    }

    @Test public void searchCentresOnTheFallingBallsPath() {
        // Seen at rest at (320, 60), falling at 1500 px/s²: 0.4 s later it is 120 px lower.
        YuvGrid g = new YuvGrid(640, 360, 640);
        // Luma is 80 everywhere with neutral chroma 128; a 5×5 patch at luma 230 covers rows
        // 178–182 and columns 318–322, centred at (320, 180).
        Arrays.fill(g.y, (byte) 80);
        Arrays.fill(g.u, (byte) 128);
        Arrays.fill(g.v, (byte) 128);
        for (int r = 178; r < 183; r++) for (int c = 318; c < 323; c++) g.y[r * 640 + c] = (byte) 230;
        BallTracker.Output seen = new BallTracker.Output();
        seen.hasBall = true;
        seen.x = 320;
        seen.y = 60;
        seen.ay = 1500;
        BallSearch s = new BallSearch();
        s.on = true;
        s.observe(1_000_000_000L, seen);
        // ½·1500·0.4² = 120, so the expected y is 60 + 120 = 180, the patch centre, within 6 px.
        MotionDetector.Candidate c = s.search(g, ModelRulesTest.model(20f), 1_400_000_000L);
        assertEquals(180, c.y, 6);
    }

    @Test public void busyMapRisesWhereMoversAreAndLeaks() {
        BusyMap b = new BusyMap(160, 90, 16, 9);
        assertTrue(b.fits(160, 90));
        assertFalse(b.fits(320, 180));
        MotionDetector.Candidate player = at(15, 15), ball = at(150, 80);
        ball.ballScore = 0.9;
        // 31 updates at 0.1 s steps cover 0–3 s; time is passed in nanoseconds.
        for (int i = 0; i <= 30; i++) b.update(1_000_000_000L * i / 10, Arrays.asList(player, ball), BallTracker.MARK_SCORE);
        double busy = b.at(15, 15);
        // 1 − e^(−3/8) ≈ 0.313: the player's cell rises with 3 s of presence, while the ball
        // candidate with score 0.9 leaves its own cell at zero.
        assertEquals(1 - Math.exp(-3.0 / 8), busy, 1e-3);
        assertEquals(0, b.at(150, 80), 0);
        // An empty update at 13 s, 10 s after the last one, is expected to scale the cell by
        // e^(−1/8) ≈ 0.882.
        b.update(13_000_000_000L, Collections.emptyList(), BallTracker.MARK_SCORE);
        assertEquals(busy * Math.exp(-1.0 / 8), b.at(15, 15), 1e-3);
    }

    @Test public void serverPickCapsPlainRowsAndAddsSureLooks() {
        List<MotionDetector.Candidate> all = new ArrayList<>();
        for (int i = 0; i < 20; i++) all.add(at(10 * i, 10));
        MotionDetector.Candidate part = at(5, 5);
        part.part = true;
        part.look = 0.95;
        all.add(part);
        all.get(19).ballScore = 0.7;
        all.get(3).look = 0.9;
        // 20 plain rows plus one part with look 0.95; row 19 has the only ballScore and comes
        // first, row 18 is passed as the second argument, and both end up in the result along with
        // the part.
        List<MotionDetector.Candidate> out = ServerPick.pick(all, all.get(18));
        assertEquals(all.get(19), out.get(0));
        assertTrue(out.contains(all.get(18)));
        assertTrue(out.contains(part));
        // The result holds SEND rows plus two more.
        assertEquals(ServerPick.SEND + 2, out.size());
        // busyFactor(0.5) is 0.6 and busyFactor(1.0) is 0.03.
        assertEquals(0.6, ServerPick.busyFactor(0.5), 1e-9);
        assertEquals(0.03, ServerPick.busyFactor(1.0), 1e-9);
    }
}
