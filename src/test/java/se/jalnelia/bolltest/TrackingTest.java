/*
 * End-to-end Robolectric test. It opens MainActivity with a view link carrying code 555555 and
 * waits until the server log shows a crops upload. It then scans every logged frames message,
 * using ball() to get the scene's ball position at each frame time and counting a tracked frame as
 * on the ball when any row lies within 12 px of it. It also checks that look values appear only
 * after a model message and hint-flagged rows only after a hints message, that the screen shows
 * the tracking status, and that the settings switch turns the search on.
 */
package se.jalnelia.bolltest;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live tracking: every camera frame through the pipeline to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class TrackingTest {
    private ActivityController<MainActivity> c;

    @After public void tearDown() {
        if (c != null) c.pause().stop().destroy();
    }

    /** Where the scene maker's ball is at a frame time (ms of the sensor clock, 4 s loop). */
    static double[] ball(double tMs) {
        // Frame index counted from 1000 ms at 30 fps, wrapped at 120 frames (4 s), with the phase
        // repeating every 1.5 s. At tMs = 1500: i = 15 and ph = 1/3, giving x ≈ 245.3 and y = 78.
        long i = Math.round((tMs - 1000) / (1000 / 30.0)) % 120;
        double ph = (i / 30.0) % 1.5 / 1.5;
        // y is smallest (54) at ph = 0.5 and is 270 at both ends of the phase.
        return new double[]{640 * (0.15 + 0.7 * ph), 360 * (0.75 - 2.4 * ph * (1 - ph))};
    }

    @Test public void framesFollowTheBallThenCarryLooksAndHints() throws Exception {
        Host.scene("scene-plain");
        Host.server();
        int mark = Host.logSize();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bolltest://kamera?kod=555555"))).setup();
        MainActivity a = c.get();
        // Waits up to 15 s for a crops upload, the point at which the run is treated as far enough
        // along.
        assertTrue(Host.until(() -> { try { return Host.log(mark).stream().anyMatch(e -> "crops".equals(e.get("type"))); }
            catch (Exception e) { return false; } }, 15000));

        int tracked = 0, onBall = 0, looksBefore = 0, looksAfter = 0, hinted = 0;
        boolean model = false, hints = false;
        for (Map<String, Object> e : Host.log(mark)) {
            // model and hints switch on in log order, so rows logged before those messages are
            // counted apart.
            if ("model".equals(e.get("type"))) model = true;
            if ("hints".equals(e.get("type"))) hints = true;
            Map<String, Object> m = MiniJson.obj(e, "msg");
            if (m == null || !"frames".equals(m.get("type"))) continue;
            for (Object o : MiniJson.list(m, "frames")) {
                Map<String, Object> f = (Map<String, Object>) o;
                // The frame's t is shifted back 9 ms before looking up the ball.
                double[] b = ball(MiniJson.num(f, "t", 0) - 9);
                boolean near = false;
                for (Object r : MiniJson.list(f, "c")) {
                    List<Double> row = (List<Double>) r;
                    // Fields 0 and 1 are the row's position; field 5 ≥ 0 counts as a look, and bit
                    // 32 of field 7 counts as hinted.
                    near |= Math.hypot(row.get(0) - b[0], row.get(1) - b[1]) < 12;
                    if (row.get(5) >= 0) { if (model) looksAfter++; else looksBefore++; }
                    if (hints && ((int) (double) row.get(7) & 32) != 0) hinted++;
                }
                // b defaults to −1 when absent; any value ≥ 0 marks a frame with a tracked ball.
                if (MiniJson.num(f, "b", -1) >= 0) {
                    tracked++;
                    if (near) onBall++;
                }
            }
        }
        assertTrue("tracked " + tracked, tracked >= 20);
        // With 25 tracked frames, at least 20 must be on the ball.
        assertTrue(onBall + " of " + tracked + " on the ball", onBall >= tracked * 0.8);
        assertTrue(looksBefore == 0 && looksAfter > 0);
        assertTrue("hinted rows " + hinted, hinted > 0);
        assertTrue(Host.until(() -> { a.refresh(); return Host.screen(a.findViewById(android.R.id.content))
                .matches("(?s).*Bollen följs vid \\(\\d+, \\d+\\).*SPÅR \\d+ · BEKRÄFTADE \\d+.*"); }, 4000));

        // The settings popup turns the ball search on.
        Host.text(a.findViewById(android.R.id.content), "\uF013").performClick();
        Switch find = (Switch) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof Switch);
        find.setChecked(true);
        assertTrue(Host.until(() -> a.search.on, 2000));
    }
}
