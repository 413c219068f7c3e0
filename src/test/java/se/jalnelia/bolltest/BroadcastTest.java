package se.jalnelia.bolltest;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sändning+: BroadcastPage from MainActivity, publishing to the RTMP peer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class BroadcastTest {

    private static void settings(String url, String key) {
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText[] fields = {null, null};
        Host.find(form, v -> {
            if (v instanceof EditText) fields[fields[0] == null ? 0 : 1] = (EditText) v;
            return false;
        });
        fields[0].setText(url);
        fields[1].setText(key);
        Host.tapInDialog("SPARA");
    }

    private static String flv(File rec) throws Exception {
        StringBuilder b = new StringBuilder();
        File[] files = rec.listFiles((d, n) -> n.startsWith("bolltest") && n.endsWith(".flv"));
        if (files != null) for (File f : files) b.append(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
        return b.toString();
    }

    private static String stat() {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:8088/stat").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Test public void goesLiveToThePeerThenStopsAndFailsOnAWrongAddress() throws Exception {
        File rec = Host.rtmp();
        for (File f : rec.listFiles()) f.delete();
        Host.scene("scene-plain");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Host.text(a.findViewById(android.R.id.content), "SÄNDNING+").performClick();
        assertTrue(a.broadcast.isOpen());
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
        settings("rtmp://127.0.0.1/live", "bolltest");
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        View broadcast = root.getChildAt(root.getChildCount() - 1);
        Host.text(broadcast, "SÄND").performClick();
        assertTrue(Host.until(() -> Host.screen(broadcast).contains("● LIVE"), 10000));
        // The peer has the stream's metadata, and records its audio config and frames.
        assertTrue(Host.until(() -> stat().matches("(?s).*<name>bolltest</name>.*<frame_rate>30</frame_rate>.*"
                + "<audio><codec>AAC</codec><profile>LC</profile><channels>1</channels><sample_rate>44100</sample_rate>.*"), 10000));
        assertTrue(Host.until(() -> { try { String f = flv(rec); return f.contains("\u00af\u0000\u0012\u0008") && f.length() > 5000; }
            catch (Exception e) { return false; } }, 10000));
        Host.text(broadcast, "STOPP").performClick();
        Host.tapInDialog("STOPPA");
        assertTrue(Host.until(() -> Host.screen(broadcast).contains("EJ IGÅNG"), 3000));

        Host.text(broadcast, "\uF013").performClick();
        settings("rtmp://127.0.0.1:1/live", "bolltest");
        Host.text(broadcast, "SÄND").performClick();
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Sändningen startade inte"), 10000));
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Servern svarar inte (127.0.0.1:1)"));
        c.pause().stop().destroy();
    }
}
