/*
 * Runs the main screen: a downscaled live picture with status rows, sign-in with a camera code,
 * and a ServerLink to the tracking server. bindCamera binds an ImageAnalysis whose analyzer runs
 * on the single worker thread. For each frame, analyze posts a preview at most every 100 ms, and
 * track fills a YuvGrid, detects motion, searches and tracks the ball, sends candidates, steers
 * exposure, records, and uploads samples, player windows and requested crops. Sign-in runs on the
 * net executor (login, camera choice, claim) and ends in startLink plus a heartbeat every 30 s.
 * Server messages update volatile fields or queue crop requests for the worker, and the UI thread
 * rebuilds the status rows every 500 ms.
 */
package se.jalnelia.bolltest;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start: the live picture with its status rows, sign-in with a camera
 * code, the link to the tracking server, and every camera frame through the
 * tracking pipeline.
 */
public final class MainActivity extends ComponentActivity {
    /**
     * Target frame rate for chooseFps, and part of the recorder's 30 * FPS argument (900 at 30).
     */
    static final int FPS = 30;
    /**
     * Heartbeat interval for seen().
     */
    static final long SEEN_MS = 30_000;

    /**
     * Posts to the main thread, for UI updates from the worker and net threads and for the refresh
     * and heartbeat timers.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Tracking: every analysed frame, and the tracker's own messages. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Sign-in calls, one at a time. */
    private final ExecutorService net = Executors.newSingleThreadExecutor();

    private FrameLayout root;
    private ImageView picture;
    private LinearLayout rows;
    /**
     * Bitmap now in the ImageView; it is recycled only after the next one is set.
     */
    private Bitmap shown;
    /**
     * While it is open, this page binds the camera itself and bindCamera here returns at once.
     */
    BroadcastPage broadcast;
    private ProcessCameraProvider provider;
    private Camera camera;
    private CameraInfo cameraInfo;

    // ---- sign-in and link (UI thread, read elsewhere)
    private volatile String signIn = "Inte inloggad", signInNote = "tryck på KOD";
    /**
     * Written by the link listener and stopLink, read by refresh on the UI thread.
     */
    private volatile String linkState = "ingen server", linkNote = "";
    /**
     * Null when there is no server. startLink replaces it and stopLink clears it.
     */
    volatile ServerLink link;
    /**
     * Set when a claim succeeds or by the code-lookup fallback. seen() sends code, cameraId and
     * the claim value from AppLogin.claim back on every heartbeat.
     */
    private String code;
    private int trackerId, cameraId, claim;
    private String cameraName;
    /**
     * One Runnable instance, so removeCallbacks can cancel a pending heartbeat before a new one is
     * posted.
     */
    private final Runnable seenTick = this::seen;

    // ---- tracking (worker thread)
    private final MotionDetector detector = new MotionDetector();
    /**
     * Used on the worker thread; tracker settings also go into the hello.
     */
    private final BallTracker tracker = new BallTracker();
    final BallSearch search = new BallSearch();
    private final Sampler sampler = new Sampler(System.nanoTime());
    /**
     * grid, busy and clip are made in track when the frame size changes.
     */
    private YuvGrid grid;
    private BusyMap busy;
    private ClipBuffer clip;
    /**
     * Replaced from server messages and read by the worker, which copies it into a local once per
     * frame.
     */
    private volatile BallModel model;
    private volatile double[][] hints;
    /**
     * Counts frames that passed the detector's warm-up, since track returns before the increment
     * while warming up.
     */
    private long frameIndex = 0;
    private volatile String tracking = "Väntar på kameran", trackingNote = "";
    /**
     * Time of the last preview bitmap, in elapsedRealtimeNanos.
     */
    private long lastPictureNs = 0;
    /** Capture results by sensor timestamp: {exposure, iso, frame duration, skew}, null when missing. */
    private final Map<Long, Long[]> results = Collections.synchronizedMap(new LinkedHashMap<Long, Long[]>() {
        // Holds at most 60 results, dropping the oldest first, so results for frames the analyzer
        // skipped do not build up.
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Long[]> e) { return size() > 60; }
    });
    private AutoExposure exposure;
    /**
     * Worker thread only. It turns true once AutoExposure has metered and goes back to false on
     * each new bind.
     */
    private boolean aeLocked;
    private volatile String exposureNote = "";
    /**
     * Player-window schedule from the server, in ms; a period of 0 turns windows off.
     */
    private volatile double personsOrigin, personsPeriod = 0;
    /**
     * Starts at Long.MIN_VALUE so the first slot always counts as new.
     */
    private long lastSlot = Long.MIN_VALUE;
    private PersonDetector persons;
    /**
     * Remembers a failed model load so the asset is not read again each slot.
     */
    private boolean personsFailed;
    /**
     * Filled by message() and drained by the worker only while the link is open; until then
     * requests wait here.
     */
    private final ConcurrentLinkedQueue<Map<String, Object>> cropRequests = new ConcurrentLinkedQueue<>();

    // ---- recording
    volatile boolean recordOn = false;
    /**
     * Owned by the worker thread: made in record and closed through closeRecorder.
     */
    private RawRecorder recorder;
    private volatile String recordNote = "";

    // ---- calibration page
    private FrameLayout calPage;
    /**
     * The calibration views are made once by buildCalibration.
     */
    private CalibrationView calView;
    private Spinner calPoints;
    private TextView calNote;
    /**
     * Set on the UI thread by openCalibration and cleared by the next analyzed frame, which sends
     * a full-size still.
     */
    private volatile boolean wantStill = false;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this);
        root.setBackgroundColor(Look.BG);
        setContentView(root);
        buildMain();
        broadcast = new BroadcastPage(this, root, this::bindCamera);
        // Without permission the camera starts from onRequestPermissionsResult. The request code
        // is shared with BroadcastPage.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, BroadcastPage.PERMISSION_REQUEST);
        // Starts the 500 ms refresh cycle.
        ui.post(tick);
        // A launch from a link signs in with the code it holds.
        handleLink(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() at the latest intent.
        setIntent(intent);
        handleLink(intent);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request != BroadcastPage.PERMISSION_REQUEST) return;
        // While the broadcast page is open it handles the result; otherwise a grant starts the
        // camera and a denial shows a note.
        if (broadcast.isOpen()) broadcast.onPermissions();
        else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else signInNote = "kameran behövs";
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // The broadcast page gets the back press first, then an open calibration page; only then
        // does the activity close.
        if (broadcast.onBack()) return;
        if (calPage != null && calPage.getVisibility() == View.VISIBLE) { closeCalibration(); return; }
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        broadcast.pause();
    }

    @Override protected void onResume() {
        super.onResume();
        broadcast.resume();
    }

    @Override protected void onDestroy() {
        broadcast.destroy();
        // Cancels the refresh tick and any pending heartbeat.
        ui.removeCallbacksAndMessages(null);
        stopLink();
        if (provider != null) provider.unbindAll();
        recordOn = false;
        // The recorder belongs to the worker thread, so closing is queued there. shutdown() still
        // runs already queued tasks, so the close happens.
        worker.execute(this::closeRecorder);
        worker.shutdown();
        net.shutdown();
        super.onDestroy();
    }

    // ---- main page

    private void buildMain() {
        // Picture and side panel share the width 3:2; in layout params -1 is MATCH_PARENT and -2
        // is WRAP_CONTENT.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.HORIZONTAL);
        picture = new ImageView(this);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setBackgroundColor(0xFF000000);
        page.addView(picture, new LinearLayout.LayoutParams(0, -1, 3));

        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setBackgroundColor(Look.SHEET);
        side.setPadding(dp(6), dp(6), dp(6), dp(6));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Look.text(this, getString(R.string.app_name), 16, Look.TEXT);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(Look.iconButton(this, Look.GEAR, 18, Look.ICON, "Inställningar", v -> showSettings()),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        side.addView(top);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        side.addView(rows, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout buttons = Look.buttonRow(this,
                Look.button(this, "KOD", true, v -> askCode()),
                Look.button(this, "KALIBRERA", false, v -> openCalibration()),
                Look.button(this, "SÄNDNING+", false, v -> broadcast.open()));
        side.addView(buttons);
        page.addView(side, new LinearLayout.LayoutParams(0, -1, 2));
        root.addView(page, Look.fullscreen());
        refresh();
    }

    /**
     * Reposts itself every 500 ms until onDestroy clears the handler.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            ui.postDelayed(this, 500);
        }
    };

    /** The four status rows, built again from the current state. */
    void refresh() {
        rows.removeAllViews();
        ServerLink l = link;
        // With a link, the line shows sent and dropped frame counts followed by any note; without
        // one, only the note.
        String frames = l == null ? linkNote
                : "skickade " + l.framesSent() + " · tappade " + l.framesDropped()
                + (linkNote.isEmpty() ? "" : " · " + linkNote);
        // The camera icon turns green once a camera name is set by a claim or a started link.
        rows.addView(Look.statusRow(this, Look.CAMERA, cameraName != null ? Look.GREEN : Look.ICON, signIn, signInNote));
        rows.addView(Look.statusRow(this, Look.LINK, l != null && l.isOpen() ? Look.GREEN : Look.ICON,
                "Server: " + linkState, frames));
        rows.addView(Look.statusRow(this, Look.CROSSHAIRS, Look.ORANGE, tracking, trackingNote));
        rows.addView(Look.statusRow(this, Look.SUN, Look.ICON,
                exposureNote.isEmpty() ? "Exponering: automatisk" : exposureNote, recordNote));
    }

    private void showSettings() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        Switch find = new Switch(this);
        Look.style(find);
        find.setChecked(search.on);
        // The flag is set on the worker so the tracking thread reads it without locking.
        find.setOnCheckedChangeListener((b, on) -> worker.execute(() -> search.on = on));
        content.addView(switchRow(Look.CROSSHAIRS, "Sök bollen", find));
        content.addView(Look.line(this));
        Switch record = new Switch(this);
        Look.style(record);
        record.setChecked(recordOn);
        // record() reads the flag on the next frame and opens or closes the recorder to match.
        record.setOnCheckedChangeListener((b, on) -> recordOn = on);
        content.addView(switchRow(Look.VIDEO, "Spela in", record));
        Dialog d = Look.popup(this, "Inställningar", content, 420);
        d.show();
    }

    private LinearLayout switchRow(String glyph, String label, Switch s) {
        LinearLayout r = Look.row(this, glyph);
        Look.fill(r, Look.text(this, label, 14, Look.TEXT));
        r.addView(s);
        Look.end(this, r, null, null);
        return r;
    }

    // ---- camera

    private void startCamera() {
        // The provider is fetched once; the listener runs on the main executor, so bindCamera
        // stays on the UI thread.
        if (provider != null) { bindCamera(); return; }
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        f.addListener(() -> {
            try { provider = f.get(); }
            catch (Exception e) { signInNote = "kameran gick inte att öppna: " + e.getMessage(); return; }
            bindCamera();
        }, ContextCompat.getMainExecutor(this));
    }

    /** Binds the tracking analysis; BroadcastPage binds its own while it is open. */
    void bindCamera() {
        // Does nothing before the provider exists or while the broadcast page holds the camera.
        if (provider == null || broadcast.isOpen()) return;
        // Drops the earlier use cases, including any left by the broadcast page, before binding
        // anew.
        provider.unbindAll();
        camera = null;
        cameraInfo = null;
        // Picks the first back-facing camera, or the first camera of any kind if none faces back.
        for (CameraInfo c : provider.getAvailableCameraInfos())
            if (cameraInfo == null || c.getLensFacing() == CameraSelector.LENS_FACING_BACK && cameraInfo.getLensFacing() != CameraSelector.LENS_FACING_BACK)
                cameraInfo = c;
        if (cameraInfo == null) { tracking = "Mobilen har ingen kamera som går att använda"; return; }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Camera2CameraInfo info = Camera2CameraInfo.from(cameraInfo);
        Range<Integer> fps = null;
        try {
            // fps stays null when no range contains FPS, and then no frame-rate option is set.
            Range<Integer>[] ranges = info.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges != null && ranges.length > 0) fps = chooseFps(Arrays.asList(ranges), FPS);
            Range<Integer> iso = info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Range<Long> shutter = info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            // AutoExposure is made only when both the ISO and the shutter ranges are known. It is
            // handed to the worker so the thread that uses it sets it.
            AutoExposure ae = iso == null || shutter == null ? null
                    : new AutoExposure(iso.getLower(), iso.getUpper(), shutter.getLower(), shutter.getUpper());
            worker.execute(() -> exposure = ae);
        } catch (RuntimeException ignored) {}
        // Asks for about 1280×720 at 16:9 in YUV. Keeping only the latest frame makes slow
        // analysis skip frames rather than queue them.
        ImageAnalysis.Builder ab = new ImageAnalysis.Builder()
                .setResolutionSelector(new ResolutionSelector.Builder()
                        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(new ResolutionStrategy(new Size(1280, 720),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
                        .build())
                .setTargetRotation(Surface.ROTATION_90)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        Camera2Interop.Extender<ImageAnalysis> ext = new Camera2Interop.Extender<>(ab);
        if (fps != null) ext.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
        ext.setSessionCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            // Stores the exposure, ISO, frame duration and skew of each capture under its sensor
            // timestamp, for analyze to look up by the image timestamp.
            @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult t) {
                Long ts = t.get(CaptureResult.SENSOR_TIMESTAMP);
                Integer iso = t.get(CaptureResult.SENSOR_SENSITIVITY);
                // ISO comes as an Integer and is widened so all four values fit one Long array.
                if (ts != null) results.put(ts, new Long[]{t.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                        iso == null ? null : Long.valueOf(iso), t.get(CaptureResult.SENSOR_FRAME_DURATION),
                        t.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW)});
            }
        });
        ImageAnalysis analysis = ab.build();
        analysis.setAnalyzer(worker, this::analyze);
        try {
            camera = provider.bindToLifecycle(this, cameraInfo.getCameraSelector(), analysis);
            // A new bind starts exposure control over on the worker: unlocked, with AutoExposure
            // reset.
            worker.execute(() -> {
                aeLocked = false;
                if (exposure != null) exposure.reset();
            });
        } catch (RuntimeException e) {
            tracking = "Kameran gick inte att starta: " + e.getMessage();
        }
    }

    /** A range fixed at fps when there is one, else the one holding fps with the highest floor. */
    static Range<Integer> chooseFps(List<Range<Integer>> ranges, int fps) {
        // Example: of [15,30], [24,30] and [30,30] with fps 30, [30,30] is returned at once;
        // without it, [24,30] wins over [15,30]. With no range containing fps, null is returned.
        Range<Integer> best = null;
        for (Range<Integer> r : ranges) {
            if (r.getLower() == fps && r.getUpper() == fps) return r;
            if (r.contains(fps) && (best == null || r.getLower() > best.getLower())) best = r;
        }
        return best;
    }

    // ---- one frame (worker thread)

    private void analyze(ImageProxy image) {
        try {
            ImageProxy.PlaneProxy[] p = image.getPlanes();
            int w = image.getWidth(), h = image.getHeight();
            long ts = image.getImageInfo().getTimestamp();
            long now = SystemClock.elapsedRealtimeNanos();
            // At most one preview every 100 ms, about 10 per second, with its longest side at 640
            // and turned by the image rotation.
            if (now - lastPictureNs >= 100_000_000) {
                lastPictureNs = now;
                SmallStill s = still(p, w, h, image.getImageInfo().getRotationDegrees(), 640);
                Bitmap bm = Bitmap.createBitmap(s.argb, s.width, s.height, Bitmap.Config.ARGB_8888);
                ui.post(() -> {
                    // The swap happens on the UI thread, so the old bitmap is recycled only once
                    // the view shows the new one.
                    Bitmap old = shown;
                    shown = bm;
                    picture.setImageBitmap(bm);
                    if (old != null) old.recycle();
                });
            }
            if (wantStill) {
                wantStill = false;
                // The calibration still is full size and unrotated, so marks on it are in the same
                // coordinates as the analysed buffer (w by h).
                SmallStill s = still(p, w, h, 0, Math.max(w, h));
                Bitmap bm = Bitmap.createBitmap(s.argb, s.width, s.height, Bitmap.Config.ARGB_8888);
                ui.post(() -> { if (calView != null) calView.setStill(bm, w, h, 0); });
            }
            // Removing the result keeps the map small. A frame without one gets four nulls, which
            // the exposure and timing code receives as missing values.
            Long[] meta = results.remove(ts);
            track(p, w, h, ts, meta == null ? new Long[4] : meta);
        } catch (RuntimeException e) {
            // An error skips the rest of this frame and shows in the tracking note.
            trackingNote = "fel: " + e;
        } finally {
            // The image is always closed, since CameraX delivers no further frames to the analyzer
            // while one is held.
            image.close();
        }
    }

    private static SmallStill still(ImageProxy.PlaneProxy[] p, int w, int h, int rotation, int maxSide) {
        // Plane 0 is Y and planes 1 and 2 are U and V. The U plane's strides are used for both
        // chroma planes.
        return SmallStill.make(p[0].getBuffer(), p[0].getRowStride(), p[0].getPixelStride(),
                p[1].getBuffer(), p[2].getBuffer(), p[1].getRowStride(), p[1].getPixelStride(), w, h, rotation, maxSide);
    }

    private void track(ImageProxy.PlaneProxy[] p, int w, int h, long ts, Long[] meta) {
        // A new frame size rebuilds the grid and clip buffer, keeps the busy map only if it fits,
        // and closes any recording. The server also gets the new sizes.
        if (grid == null || grid.sourceWidth != w || grid.sourceHeight != h) {
            grid = new YuvGrid(w, h, 640);
            tracker.setBounds(grid.width, grid.height);
            if (busy == null || !busy.fits(grid.width, grid.height)) busy = new BusyMap(grid.width, grid.height, 16, 9);
            clip = new ClipBuffer(30, w, h);
            closeRecorder();
            ServerLink l = link;
            if (l != null) l.updateHello(gridFields());
        }
        grid.fillLuma(p[0].getBuffer(), p[0].getRowStride(), p[0].getPixelStride());
        grid.fillChroma(p[1].getBuffer(), p[2].getBuffer(), p[1].getRowStride(), p[1].getPixelStride());
        // Sensor timestamp in ns converted to ms for the clip buffer.
        double frameMs = ts / 1e6;
        clip.store(frameMs, p[0].getBuffer(), p[0].getRowStride(), p[1].getBuffer(), p[2].getBuffer(),
                p[1].getRowStride(), p[1].getPixelStride());
        // Recording comes before detection, so frames during warm-up are recorded too.
        record(ts, meta);
        MotionDetector.Result r = detector.detect(grid);
        // During warm-up nothing is tracked or sent, and frameIndex does not advance.
        if (r.warmingUp) return;
        // A change across the whole picture drops every track and the search state.
        if (r.globalChange) {
            tracker.reset();
            search.reset();
        }
        BallModel m = model;
        // Without a model, each candidate's look keeps its earlier value.
        if (m != null) {
            for (List<MotionDetector.Candidate> list : Arrays.asList(r.candidates, r.parts, r.hinted))
                for (MotionDetector.Candidate c : list) c.look = m.look(grid, c);
        }
        // The busy map learns from this frame's motion candidates, and each candidate then gets
        // the busy value at its position.
        busy.update(ts, r.candidates, BallTracker.MARK_SCORE);
        for (MotionDetector.Candidate c : r.candidates) c.busy = busy.at(c.x, c.y);
        // The tracker sees motion candidates, hinted candidates and the search result, if any, in
        // one list.
        List<MotionDetector.Candidate> all = new ArrayList<>(r.candidates);
        all.addAll(r.hinted);
        MotionDetector.Candidate found = search.search(grid, m, ts, hints);
        if (found != null) all.add(found);
        BallTracker.Output out = tracker.update(ts, all);
        search.observe(ts, out);

        // Mid-exposure time is taken at the ball's row in source pixels, or the middle row without
        // a ball (360 for h = 720), from exposure meta[0] and skew meta[3].
        double row = out.hasBall ? grid.toSource(out.y) : h / 2.0;
        double t = ObservationTime.midExposureNs(ts, meta[0], meta[3], row, h) / 1e6;
        ServerLink l = link;
        if (l != null) {
            // Only the candidates ServerPick keeps are sent, ten numbers each. A NaN look goes out
            // as -1, and the track id is -1 without a ball.
            List<MotionDetector.Candidate> picked = ServerPick.pick(all, out.matched);
            double[][] send = new double[picked.size()][];
            for (int i = 0; i < send.length; i++) {
                MotionDetector.Candidate c = picked.get(i);
                send[i] = new double[]{c.x, c.y, c.boxWidth(), c.boxHeight(), c.ballScore,
                        Double.isNaN(c.look) ? -1 : c.look, c.area, c.flags(), c.contrast, c.busy};
            }
            l.offerFrame(frameIndex, t, send, out.hasBall ? out.trackId : -1);
        }
        tracking = out.hasBall
                ? String.format(Locale.ROOT, "Bollen %s vid (%.0f, %.0f)", out.predicted ? "väntas" : "följs", out.x, out.y)
                : "Ingen boll";
        trackingNote = "spår " + out.tracks + " · bekräftade " + out.confirmedTracks
                + (out.hasBall ? " · spår " + out.trackId : "") + " · kandidater " + all.size();
        expose(ts, meta, out.hasBall);
        // Samples, player windows and crop requests need an open link. Crop requests wait in the
        // queue while it is down.
        if (l != null && l.isOpen()) {
            sample(sampler.choose(all, out.matched, m == null ? 0 : m.threshold, 6, ts), m);
            sample(sampler.chooseLearn(r.parts), m);
            windows(p, w, h, r);
            Map<String, Object> q;
            while ((q = cropRequests.poll()) != null) clipCrops(q);
        }
        frameIndex++;
    }

    private Map<String, Object> gridFields() {
        Map<String, Object> f = new LinkedHashMap<>();
        // Sizes are 0 before the first frame has built a grid.
        f.put("width", grid == null ? 0 : grid.width);
        f.put("height", grid == null ? 0 : grid.height);
        f.put("source_width", grid == null ? 0 : grid.sourceWidth);
        f.put("source_height", grid == null ? 0 : grid.sourceHeight);
        return f;
    }

    // ---- exposure

    private void expose(long ts, Long[] meta, boolean ballInAir) {
        AutoExposure ae = exposure;
        if (ae == null) return;
        // AutoExposure gets the timestamp in seconds and the mean luma of the grid, from 0 to 255.
        double tS = ts / 1e9;
        long sum = 0;
        for (byte b : grid.y) sum += b & 0xff;
        // Once metering succeeds, the lock holds until a new bind resets it; every later frame
        // goes to frame() instead.
        if (ae.metered(tS, meta[0], meta[1], (double) sum / grid.y.length)) aeLocked = true;
        else ae.frame(tS, grid.y, grid.width, grid.height, ballInAir);
        Camera c = camera;
        if (ae.changed && c != null) {
            // The flag is cleared before the options are sent, so one change is sent once.
            ae.changed = false;
            // Metering runs with auto exposure on; once locked, shutter and ISO are set by hand.
            CaptureRequestOptions.Builder o = new CaptureRequestOptions.Builder();
            if (!aeLocked) o.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            else o.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
                    .setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, ae.shutterNs)
                    .setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, ae.iso);
            Camera2CameraControl.from(c.getCameraControl()).setCaptureRequestOptions(o.build());
        }
        exposureNote = ae.note();
    }

    // ---- raw recording

    private void record(long ts, Long[] meta) {
        // Turning recording off closes an open recorder on the next frame.
        if (!recordOn) { closeRecorder(); return; }
        if (recorder == null) {
            try {
                File dir = getExternalFilesDir(null);
                // Both files live in the app's external files dir, and each new recording
                // overwrites them. The header is the same hello the server gets.
                recorder = new RawRecorder(new FileOutputStream(new File(dir, "raw.bin")),
                        new FileOutputStream(new File(dir, "frames.csv")), grid.width, grid.height,
                        grid.chromaWidth, grid.chromaHeight, 4, 30 * FPS, MiniJson.write(hello()));
            } catch (IOException | RuntimeException e) {
                // A failed start turns recording off and keeps the reason in the note.
                recordOn = false;
                recordNote = "inspelningen startade inte: " + e.getMessage();
                return;
            }
        }
        recorder.offer(grid.y, grid.u, grid.v, ts, meta[0], meta[1], meta[2], meta[3]);
        recordNote = "spelar in: " + recorder.accepted() + " bilder · tappade " + recorder.dropped();
        // Once the recorder's limit is reached, recording turns off and the files are closed.
        if (recorder.limitReached()) {
            recordOn = false;
            closeRecorder();
        }
    }

    private void closeRecorder() {
        // The field is cleared before close(), so a failed close leaves no half-closed recorder to
        // be reused.
        RawRecorder r = recorder;
        if (r == null) return;
        recorder = null;
        try {
            r.close();
            recordNote = "inspelat: " + r.accepted() + " bilder · tappade " + r.dropped();
        } catch (IOException e) {
            recordNote = "inspelningen misslyckades: " + e.getMessage();
        }
    }

    // ---- uploads

    private void sample(Sampler.Pick pick, BallModel m) {
        if (pick == null) return;
        MotionDetector.Candidate c = pick.c;
        // A 64×64 crop around the candidate, sent as a JPEG at quality 85 with a JSON head.
        int[] argb = BallModel.context(grid, c, 64);
        Bitmap bm = Bitmap.createBitmap(argb, 64, 64, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        bm.recycle();
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("type", "sample");
        head.put("fi", frameIndex);
        head.put("index", pick.index);
        head.put("why", pick.why);
        head.put("x", c.x);
        head.put("y", c.y);
        head.put("look", Double.isNaN(c.look) ? null : c.look);
        upload(head, Collections.singletonList(jpeg.toByteArray()));
    }

    private void upload(Map<String, Object> head, List<byte[]> jpegs) {
        ServerLink l = link;
        // Without a link the upload is dropped.
        if (l != null) l.sendBinary(Crops.pack(MiniJson.write(head).getBytes(StandardCharsets.UTF_8), jpegs));
    }

    /** NV21 to JPEG; where YuvImage can't encode (no native encoder), through a Bitmap. */
    private static byte[] jpeg(Crops.Crop c) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The YuvImage path is used when it succeeds and writes bytes; otherwise the loop converts
        // by hand.
        if (new YuvImage(c.nv21, ImageFormat.NV21, c.w, c.h, null).compressToJpeg(new Rect(0, 0, c.w, c.h), 80, out)
                && out.size() > 0) return out.toByteArray();
        int[] argb = new int[c.w * c.h];
        for (int r = 0; r < c.h; r++)
            for (int x = 0; x < c.w; x++) {
                // NV21 is a full Y plane followed by interleaved V,U pairs at half resolution.
                // Example with w=4, h=4: pixel (r=3, x=3) gives k = 16 + 1·4 + 2 = 22, so V is at
                // 22 and U at 23.
                int k = c.w * c.h + (r / 2) * c.w + (x & ~1);
                double Y = c.nv21[r * c.w + x] & 0xff, V = (c.nv21[k] & 0xff) - 128, U = (c.nv21[k + 1] & 0xff) - 128;
                // Full-range BT.601 YCbCr to RGB, each channel clamped to 0–255.
                argb[r * c.w + x] = 0xff000000 | (clamp(Y + 1.402 * V) << 16)
                        | (clamp(Y - 0.344136 * U - 0.714136 * V) << 8) | clamp(Y + 1.772 * U);
            }
        Bitmap bm = Bitmap.createBitmap(argb, c.w, c.h, Bitmap.Config.ARGB_8888);
        // Drops any partial output of the failed YuvImage attempt.
        out.reset();
        bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bm.recycle();
        return out.toByteArray();
    }

    private static int clamp(double v) { return v < 0 ? 0 : v > 255 ? 255 : (int) Math.round(v); }

    /**
     * Each crop's head gives its byte count, so the server can split the packed JPEGs.
     */
    private static Map<String, Object> cropHead(Crops.Crop c, int bytes) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("box", Arrays.asList(c.box[0], c.box[1], c.box[2], c.box[3]));
        m.put("w", c.w);
        m.put("h", c.h);
        m.put("bytes", bytes);
        return m;
    }

    /** Player windows once per slot of the server's schedule. */
    private void windows(ImageProxy.PlaneProxy[] p, int w, int h, MotionDetector.Result r) {
        double period = personsPeriod;
        // With no schedule from the server, no windows are sent.
        if (period <= 0) return;
        double now = SystemClock.elapsedRealtimeNanos() / 1e6;
        long slot = PersonDecode.slotOf(now, personsOrigin, period);
        // At most one upload per slot: later frames in the same slot return here.
        if (slot == lastSlot) return;
        lastSlot = slot;
        List<Crops.Want> wants = new ArrayList<>();
        SmallStill s = still(p, w, h, 0, PersonDecode.SIZE);
        PersonDetector d = personDetector();
        if (d != null) {
            try {
                // Detector boxes are x, y, width and height in still pixels, scaled back to source
                // corners. Example: w 1280 and still width 320 give k = 4, so box (10,20,30,40)
                // becomes (40,80,160,240).
                double k = (double) w / s.width;
                int n = 0;
                for (float[] b : d.detect(s.argb, s.width, s.height)) {
                    double[] box = {b[0] * k, b[1] * k, (b[0] + b[2]) * k, (b[1] + b[3]) * k};
                    wants.add(new Crops.Want(Crops.around(box), "p" + n++, box[3] - box[1], 0));
                }
            } catch (Exception e) {
                trackingNote = "spelarna hittades inte: " + e.getMessage();
            }
        }
        int n = 0;
        for (int[] b : MotionDetector.clumps(r.bodies, 4, 6)) {
            // Clumps are inclusive grid cells, so the end cell is widened by one before scaling.
            // Example: with factor 2, cells 10 to 12 become 20 to 26.
            double[] box = {b[0] * grid.factor, b[1] * grid.factor, (b[2] + 1) * grid.factor, (b[3] + 1) * grid.factor};
            wants.add(new Crops.Want(Crops.around(box), "m" + n++, box[3] - box[1], 1));
        }
        int newest = clip.recent(0);
        WindowModel.Frame frame = clip.frame(newest);
        List<Object> crops = new ArrayList<>();
        List<byte[]> jpegs = new ArrayList<>();
        // Wants are merged first, so overlapping boxes give one crop; boxes that cannot be cut are
        // skipped.
        for (Crops.Want want : Crops.merge(wants, 1)) {
            Crops.Crop c = Crops.cut(frame, want.b, want.id, want.playerH, Crops.MAX_H);
            if (c == null) continue;
            byte[] j = jpeg(c);
            jpegs.add(j);
            crops.add(cropHead(c, j.length));
        }
        // If no crop was cut, nothing is uploaded.
        if (jpegs.isEmpty()) return;
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("type", "windows");
        head.put("slot", slot);
        head.put("phase", PersonDecode.phaseOf(now, personsOrigin, period));
        head.put("t", clip.time(newest));
        head.put("crops", crops);
        upload(head, jpegs);
    }

    private PersonDetector personDetector() {
        // The model is read once: the result, or the failure, is kept for every later slot.
        if (persons != null || personsFailed) return persons;
        try (InputStream in = getAssets().open(PersonDetector.ASSET)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // Reads the whole asset into memory for the detector.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            persons = new PersonDetector(b.toByteArray());
        } catch (Exception e) {
            personsFailed = true;
            trackingNote = "spelarmodellen saknas: " + e.getMessage();
        }
        return persons;
    }

    /** The frames around a moment the server asks for, cut where its cover does not reach. */
    private void clipCrops(Map<String, Object> q) {
        // A request without t gets NaN. Nothing is sent when clip.around finds no frames for it.
        double t = MiniJson.num(q, "t", Double.NaN);
        int[] around = clip.around(t, (int) MiniJson.num(q, "before", 0), (int) MiniJson.num(q, "after", 0));
        if (around == null) return;
        List<double[]> boxes = boxes(MiniJson.list(q, "boxes")), cover = boxes(MiniJson.list(q, "cover"));
        List<double[]> wanted = new ArrayList<>();
        // Boxes already inside the server's cover are dropped; if none remain, nothing is sent.
        for (double[] b : boxes) if (!Crops.covered(b, cover)) wanted.add(b);
        if (wanted.isEmpty()) return;
        List<Object> frames = new ArrayList<>();
        List<byte[]> jpegs = new ArrayList<>();
        for (int i = 1; i < around.length; i++) {
            WindowModel.Frame frame = clip.frame(around[i]);
            List<Object> crops = new ArrayList<>();
            for (int k = 0; k < wanted.size(); k++) {
                // k numbers the box, so the same box keeps the same id in every frame.
                Crops.Crop c = Crops.cut(frame, wanted.get(k), k);
                if (c == null) continue;
                byte[] j = jpeg(c);
                jpegs.add(j);
                crops.add(cropHead(c, j.length));
            }
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("t", clip.time(around[i]));
            f.put("crops", crops);
            frames.add(f);
        }
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("type", "crops");
        head.put("t", t);
        head.put("frames", frames);
        upload(head, jpegs);
    }

    private static List<double[]> boxes(List<Object> list) {
        List<double[]> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) {
            // Entries that are not lists or hold fewer than four values are skipped, and values
            // after the fourth are ignored.
            if (!(o instanceof List) || ((List<?>) o).size() < 4) continue;
            List<?> l = (List<?>) o;
            double[] b = new double[4];
            for (int i = 0; i < 4; i++) b[i] = ((Number) l.get(i)).doubleValue();
            out.add(b);
        }
        return out;
    }

    // ---- sign-in

    private SharedPreferences prefs() { return getSharedPreferences("main", Context.MODE_PRIVATE); }

    private String deviceId() {
        // Made once and stored, so the device keeps one id across sign-ins.
        String id = prefs().getString("device_id", null);
        if (id == null) {
            id = AppLogin.newDeviceId();
            prefs().edit().putString("device_id", id).apply();
        }
        return id;
    }

    private String version() {
        // "?" when the package info cannot be read.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return "?"; }
    }

    private void handleLink(Intent intent) {
        // Only VIEW intents are handled; a link without a code leaves a note.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        String c = ConnectCode.fromLink(intent.getData());
        if (c != null) signIn(c);
        else signInNote = "länken har ingen kamerakod";
    }

    private void askCode() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint("Kamerakod eller länk");
        field.setTextColor(Look.TEXT);
        field.setHintTextColor(Look.MUTED);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout r = Look.row(this, Look.LINK);
        Look.fill(r, field);
        content.addView(r);
        TextView why = Look.paragraph(this, "");
        why.setVisibility(View.GONE);
        content.addView(why);
        content.addView(Look.line(this));
        // A one-slot array lets the button lambdas reach the dialog that is made after them.
        Dialog[] d = new Dialog[1];
        content.addView(Look.buttonRow(this,
                Look.button(this, "AVBRYT", false, v -> d[0].dismiss()),
                Look.button(this, "LOGGA IN", true, v -> {
                    String c = AppLogin.codeFromText(field.getText().toString());
                    // An unreadable code keeps the dialog open and shows why.
                    if (c == null) {
                        why.setText("Ingen kamerakod i texten. En kod är 5–12 siffror.");
                        why.setVisibility(View.VISIBLE);
                        return;
                    }
                    d[0].dismiss();
                    signIn(c);
                })));
        d[0] = Look.popup(this, "Kamerakod", content, 480);
        d[0].show();
    }

    private void signIn(String c) {
        // Any old link and heartbeat are stopped before the new sign-in starts.
        stopLink();
        signIn = "Loggar in…";
        signInNote = "kod " + c;
        String device = deviceId(), ver = version();
        // The camera id saved by the last claim is sent along, 0 if there was none.
        int saved = prefs().getInt("camera_id", 0);
        net.execute(() -> {
            try {
                AppLogin.Login login = AppLogin.login(AppLogin.URL, c, device, ver, saved);
                ui.post(() -> chooseCamera(login));
            } catch (AppLogin.NotSupported e) {
                // Fallback when login is not supported: the looked-up server and name start the
                // link directly. Ids of 0 keep the heartbeat from running.
                try {
                    String[] found = ConnectCode.lookup(c);
                    ui.post(() -> {
                        code = c;
                        trackerId = 0;
                        cameraId = 0;
                        startLink(found[0], found[1]);
                    });
                } catch (IOException x) {
                    // failed() runs on the net thread; its fields are volatile, and the next
                    // refresh shows them.
                    failed(x.getMessage());
                }
            } catch (AppLogin.Refused e) {
                failed(AppLogin.message(e.error));
            } catch (IOException | RuntimeException e) {
                failed(e.getMessage());
            }
        });
    }

    private void failed(String why) {
        signIn = "Inte inloggad";
        signInNote = why == null ? "okänt fel" : why;
    }

    private void chooseCamera(AppLogin.Login login) {
        // No cameras fails; one camera skips the choice dialog.
        if (login.cameras.isEmpty()) { failed("inga kameror för koden"); return; }
        if (login.cameras.size() == 1) { take(login, login.cameras.get(0)); return; }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        Spinner list = new Spinner(this, Spinner.MODE_DROPDOWN);
        Look.style(list);
        List<String> names = new ArrayList<>();
        for (AppLogin.Camera c : login.cameras) names.add(c.toString());
        list.setAdapter(Look.adapter(this, "Kamera", names));
        // Preselects the camera with login.id, or the first one when it is not in the list.
        list.setSelection(Math.max(0, login.cameras.indexOf(login.camera(login.id))));
        LinearLayout r = Look.row(this, Look.CAMERA);
        Look.fill(r, list);
        content.addView(r);
        content.addView(Look.line(this));
        Dialog[] d = new Dialog[1];
        content.addView(Look.buttonRow(this,
                Look.button(this, "AVBRYT", false, v -> { d[0].dismiss(); failed("ingen kamera vald"); }),
                Look.button(this, "VÄLJ", true, v -> {
                    d[0].dismiss();
                    take(login, login.cameras.get(Math.max(0, list.getSelectedItemPosition())));
                })));
        d[0] = Look.popup(this, login.trackerName == null ? "Välj kamera" : login.trackerName, content, 520);
        d[0].show();
    }

    /** A held camera is taken over only when the user agrees to. */
    private void take(AppLogin.Login login, AppLogin.Camera cam) {
        // A free camera is claimed at once without takeover.
        if (!cam.heldByOther) { claim(login, cam, false); return; }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(Look.paragraph(this, cam.name + " används av en annan mobil"
                + AppLogin.ago(cam.seenAgo, " (", ")") + ". Vill du ta över kameran?"));
        content.addView(Look.line(this));
        Dialog[] d = new Dialog[1];
        content.addView(Look.buttonRow(this,
                Look.button(this, "NEJ", false, v -> { d[0].dismiss(); failed(AppLogin.message("camera_in_use")); }),
                Look.button(this, "TA ÖVER", true, v -> { d[0].dismiss(); claim(login, cam, true); })));
        d[0] = Look.popup(this, "Kameran används", content, 480);
        d[0].show();
    }

    private void claim(AppLogin.Login login, AppLogin.Camera cam, boolean takeOver) {
        String device = deviceId(), ver = version();
        net.execute(() -> {
            try {
                int value = AppLogin.claim(AppLogin.URL, login.code, device, ver, cam.id, takeOver);
                ui.post(() -> {
                    // The state is set on the UI thread, and the camera id is saved for the next
                    // sign-in.
                    code = login.code;
                    trackerId = login.trackerId;
                    cameraId = cam.id;
                    claim = value;
                    prefs().edit().putInt("camera_id", cam.id).apply();
                    // Without a server the camera name is shown but no link starts.
                    if (login.server == null) {
                        cameraName = cam.name;
                        signIn = "Kamera: " + cam.name;
                        signInNote = "svaret har ingen server";
                    } else startLink(login.server, cam.name);
                    // Removing before posting keeps a single heartbeat pending.
                    ui.removeCallbacks(seenTick);
                    ui.postDelayed(seenTick, SEEN_MS);
                });
            } catch (AppLogin.Refused e) {
                failed(AppLogin.message(e.error));
            } catch (IOException | RuntimeException e) {
                failed(e.getMessage());
            }
        });
    }

    /** Every 30 s: this phone still runs the camera. A refusal ends the link. */
    private void seen() {
        // Nothing is sent before a claim; the code-lookup fallback sets cameraId to 0, so it never
        // sends.
        if (code == null || cameraId <= 0) return;
        // Values are copied on the UI thread before the net task runs.
        String c = code, device = deviceId(), ver = version();
        int id = cameraId, value = claim;
        net.execute(() -> {
            try {
                AppLogin.seen(AppLogin.URL, c, device, ver, id, value);
            } catch (AppLogin.Refused e) {
                ui.post(() -> {
                    stopLink();
                    cameraName = null;
                    signIn = "Inte inloggad";
                    signInNote = AppLogin.message(e.error);
                });
                return;
            } catch (IOException | RuntimeException ignored) {
                // Tried again at the next tick.
            }
            // The next heartbeat is posted after success or a passing error, but not after a
            // refusal.
            ui.postDelayed(seenTick, SEEN_MS);
        });
    }

    // ---- server link

    private Map<String, Object> hello() {
        // Sent when the link starts and used as the recording header. Grid sizes are 0 before the
        // first frame.
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("tracker_id", trackerId);
        h.put("camera_id", cameraId);
        h.put("camera", cameraName);
        h.put("device_id", deviceId());
        h.put("app_version", version());
        h.putAll(gridFields());
        h.put("detector", detector.settings());
        h.put("tracker", tracker.settings());
        return h;
    }

    private void startLink(String server, String name) {
        stopLink();
        cameraName = name;
        signIn = "Kamera: " + name;
        signInNote = code == null ? "" : "kod " + code;
        // The link's clock is elapsedRealtime in ms.
        ServerLink l = new ServerLink(server, hello(), () -> SystemClock.elapsedRealtimeNanos() / 1e6,
                new ServerLink.Listener() {
                    @Override public void onLinkState(String state, String detail) {
                        // Any state other than open, connecting or closed is shown as an error.
                        linkState = state.equals("open") ? "ansluten" : state.equals("connecting") ? "ansluter"
                                : state.equals("closed") ? "stängd" : "fel";
                        linkNote = detail == null ? "" : detail;
                    }

                    @Override public void onMessage(String type, Map<String, Object> m) {
                        message(type, m);
                    }
                });
        link = l;
        l.start();
    }

    private void stopLink() {
        // Stopping the link also cancels the heartbeat.
        ui.removeCallbacks(seenTick);
        ServerLink l = link;
        link = null;
        if (l != null) l.stop();
        linkState = "ingen server";
        linkNote = "";
    }

    /**
     * Handles server messages on whatever thread the link delivers them; work on tracking state is
     * handed to the worker where the code does so.
     */
    @SuppressWarnings("unchecked")
    private void message(String type, Map<String, Object> m) {
        switch (type) {
            case "model": {
                BallModel bm;
                // A model that cannot be read leaves the previous one in place.
                try { bm = BallModel.fromMessage(m); }
                catch (RuntimeException e) { trackingNote = "modellen gick inte att läsa: " + e.getMessage(); return; }
                model = bm;
                List<Object> look = MiniJson.list(m, "ball_look");
                // ball_look is used only with at least four numbers; only the first four are
                // taken.
                if (look != null && look.size() >= 4) {
                    double[] l = new double[4];
                    for (int i = 0; i < 4; i++) l[i] = ((Number) look.get(i)).doubleValue();
                    tracker.ballLook = l;
                }
                break;
            }
            // Entries need at least three numbers; an empty or missing list gives null, which
            // clears the hints.
            case "hints": {
                List<double[]> h = new ArrayList<>();
                List<Object> list = MiniJson.list(m, "hints");
                if (list != null) for (Object o : list) {
                    if (!(o instanceof List) || ((List<?>) o).size() < 3) continue;
                    List<?> p = (List<?>) o;
                    h.add(new double[]{((Number) p.get(0)).doubleValue(), ((Number) p.get(1)).doubleValue(),
                            ((Number) p.get(2)).doubleValue()});
                }
                double[][] given = h.isEmpty() ? null : h.toArray(new double[0][]);
                hints = given;
                detector.hints = given;
                // The tracker gets its hints on the worker thread.
                worker.execute(() -> tracker.setHints(given));
                break;
            }
            case "calibration": {
                Map<String, Object> res = MiniJson.obj(m, "residuals");
                Map<String, Double> residuals = new LinkedHashMap<>();
                // Only numeric residuals are kept.
                if (res != null) for (Map.Entry<String, Object> e : res.entrySet())
                    if (e.getValue() instanceof Number) residuals.put(e.getKey(), ((Number) e.getValue()).doubleValue());
                List<float[]> lines = ServerLink.overlay(m);
                // The result is shown on the UI thread; null lines mean calibration failed.
                ui.post(() -> {
                    if (calView != null) calView.setResult(lines, residuals);
                    if (calNote != null) calNote.setText(lines == null ? "Servern kunde inte kalibrera" : "Kalibrerad");
                });
                Map<String, Object> map = MiniJson.obj(m, "size_map");
                // Missing numbers in the size map come through as 0.
                if (map != null) detector.setSizeMap((int) MiniJson.num(map, "cols", 0), (int) MiniJson.num(map, "rows", 0),
                        MiniJson.num(map, "cell_w", 0), MiniJson.num(map, "cell_h", 0),
                        floats(MiniJson.list(map, "min")), floats(MiniJson.list(map, "max")));
                break;
            }
            case "persons":
                // Missing fields give 0, and a period of 0 turns player windows off.
                personsOrigin = MiniJson.num(m, "origin_ms", 0);
                personsPeriod = MiniJson.num(m, "period_ms", 0);
                break;
            case "crops":
                // Queued for the worker, which cuts the crops while the link is open.
                cropRequests.add(m);
                break;
            default:
                break;
        }
    }

    private static float[] floats(List<Object> l) {
        if (l == null) return null;
        float[] f = new float[l.size()];
        // Non-numbers become 0; a missing list stays null.
        for (int i = 0; i < f.length; i++) f[i] = l.get(i) instanceof Number ? ((Number) l.get(i)).floatValue() : 0;
        return f;
    }

    // ---- calibration page

    private void openCalibration() {
        ServerLink l = link;
        // Calibration needs an open link; the note shows at once through refresh().
        if (l == null || !l.isOpen()) { signInNote = "kalibrering kräver serverförbindelse"; refresh(); return; }
        if (calPage == null) buildCalibration();
        calPage.setVisibility(View.VISIBLE);
        calPage.bringToFront();
        calNote.setText("Välj en punkt och tryck där den syns i bilden");
        // The next analyzed frame sends a full-size still to the calibration view.
        wantStill = true;
    }

    private void closeCalibration() {
        calPage.setVisibility(View.GONE);
    }

    private void buildCalibration() {
        calPage = new FrameLayout(this);
        calPage.setBackgroundColor(0xFF000000);
        calPage.setClickable(true);
        // A mark tapped in the view moves the spinner to the same point.
        calView = new CalibrationView(this, () -> {
            int i = CalibrationView.indexOf(calView.selected);
            if (i >= 0 && calPoints.getSelectedItemPosition() != i) calPoints.setSelection(i);
        });
        calPage.addView(calView, Look.fullscreen());
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x99000000);
        calPoints = new Spinner(this, Spinner.MODE_DROPDOWN);
        Look.style(calPoints);
        List<String> names = new ArrayList<>();
        for (String[] p : CalibrationView.POINTS) names.add(p[1]);
        calPoints.setAdapter(Look.adapter(this, "Punkt", names));
        calPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // POINTS entries hold a key at index 0 and a label at index 1.
                calView.selected = CalibrationView.POINTS[position][0];
                calView.invalidate();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        bar.addView(calPoints, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(Look.buttonRow(this,
                Look.button(this, "SKICKA", true, v -> sendCalibration()),
                Look.button(this, "STÄNG", false, v -> closeCalibration())));
        calPage.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        calNote = Look.text(this, "", 12, Look.TEXT);
        calNote.setBackground(Look.round(0x99000000, dp(4)));
        calNote.setPadding(dp(8), dp(5), dp(8), dp(5));
        FrameLayout.LayoutParams nl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        nl.setMargins(dp(12), 0, 0, dp(12));
        calPage.addView(calNote, nl);
        root.addView(calPage, Look.fullscreen());
    }

    private void sendCalibration() {
        // Buffer size of the still, 0 until one has arrived.
        int w = calView.bufferWidth(), h = calView.bufferHeight();
        if (!calView.hasStill() || w == 0) { calNote.setText("Ingen bild ännu"); return; }
        Map<String, double[]> marks = new LinkedHashMap<>();
        // Marks are sent as fractions of the buffer size. Example: (640, 360) in 1280×720 becomes
        // (0.5, 0.5).
        for (Map.Entry<String, double[]> e : calView.marks.entrySet())
            marks.put(e.getKey(), new double[]{e.getValue()[0] / w, e.getValue()[1] / h});
        Double focal = null;
        if (cameraInfo != null) {
            Camera2CameraInfo info = Camera2CameraInfo.from(cameraInfo);
            float[] f = info.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF sensor = info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // Focal length in pixels: mm over sensor width in mm, times image width, using the
            // first focal length. Example: 4.0 / 6.4 × 1280 = 800.
            if (f != null && f.length > 0 && sensor != null && sensor.getWidth() > 0)
                focal = (double) f[0] / sensor.getWidth() * w;
        }
        ServerLink l = link;
        // send() returning false is reported the same as having no link.
        if (l == null || !l.send(ServerLink.calibrationMessage(w, h, marks, focal)))
            calNote.setText("Ingen förbindelse med servern: kalibreringen skickades inte");
        else calNote.setText("Skickat " + marks.size() + " punkter, väntar på svar…");
    }

    private int dp(float v) { return Look.dp(this, v); }
}
