/*
 * Helpers shared by the tests: they launch helper processes (the tracking server on port 8765, an
 * RTMP peer on port 1935 and a scene generator), read the server's log, search view trees and run
 * the Robolectric main looper in real time. The two process handles are static and set only inside
 * synchronized starters, so each process starts at most once per JVM and is killed by a shutdown
 * hook. Tests take a mark with logSize before acting and then read only newer lines through log or
 * sent, which keeps entries from earlier tests out of their checks.
 */
package se.jalnelia.bolltest;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the stand-ins, waiting on the main looper, and finding views to tap. */
final class Host {
    /**
     * Every line of this file must be one JSON object, because log parses it line by line. This
     * path, like all paths here, is relative to the working directory.
     */
    static final File LOG = new File("target/stubs/server.log");
    private static Process server;

    private Host() {}

    /** Starts (once) the stand-in server; it sends stubs/messages.py's messages after each hello. */
    static synchronized void server() throws Exception {
        // A non-null handle means an earlier call already started the server, so repeat calls
        // return at once. The check holds only because the method is synchronized.
        if (server != null) return;
        new File("target/stubs").mkdirs();
        // The message file is generated first, and the server starts only if that step exits with
        // status 0, because the server is given the file at launch.
        if (new ProcessBuilder("python3", "stubs/messages.py", "target/stubs/messages.json").inheritIO().start().waitFor() != 0)
            throw new IOException("messages.py failed");
        server = new ProcessBuilder("python3", "stubs/server.py", "--dir", "target/stubs", "--ping-s", "1",
                "--send", "target/stubs/messages.json").inheritIO().start();
        // The hook kills the child process when the test JVM exits; nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 15 s until a TCP connect succeeds. If the process has
        // already exited, it rethrows the last connect error at once, so a crashed server fails
        // fast instead of after the full wait.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 8765)) { break; }
            catch (IOException e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static Process rtmp;

    /** Starts (once) the RTMP peer, Debian's nginx with the rtmp module, on 127.0.0.1:1935. */
    static synchronized File rtmp() throws Exception {
        File dir = new File("target/stubs/nginx");
        // Unlike server, a repeat call still returns the recording directory, because callers need
        // it to find the recorded files.
        if (rtmp != null) return new File(dir, "rec");
        new File(dir, "rec").mkdirs();
        String conf = new String(Files.readAllBytes(new File("stubs/nginx-rtmp.conf").toPath()), StandardCharsets.UTF_8);
        // The template's "record_path REC;" placeholder is replaced with the absolute path of rec,
        // so recordings land in target/stubs/nginx/rec whatever the process's own directory is.
        Files.write(new File(dir, "nginx.conf").toPath(), conf.replace("record_path REC;",
                "record_path " + new File(dir, "rec").getAbsolutePath() + ";").getBytes(StandardCharsets.UTF_8));
        rtmp = new ProcessBuilder("nginx", "-p", dir.getPath() + "/", "-c", "nginx.conf").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(rtmp::destroy));
        // Waits about 10 s (101 failed attempts, 100 ms apart) for port 1935. The first successful
        // connect returns rec; a dead process ends the wait with the connect error.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 1935)) { return new File(dir, "rec"); }
            catch (IOException e) { if (i > 100 || !rtmp.isAlive()) throw e; Thread.sleep(100); }
        }
    }

    /** The stand-in server's log entries from line {@code from} on. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> log(int from) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        // A missing log gives an empty list rather than an error, which is the state before the
        // server has written anything.
        if (!LOG.exists()) return out;
        List<String> lines = Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8);
        // A from past the last line gives an empty list; a line that is not a JSON object makes
        // parseObject throw.
        for (int i = from; i < lines.size(); i++) out.add(MiniJson.parseObject(lines.get(i)));
        return out;
    }

    /**
     * Line count used as the mark for log and sent; 0 while the file does not exist.
     */
    static int logSize() throws IOException {
        return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8).size() : 0;
    }

    /** The first logged text message of this type from line {@code from} on, or null. */
    static Map<String, Object> sent(int from, String type) throws IOException {
        for (Map<String, Object> e : log(from)) {
            // Each log entry wraps its message under msg, and entries without a msg object are
            // skipped.
            Map<String, Object> m = MiniJson.obj(e, "msg");
            if (m != null && type.equals(m.get("type"))) return m;
        }
        return null;
    }

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, and the first
     * match in child order wins. It returns null when nothing matches.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    static View text(View root, String text) {
        // contentEquals compares characters with any CharSequence, so styled text from getText
        // still matches the plain String.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the view showing this text in the newest dialog. */
    static void tapInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The search starts at the decor view so that views outside the content area are reached
        // too.
        View v = text(d.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text + " in the dialog");
        v.performClick();
    }

    /**
     * Collects the text of every shown TextView, one per line, in tree order. The predicate always
     * returns false, so find walks the whole tree and is used only for its traversal.
     */
    static String screen(View root) {
        StringBuilder b = new StringBuilder();
        find(root, v -> {
            if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
            return false;
        });
        return b.toString();
    }

    /** Writes (once) a recording with the stand-ins' scene maker and points the camera at it. */
    static File scene(String name, String... args) throws IOException, InterruptedException {
        File dir = new File("target/" + name);
        // An existing frames.csv marks a finished scene, so each directory is generated once and
        // reused. Extra args go to the generator after the output directory.
        if (!new File(dir, "frames.csv").exists()) {
            String[] cmd = new String[3 + args.length];
            cmd[0] = "python3";
            cmd[1] = "stubs/scene.py";
            cmd[2] = dir.getPath();
            System.arraycopy(args, 0, cmd, 3, args.length);
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("scene.py failed");
        }
        // The system property tells the app which recording to play, and it stays set for later
        // tests until another call changes it.
        System.setProperty("bolltest.recording", dir.getAbsolutePath());
        return dir;
    }

    /** Runs the main looper in real time, 20 ms a step, until done or the time is up. */
    static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each step advances the looper clock 20 ms and runs due tasks, checks done, then sleeps
        // 20 ms of wall time so background threads can post their work.
        while (System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // After the deadline, one last idle runs the tasks already due, so a condition met on that
        // final step still counts.
        main.idle();
        return done.getAsBoolean();
    }
}
