/*
 * Runs the app for a set time as a manual demo rather than an asserting test. run builds
 * MainActivity, with a view intent when -Dlink is set, and sets the search and record switches
 * from system properties. It then loops: waits two seconds, refreshes, and prints every visible
 * non-empty label found by texts. After the loop it draws the root view into a bitmap, writes it
 * as PNG and destroys the activity.
 */
package se.jalnelia.bolltest;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (not part of the test suite): runs MainActivity for -Dseconds with
 * the camera stand-in playing -Dbolltest.recording, prints the status rows every two seconds and
 * saves a screenshot to -Dscreenshot. -Dlink opens the app through a link, -Dsearch and -Drecord
 * turn the settings' switches on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
public class StartRun {

    @Test public void run() throws Exception {
        // Without a recording property, Host.scene makes a six-second scene; with one, nothing is
        // generated here.
        if (System.getProperty("bolltest.recording") == null) Host.scene("scene-run", "--seconds", "6");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String link = System.getProperty("link");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (link != null) start.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, start).setup();
        MainActivity a = c.get();
        // Boolean.getBoolean is true only when the property is the string "true" (any case); an
        // unset property leaves the switch off.
        a.search.on = Boolean.getBoolean("search");
        a.recordOn = Boolean.getBoolean("record");
        // Wall-clock deadline; -Dseconds defaults to 20, and -Dseconds=5 gives 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        while (System.currentTimeMillis() < end) {
            // A never-true condition makes until a two-second pause between status prints.
            Host.until(() -> false, 2000);
            a.refresh();
            StringBuilder b = new StringBuilder("---- status\n");
            texts(a.findViewById(android.R.id.content), b);
            System.out.print(b);
        }
        Host.until(() -> false, 300);
        View root = a.findViewById(android.R.id.content).getRootView();
        // ARGB_8888 bitmap sized to the root view; the class's NATIVE graphics mode lets draw
        // produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Defaults to target/screen.png; PNG is lossless, so the quality value 100 has no effect.
        try (OutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        c.pause().stop().destroy();
    }

    private static void texts(View v, StringBuilder b) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Labels whose first character lies in U+E000–U+F8FF, the Unicode Private Use Area, are
        // left out; groups are walked depth-first in child order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0
                && !(((TextView) v).getText().charAt(0) >= '\uE000' && ((TextView) v).getText().charAt(0) <= '\uF8FF'))
            b.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }
}
