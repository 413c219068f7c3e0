/*
 * Drives MainActivity under Robolectric through three ways of signing in (a typed code, a view
 * link and an old code) and checks what the local server's log records. setUp loads a scene,
 * starts the server and saves the current log length in mark, so each test reads only entries
 * logged after it. typeCode opens the code dialog, fills its text field and taps the sign-in
 * button. hello polls the log from mark for the first "hello" message. tearDown winds the activity
 * down only when a test built one.
 */
package se.jalnelia.bolltest;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and the server link, each run from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class SignInTest {
    private ActivityController<MainActivity> c;
    /**
     * Log length taken in setUp; Host.sent and Host.log read from this index, so traffic from
     * earlier tests is ignored.
     */
    private int mark;

    @Before public void setUp() throws Exception {
        Host.scene("scene-plain");
        Host.server();
        mark = Host.logSize();
        // Granted here, in setUp, before any test builds the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After public void tearDown() {
        // c stays null when a test fails before calling start, so the lifecycle calls run only
        // when an activity exists.
        if (c != null) c.pause().stop().destroy();
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; a null intent
        // launches it plainly, while a given intent carries a view link.
        c = intent == null ? Robolectric.buildActivity(MainActivity.class).setup()
                : Robolectric.buildActivity(MainActivity.class, intent).setup();
        return c.get();
    }

    private void typeCode(MainActivity a, String text) {
        // The button is found by its label inside the content view; the dialog it opens becomes
        // ShadowDialog's latest, and its first EditText takes the text.
        Host.text(a.findViewById(android.R.id.content), "KOD").performClick();
        EditText field = (EditText) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof EditText);
        field.setText(text);
        Host.tapInDialog("LOGGA IN");
    }

    private Map<String, Object> hello() throws Exception {
        // Any exception while reading the log counts as "not yet", so polling goes on for up to 10
        // s; the final call returns null if no hello came.
        Host.until(() -> { try { return Host.sent(mark, "hello") != null; } catch (Exception e) { return false; } }, 10000);
        return Host.sent(mark, "hello");
    }

    @Test public void codeChoosesHeldCameraTakesItOverAndLinks() throws Exception {
        MainActivity a = start(null);
        // The code sits inside a URL, so this also checks that the digits are taken out of
        // surrounding text.
        typeCode(a, "https://www.results.example/cam/123456");
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof Spinner) != null, 10000));
        Spinner list = (Spinner) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof Spinner);
        // Two cameras are expected; the one at index 1 is marked as in use by another phone, so
        // choosing it leads to the take-over confirmation tapped next.
        assertEquals(2, list.getCount());
        assertTrue(String.valueOf(list.getItemAtPosition(1)).startsWith("Plan 2 · används av en annan mobil"));
        list.setSelection(1);
        Host.tapInDialog("VÄLJ");
        Host.tapInDialog("TA ÖVER");
        Map<String, Object> hello = hello();
        assertNotNull("hello reached the server", hello);
        // The JSON parser returns numbers as Double, hence 12.0, 7.0 and 640.0.
        assertEquals(12.0, hello.get("camera_id"));
        assertEquals("Plan 2", hello.get("camera"));
        assertEquals(7.0, hello.get("tracker_id"));
        assertEquals(640.0, hello.get("source_width"));
        assertNotNull(MiniJson.obj(hello, "detector"));
        assertNotNull(MiniJson.obj(hello, "tracker"));
        // The link row counts frames, and pings come back as pongs.
        assertTrue(Host.until(() -> Host.screen(a.findViewById(android.R.id.content)).contains("Server: ansluten"), 5000));
        assertTrue(Host.until(() -> { try { return Host.sent(mark, "pong") != null && Host.sent(mark, "frames") != null; }
            catch (Exception e) { return false; } }, 8000));
        // refresh() before reading the screen so the counters show current values; the regex needs
        // a count of 1–9 or more after SKICKADE, not zero.
        a.refresh();
        assertTrue(Host.screen(a.findViewById(android.R.id.content)).matches("(?s).*SKICKADE [1-9].*"));

        // Another phone takes the camera over: the next "seen" is refused and the link stops.
        AppLogin.claim(AppLogin.URL, "123456", "third-phone", "1", 12, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SEEN_MS + 10));
        // A null link field means the link has stopped.
        assertTrue(Host.until(() -> a.link == null, 5000));
        a.refresh();
        assertTrue(Host.screen(a.findViewById(android.R.id.content)).contains(AppLogin.message("taken_over").toUpperCase()));
    }

    @Test public void textWithoutCodeIsRefusedAndSendsNothing() throws Exception {
        MainActivity a = start(null);
        // "hej 12" has only two digits, below the five-digit minimum the dialog states, so it is
        // refused locally and the dialog stays open.
        typeCode(a, "hej 12");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Ingen kamerakod i texten. En kod är 5–12 siffror."));
        // A condition that is never true makes until a plain 300 ms wait, giving any stray request
        // time to reach the log.
        Host.until(() -> false, 300);
        assertTrue(Host.log(mark).isEmpty());
        assertNull(a.link);
    }

    @Test public void unknownCodeShowsTheServersRefusal() throws Exception {
        MainActivity a = start(null);
        // The screen is refreshed on each poll so the server's refusal, shown upper-cased, can
        // appear within 10 s.
        typeCode(a, "999999");
        assertTrue(Host.until(() -> { a.refresh(); return Host.screen(a.findViewById(android.R.id.content))
                .contains("KODEN FINNS INTE"); }, 10000));
        assertNull(a.link);
    }

    @Test public void linkThatOpensTheAppSignsIn() throws Exception {
        // The code arrives in the kod query parameter of a bolltest link, so no dialog is used.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("bolltest://kamera?kod=234567")));
        Map<String, Object> hello = hello();
        assertNotNull(hello);
        assertEquals(21.0, hello.get("camera_id"));
        assertEquals("Läktaren", hello.get("camera"));
    }

    @Test public void oldCodeIsLookedUpAndLinksWithoutClaim() throws Exception {
        MainActivity a = start(null);
        typeCode(a, "555555");
        Map<String, Object> hello = hello();
        assertNotNull(hello);
        assertEquals("Gamla hallen", hello.get("camera"));
        List<Map<String, Object>> log = Host.log(mark);
        // The old code is resolved by a logged lookup entry, and no request body in the log has
        // type "claim".
        assertTrue(log.stream().anyMatch(e -> "555555".equals(e.get("lookup"))));
        assertTrue(log.stream().noneMatch(e -> e.get("body") instanceof Map
                && "claim".equals(((Map<?, ?>) e.get("body")).get("type"))));
    }
}
