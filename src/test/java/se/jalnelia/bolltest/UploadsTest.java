/*
 * End-to-end Robolectric test. It opens MainActivity through a view link with code 555555 and
 * waits up to 15 s until the server log holds sample, windows and crops uploads. upload finds the
 * first log entry whose head has a given type; jpeg reads an entry's i-th listed file from
 * target/stubs/uploads and decodes it; dark counts dark pixels. The test checks the sample width,
 * that every window shows a player, the phase range, and the box and height of the clip crops.
 */
package se.jalnelia.bolltest;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Samples, player windows and clip crops, from MainActivity to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class UploadsTest {

    private static Map<String, Object> upload(List<Map<String, Object>> log, String type) {
        for (Map<String, Object> e : log) {
            Map<String, Object> head = MiniJson.obj(e, "head");
            // The first match in log order wins; null when no entry has that type.
            if (head != null && type.equals(head.get("type"))) return e;
        }
        return null;
    }

    private static Bitmap jpeg(Map<String, Object> e, int i) throws java.io.IOException {
        byte[] b = java.nio.file.Files.readAllBytes(new File("target/stubs/uploads", (String) MiniJson.list(e, "jpegs").get(i)).toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** Dark pixels (the scene's players) in a decoded JPEG. */
    private static int dark(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) if ((b.getPixel(x, y) & 0xff) < 60) n++;
        return n;
    }

    @Test public void samplesWindowsAndCropsArriveAsJpegs() throws Exception {
        Host.scene("scene-plain");
        Host.server();
        int mark = Host.logSize();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bolltest://kamera?kod=555555"))).setup();
        assertTrue(Host.until(() -> { try { List<Map<String, Object>> l = Host.log(mark);
            return upload(l, "crops") != null && upload(l, "windows") != null && upload(l, "sample") != null; }
            catch (Exception e) { return false; } }, 15000));
        List<Map<String, Object>> log = Host.log(mark);

        Map<String, Object> sample = upload(log, "sample");
        // The sample's first JPEG must be 64 px wide, and its head must carry a why.
        assertEquals(64, jpeg(sample, 0).getWidth());
        assertNotNull(MiniJson.obj(sample, "head").get("why"));

        // Windows: the person model's boxes ("p…") around the players, cut from the newest frame.
        Map<String, Object> windows = upload(log, "windows");
        Map<String, Object> head = MiniJson.obj(windows, "head");
        List<Object> crops = MiniJson.list(head, "crops");
        // At least one window id starts with "p".
        assertTrue(crops.stream().anyMatch(o -> String.valueOf(((Map<?, ?>) o).get("id")).startsWith("p")));
        for (int i = 0; i < crops.size(); i++) {
            Bitmap b = jpeg(windows, i);
            // Each window's declared w must match its JPEG width, and more than 100 dark pixels
            // counts as a player in the window.
            assertEquals(MiniJson.num((Map<String, Object>) crops.get(i), "w", 0), b.getWidth(), 0);
            assertTrue("a player in window " + i, dark(b) > 100);
        }
        // phase must lie in 0 up to, but not including, 1000.
        assertTrue(MiniJson.num(head, "phase", -1) >= 0 && MiniJson.num(head, "phase", -1) < 1000);

        // Clip crops: three frames up to the asked moment, the box not under the cover only.
        head = MiniJson.obj(upload(log, "crops"), "head");
        List<Object> frames = MiniJson.list(head, "frames");
        assertEquals(3, frames.size());
        for (Object f : frames) {
            List<Object> fc = MiniJson.list((Map<String, Object>) f, "crops");
            assertEquals(1, fc.size());
            // Every frame has one crop with the box 100, 140, 260, 330; JSON numbers arrive as
            // Double.
            assertEquals(List.of(100.0, 140.0, 260.0, 330.0), ((Map<?, ?>) fc.get(0)).get("box"));
        }
        // 190 = 330 − 140, the box's height.
        assertEquals(190, jpeg(upload(log, "crops"), 0).getHeight());
        c.pause().stop().destroy();
    }
}
