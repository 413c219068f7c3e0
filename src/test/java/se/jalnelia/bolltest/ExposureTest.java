package se.jalnelia.bolltest;

import android.Manifest;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.ReplayCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exposure control: run through MainActivity, then AutoExposure's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class ExposureTest {

    private static int iso(Map<CaptureRequest.Key<?>, Object> o) {
        return Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF).equals(o.get(CaptureRequest.CONTROL_AE_MODE))
                ? (Integer) o.get(CaptureRequest.SENSOR_SENSITIVITY) : 0;
    }

    @Test public void locksThenRaisesIsoWhenTheHallGetsDarker() throws Exception {
        Host.scene("scene-dark", "--seconds", "10", "--darken-after", "4");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        int from = ReplayCamera.BACK.received.size();
        assertTrue(Host.until(() -> ReplayCamera.BACK.received.stream().skip(from).anyMatch(o -> iso(o) > 800), 12000));
        int locked = 0;
        for (Map<CaptureRequest.Key<?>, Object> o : ReplayCamera.BACK.received.subList(from, ReplayCamera.BACK.received.size())) {
            if (iso(o) == 800) locked++;
            if (iso(o) > 800) {
                assertTrue("locked at ISO 800 before raising", locked > 0);
                assertEquals(1008, iso(o));
                assertEquals(4_000_000L, o.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
            }
        }
        a.refresh();
        assertTrue(Host.screen(a.findViewById(android.R.id.content)).contains("Exponering: 1/250 s · ISO 1008"));
        c.pause().stop().destroy();
        Host.scene("scene-plain");
    }

    private static byte[] rows(int cols, int rows, int even, int odd) {
        byte[] y = new byte[cols * rows];
        for (int r = 0; r < rows; r++) java.util.Arrays.fill(y, r * cols, (r + 1) * cols, (byte) (r % 2 == 0 ? even : odd));
        return y;
    }

    private static AutoExposure metered(long exposureNs, long iso, double luma) {
        AutoExposure ae = new AutoExposure(50, 3200, 100_000, 100_000_000);
        assertFalse(ae.metered(0, exposureNs, iso, luma));
        assertFalse(ae.metered(0.5, exposureNs, iso, luma));
        assertFalse(ae.metered(1.0, null, iso, luma));
        assertTrue(ae.metered(1.7, exposureNs, iso, luma));
        assertFalse(ae.metered(1.8, exposureNs, iso, luma));
        return ae;
    }

    @Test public void meteringLocksTheProductAtTheTargetShutter() {
        AutoExposure ae = metered(8_000_000, 400, 100);
        assertEquals(AutoExposure.TARGET_NS, ae.shutterNs);
        assertEquals(800, ae.iso);
        assertTrue(ae.changed);
    }

    @Test public void darkHallTakesALongerShutterThenGivesUp() {
        AutoExposure ae = metered(15_000_000, 1000, 100);
        assertEquals(5_000_000, ae.shutterNs);
        assertEquals(3000, ae.iso);
        assertFalse(ae.dark);
        assertTrue(ae.note().endsWith("mörk hall: längre slutartid"));
        ae = metered(40_000_000, 1000, 100);
        assertEquals(8_000_000, ae.shutterNs);
        assertEquals(3200, ae.iso);
        assertTrue(ae.dark);
    }

    @Test public void smallDriftStaysInTheDeadbandAndBallInAirHolds() {
        AutoExposure ae = metered(8_000_000, 400, 100);
        ae.changed = false;
        byte[] dim = rows(40, 20, 85, 85);                     // 0.23 stops darker
        for (int i = 0; i < 60; i++) assertFalse(ae.frame(2 + i * 0.1, dim, 40, 20, false));
        byte[] dark = rows(40, 20, 50, 50);                     // a stop darker
        for (int i = 0; i < 40; i++) assertFalse(ae.frame(8 + i * 0.1, dark, 40, 20, true));
        assertEquals(800, ae.iso);
        boolean raised = false;
        for (int i = 0; i < 40 && !raised; i++) raised = ae.frame(12 + i * 0.1, dark, 40, 20, false);
        assertTrue(raised);
        assertEquals(1008, ae.iso);
    }

    @Test public void flickeringRowsMoveToAHundredth() {
        AutoExposure ae = metered(8_000_000, 400, 100);
        boolean moved = false;
        for (int i = 0; i < 100 && !moved; i++)
            moved = ae.frame(2 + i / 30.0, i % 2 == 0 ? rows(40, 20, 100, 90) : rows(40, 20, 90, 100), 40, 20, false);
        assertTrue(moved);
        assertTrue(ae.flicker);
        assertEquals(AutoExposure.FLICKER_FREE_NS, ae.shutterNs);
        assertEquals(320, ae.iso);
        assertTrue(ae.note().endsWith("1/100 s"));
    }
}
