/*
 * First drives a full recording through MainActivity: it opens the settings dialog, turns
 * recording on for about 1.5 s, checks the written frames.csv and raw.bin, then starts a new
 * activity that plays the recording back. The other two tests use RawRecorder directly with
 * in-memory or blocking streams, covering its buffer pool, frame limit, closed state and how a
 * write failure surfaces on close. The first test points the recording property at its own output
 * and calls Host.scene at the end to restore the shared scene for later tests.
 */
package se.jalnelia.bolltest;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Raw recording: run through MainActivity, played back through the stand-in; then RawRecorder's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class RecordingTest {

    @Test public void recordsFramesThatPlayBack() throws Exception {
        Host.scene("scene-plain");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The tap target is found by its single-glyph text, and tapping it opens the dialog that
        // holds the switches.
        Host.text(a.findViewById(android.R.id.content), "\uF013").performClick();
        // Matches a Switch that is not the dialog's first Switch, that is, the second one in tree
        // order.
        Switch record = (Switch) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof Switch && v != Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), w -> w instanceof Switch));
        record.setChecked(true);
        // done is always false, so this just runs the looper for the full 1.5 s while frames are
        // recorded.
        Host.until(() -> false, 1500);
        record.setChecked(false);
        File dir = a.getExternalFilesDir(null);
        // refresh is called on each step before the screen text is read; the wait ends once
        // INSPELAT is shown.
        assertTrue(Host.until(() -> { a.refresh(); return Host.screen(a.findViewById(android.R.id.content)).contains("INSPELAT"); }, 3000));
        List<String> csv = Files.readAllLines(new File(dir, "frames.csv").toPath());
        assertTrue(csv.get(0).startsWith("# format=I420 width=640 height=360 chroma_width=320 chroma_height=180"));
        assertTrue(csv.get(1).startsWith("# {\"tracker_id\":0,"));
        // Only rows of four integers followed by 33333333 and 10000000 are counted as frames.
        int frames = (int) csv.stream().filter(l -> l.matches("\\d+,\\d+,\\d+,\\d+,33333333,10000000")).count();
        assertTrue("frames " + frames, frames >= 20);
        // Each I420 frame is 640×360 luma plus two 320×180 chroma planes: 230400 + 2 × 57600 =
        // 345600 bytes. So raw.bin must hold exactly that many bytes per counted row.
        assertEquals(frames * 345600L, new File(dir, "raw.bin").length());
        c.pause().stop().destroy();

        // The recording plays back through the stand-in camera and shows the scene.
        System.setProperty("bolltest.recording", dir.getAbsolutePath());
        c = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView picture = MainActivityTest.findPicture(c.get());
        // Clearing the drawable means only a frame set after this point can pass the check.
        picture.setImageDrawable(null);
        assertTrue(Host.until(() -> picture.getDrawable() instanceof BitmapDrawable, 5000));
        Bitmap bm = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(640, bm.getWidth());
        int floor = bm.getPixel(320, 20);
        assertTrue(((floor >> 16) & 0xff) > (floor & 0xff));
        c.pause().stop().destroy();
        // Points the recording property back at the shared scene for later tests.
        Host.scene("scene-plain");
    }

    private static RawRecorder recorder(OutputStream raw, int buffers, int max) throws IOException {
        // The sizes give a 4×2 luma plane and two 2×1 chroma planes, so 8 + 2 + 2 = 12 bytes per
        // frame. buffers is the pool size and max the frame limit.
        return new RawRecorder(raw, new ByteArrayOutputStream(), 4, 2, 2, 1, buffers, max, "a\nb");
    }

    @Test public void poolDropsWhenFullAndLimitStops() throws Exception {
        Object gate = new Object();
        // Every array write blocks on gate for up to 2 s, so the writer stalls and frames back up
        // in the pool.
        OutputStream slow = new OutputStream() {
            @Override public void write(int b) {}
            @Override public void write(byte[] b, int o, int n) {
                synchronized (gate) { try { gate.wait(2000); } catch (InterruptedException ignored) {} }
            }
            @Override public void flush() {}
        };
        RawRecorder r = new RawRecorder(slow, new ByteArrayOutputStream(), 4, 2, 2, 1, 1, 5, null);
        byte[] y = new byte[8], u = new byte[2], v = new byte[2];
        // The raw stream's buffer takes the first frames; the pool of one then runs dry.
        int accepted = 0;
        // Offers frames until one is dropped. The limit is 5, so the loop may end with the limit
        // reached instead, and the check below accepts either outcome.
        for (int i = 0; i < 20000 && r.dropped() == 0; i++) if (r.offer(y, u, v, i, null, null, null, null)) accepted++;
        assertTrue(r.dropped() > 0 || r.limitReached());
        // Waking the gate lets the blocked writes finish before the counts are checked and the
        // recorder is closed.
        synchronized (gate) { gate.notifyAll(); }
        // accepted() equals the number of offers that returned true.
        assertEquals(accepted, r.accepted());
        r.close();
        // After close, offer refuses frames.
        assertFalse(r.offer(y, u, v, 9, null, null, null, null));

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // With a limit of 2, the second frame reaches the limit and the third is refused. raw then
        // holds 2 × 12 = 24 bytes.
        RawRecorder limited = recorder(raw, 4, 2);
        // The four trailing values may be given as numbers or all null; both forms are accepted.
        assertTrue(limited.offer(y, u, v, 1, 5L, 100L, 33L, 7L));
        assertTrue(limited.offer(y, u, v, 2, null, null, null, null));
        assertTrue(limited.limitReached());
        assertFalse(limited.offer(y, u, v, 3, null, null, null, null));
        limited.close();
        assertEquals(24, raw.size());
    }

    @Test public void writeFailureStopsAndIsReportedOnClose() throws Exception {
        OutputStream broken = new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        };
        RawRecorder r = new RawRecorder(broken, new ByteArrayOutputStream(), 4, 2, 2, 1, 2, 100, null);
        byte[] big = new byte[8];
        // offer never throws while the stream fails: the loop runs to the end, and the error is
        // held until close.
        for (int i = 0; i < 200000; i++) r.offer(big, new byte[2], new byte[2], i, null, null, null, null);
        try {
            r.close();
            fail();
        } catch (IOException e) {
            // close rethrows the held IOException with its original message.
            assertEquals("disk full", e.getMessage());
        }
        try {
            // A pool of zero buffers is refused at construction.
            recorder(new ByteArrayOutputStream(), 0, 1);
            fail();
        } catch (IllegalArgumentException expected) {
            // no buffers
        }
    }
}
