package se.jalnelia.bolltest;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a scene recording for the camera stand-in, and waiting on the main looper. */
final class Host {
    private Host() {}

    /** Writes (once) a recording with the stand-ins' scene maker and points the camera at it. */
    static File scene(String name, String... args) throws IOException, InterruptedException {
        File dir = new File("target/" + name);
        if (!new File(dir, "frames.csv").exists()) {
            String[] cmd = new String[3 + args.length];
            cmd[0] = "python3";
            cmd[1] = "stubs/scene.py";
            cmd[2] = dir.getPath();
            System.arraycopy(args, 0, cmd, 3, args.length);
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("scene.py failed");
        }
        System.setProperty("bolltest.recording", dir.getAbsolutePath());
        return dir;
    }

    /** Runs the main looper in real time, 20 ms a step, until done or the time is up. */
    static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        main.idle();
        return done.getAsBoolean();
    }
}
