package se.jalnelia.bolltest;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calibration page: run through MainActivity and the stand-in server, then the view's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class CalibrationTest {

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v, double x, double y) {
        touch(v, MotionEvent.ACTION_DOWN, (float) x, (float) y);
        touch(v, MotionEvent.ACTION_UP, (float) x, (float) y);
    }

    @Test public void marksSentDrawTheCourtWithResiduals() throws Exception {
        File scene = Host.scene("scene-plain");
        Host.server();
        int mark = Host.logSize();
        Map<String, Object> points = MiniJson.parseObject(new String(Files.readAllBytes(new File(scene, "points.json").toPath())));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bolltest://kamera?kod=555555"))).setup();
        MainActivity a = c.get();
        View content = a.findViewById(android.R.id.content);
        assertTrue(Host.until(() -> a.link != null && a.link.isOpen(), 10000));
        Host.text(content, "KALIBRERA").performClick();
        CalibrationView view = (CalibrationView) Host.find(content, v -> v instanceof CalibrationView);
        assertTrue(Host.until(() -> view.hasStill() && view.getWidth() > 0, 5000));
        assertEquals(640, view.bufferWidth());
        // The still fills the 640×360 view, so buffer and view pixels coincide.
        for (int i = 0; i < 10; i++) {
            String id = CalibrationView.POINTS[i][0];
            assertEquals(id, view.selected);
            java.util.List<Object> p = MiniJson.list(points, id);
            double dx = id.equals("a_rf") ? 25 : 0;
            tap(view, ((Number) p.get(0)).doubleValue() + dx, ((Number) p.get(1)).doubleValue());
            Host.until(() -> false, 40);
        }
        Spinner spinner = (Spinner) Host.find(content, v -> v instanceof Spinner && v.isShown());
        assertEquals(10, spinner.getSelectedItemPosition());
        Host.text(content, "SKICKA").performClick();
        assertTrue(Host.until(() -> Host.screen(content).contains("Kalibrerad"), 5000));
        Map<String, Object> sent = Host.sent(mark, "calibrate");
        assertNotNull(sent);
        assertEquals(10, MiniJson.list(sent, "points").size());
        assertEquals(4.0 / 6.4 * 640, MiniJson.num(sent, "focal_px", 0), 1e-3);
        Map<String, Object> residuals = null;
        for (Map<String, Object> e : Host.log(mark)) if ("calibration".equals(e.get("type"))) residuals = MiniJson.obj(e, "residuals");
        assertNotNull(residuals);
        assertTrue(MiniJson.num(residuals, "a_rf", 0) > 10);
        assertTrue(MiniJson.num(residuals, "c_ln", 99) < 5);
        // The overlay lines are drawn over the still: white court lines where the floor was.
        Bitmap shot = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertTrue(shot.getPixel(320, 299) != 0);

        // Without a link, SKICKA says so.
        a.link.stop();
        assertTrue(Host.until(() -> !a.link.isOpen(), 3000));
        Host.text(content, "SKICKA").performClick();
        assertTrue(Host.screen(content).contains("Ingen förbindelse med servern"));
        Host.text(content, "STÄNG").performClick();
        assertTrue(!view.isShown());
        c.pause().stop().destroy();
    }

    @Test public void viewPlacesFineDragsAndFindsTheNextUnmarked() throws Exception {
        int[] changes = {0};
        CalibrationView v = new CalibrationView(RuntimeEnvironment.getApplication(), () -> changes[0]++);
        v.layout(0, 0, 400, 300);
        v.setStill(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 200, 100, 0);
        // 200×100 fitted into 400×300: scale 2, 50 px bars above and below.
        tap(v, 100, 20);
        assertTrue(v.marks.isEmpty());
        tap(v, 100, 100);
        assertArrayEquals(new double[]{50, 25}, v.marks.get("c_ln"), 1e-4);
        assertEquals("c_lf", v.selected);
        assertEquals(2, changes[0]);
        // c_lf is unmarked, so a tap next to c_ln places it rather than grabbing c_ln.
        tap(v, 104, 100);
        assertEquals(2, v.marks.size());
        // Grabbing a marked point: a drag of 40 view px moves it 5 buffer px (quarter gain).
        v.selected = "c_ln";
        touch(v, MotionEvent.ACTION_DOWN, 101, 100);
        touch(v, MotionEvent.ACTION_MOVE, 141, 100);
        touch(v, MotionEvent.ACTION_UP, 141, 100);
        assertEquals("c_ln", v.selected);
        assertArrayEquals(new double[]{55, 25}, v.marks.get("c_ln"), 1e-4);
        v.selected = "t_f";
        assertEquals("c_rn", v.nextUnmarked());
        assertEquals(-1, CalibrationView.indexOf("x"));
    }

    @Test public void frameGeometry() {
        assertArrayEquals(new int[]{180, 320}, FrameGeometry.dimensions(1920, 1080, 320, 90));
        assertArrayEquals(new int[]{640, 360}, FrameGeometry.dimensions(640, 360, 1000, 180));
        float[] m = FrameGeometry.matrix(640, 360, 360, 640, 90);
        // Rotated a quarter turn: source (0, 0) lands at the output's top right.
        assertEquals(360, m[0] * 0 + m[1] * 0 + m[2], 0);
        assertEquals(0, m[3] * 0 + m[4] * 0 + m[5], 0);
        assertEquals(360 - 10, m[0] * 5 + m[1] * 10 + m[2], 1e-4);
        try {
            FrameGeometry.dimensions(10, 10, 10, 45);
            throw new AssertionError("accepted 45°");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
