/*
 * Runs the full-screen live-broadcast page that sits on top of an activity. The views are built
 * once, on the first open(). Each open asks for camera and microphone permission, then fetches the
 * CameraX provider and binds a small analysis stream, which is turned into bitmaps for the
 * on-screen picture. go() creates a BroadcastEncoder and rebinds so that a Preview at the chosen
 * quality also feeds the encoder's surface. On the main thread, tick calls refresh() every 500 ms,
 * which turns the encoder's state into the pill, stats and button texts. Settings live in the
 * "broadcast" preferences, and discreet mode covers the page with a black layer while the
 * broadcast goes on.
 */
package se.jalnelia.bolltest;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Everything runs on the main thread except showPicture(ImageProxy), which runs on pictureThread.
 * Its bitmaps reach the views through ui.
 */
final class BroadcastPage {
  final static int RED = 0xFFD32F2F;
  final static int FPS = 30;
  /**
   * QUALITY_NAMES, QUALITY_SIZE and QUALITY_BITRATE are parallel arrays indexed by quality().
   * quality() clamps against QUALITY_NAMES.length, so all three must keep the same length. The
   * last two entries differ only in bitrate.
   */
  final static String[] QUALITY_NAMES = {
    "1080p · 30 fps · 4 Mbit/s",
    "720p · 30 fps · 2,5 Mbit/s",
    "720p · 30 fps · 1,5 Mbit/s",
  };
  final static Size[] QUALITY_SIZE = {
    new Size(1920, 1080), new Size(1280, 720), new Size(1280, 720),
  };
  final static int[] QUALITY_BITRATE = {
    4_000_000, 2_500_000, 1_500_000,
  };
  /**
   * Request code passed to requestPermissions; the answer is expected back through
   * onPermissions().
   */
  final static int PERMISSION_REQUEST = 20;
  /**
   * Strings used as icon text for the buttons and rows below.
   */
  final static String EYE = "\uF06E", KEY = "\uF084", MIC = "\uF130", MIC_OFF = "\uF131";
  /**
   * Used in every String.format here, so decimals come out with a comma, e.g. "1,5 Mbit/s".
   */
  private final static Locale SV = Locale.forLanguageTag("sv-SE");

  private final ComponentActivity act;
  private final FrameLayout parent;
  /**
   * Main-thread handler for tick, hideZoom and the bitmaps handed over from the analyzer thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Single thread for the analyzer, so lastPictureNs is only ever touched by one thread. It is
   * shut down in destroy().
   */
  private final ExecutorService pictureThread = Executors.newSingleThreadExecutor();
  private final Runnable onClose;

  private FrameLayout page;
  private ImageView picture;
  private TextView stats, pill, goButton, muteButton, zoomLabel, discreetStatus;
  private FrameLayout discreetLayer;
  private Dialog settingsDialog;

  private ProcessCameraProvider provider;
  private Camera camera;
  private BroadcastEncoder encoder;
  /**
   * built makes build() run only once; open and discreet track page state; muted is kept even when
   * no encoder exists and is handed to each new one.
   */
  private boolean open = false, discreet = false, muted = false, built = false;
  /**
   * volatile because the main thread writes it while pictureThread reads it for every frame.
   */
  private volatile boolean showPicture = false;
  private long lastPictureNs = 0;
  /**
   * Orientation requested before the page opened, put back by close().
   */
  private int savedOrientation = 0;
  /**
   * Bitmap currently in picture. It is recycled when replaced or when the page closes.
   */
  private Bitmap shown;

  // Cameras are named by the way they face. The chosen one is stored by
  // camera id, not by list position.
  private final List<CameraInfo> cameras = new ArrayList<>();
  /**
   * cameraIds and cameraNames run parallel to cameras, so one index means the same camera in all
   * three lists.
   */
  private final List<String> cameraIds = new ArrayList<>();
  private final List<String> cameraNames = new ArrayList<>();
  /**
   * Last zoom ratio, reapplied after each bind and reset to 1 when the chosen camera changes.
   */
  private float zoom = 1f;

  BroadcastPage(ComponentActivity act, FrameLayout parent, Runnable onClose) {
    this.act = act;
    this.parent = parent;
    this.onClose = onClose;
  }

  boolean isOpen() { return open; }
  /**
   * True from go() until the encoder is dropped, so it also covers connecting and reconnecting.
   */
  boolean isLive() { return encoder != null; }

  void open() {
    if (!built) build();
    // Saved before bind() changes the requested orientation, and only when the page was closed, so
    // a second open() keeps it. close() restores it.
    if (!open) savedOrientation = act.getRequestedOrientation();
    open = true;
    // removeCallbacks comes before post so a repeated open() does not start a second 500 ms loop.
    page.setVisibility(View.VISIBLE);
    page.bringToFront();
    showPicture = true;
    ui.removeCallbacks(tick);
    ui.post(tick);
    boolean cam = granted(Manifest.permission.CAMERA),
        mic = granted(Manifest.permission.RECORD_AUDIO);
    // The microphone is optional: onPermissions() only needs the camera, and go() tells the
    // encoder whether audio is allowed.
    if (!cam || !mic) {
      List<String> ask = new ArrayList<>();
      if (!cam) ask.add(Manifest.permission.CAMERA);
      if (!mic) ask.add(Manifest.permission.RECORD_AUDIO);
      act.requestPermissions(ask.toArray(new String[0]), PERMISSION_REQUEST);
    } else startCamera();
    // Ask for the server and key when they are missing.
    if (url().isEmpty() || key().isEmpty()) ui.post(this::showSettings);
  }

  /**
   * Ignored once the page is closed. A refused microphone does not matter here; only a missing
   * camera closes the page.
   */
  void onPermissions() {
    if (!open) return;
    if (granted(Manifest.permission.CAMERA))
      startCamera();
    else {
      info("Kameran behövs", "Sändning+ behöver kameran. Tillåt kameran i Androids appinställningar för Jalnelia.");
      close();
    }
  }

  private void close() {
    // exitDiscreet() runs first so screen brightness is restored before the page is hidden.
    exitDiscreet();
    if (settingsDialog != null && settingsDialog.isShowing())
      settingsDialog.dismiss();
    // The camera is unbound before the encoder stops, as in stopBroadcast(), so the Preview no
    // longer targets the encoder's surface when it stops.
    if (provider != null) provider.unbindAll();
    camera = null;
    if (encoder != null) encoder.stop();
    encoder = null;
    showPicture = false;
    open = false;
    ui.removeCallbacks(tick);
    page.setVisibility(View.GONE);
    picture.setImageBitmap(null);
    if (shown != null) shown.recycle();
    shown = null;
    act.setRequestedOrientation(savedOrientation);
    // Runs last, after the page is hidden and the orientation restored.
    onClose.run();
  }

  /**
   * Returns true when the press was used. In discreet mode the press is swallowed, so only the
   * hold button leaves that mode. While live, the page closes only after the stop is confirmed.
   */
  boolean onBack() {
    if (!open) return false;
    if (discreet) return true;
    if (isLive()) askStop(this::close);
    else close();
    return true;
  }

  /**
   * Only the encoder is paused; the camera is bound to the activity's lifecycle and follows it.
   */
  void pause() {
    if (encoder != null) encoder.setPaused(true);
  }

  /**
   * Rebinds on return because bind() is the single place where use cases and zoom are set up.
   */
  void resume() {
    if (!open) return;
    if (encoder != null) encoder.setPaused(false);
    bind();
  }

  /**
   * Views are left alone; after the executor shuts down, no further analyzer work is accepted.
   */
  void destroy() {
    if (encoder != null) encoder.stop();
    encoder = null;
    ui.removeCallbacks(tick);
    pictureThread.shutdown();
  }

  // ---- camera

  private void startCamera() {
    // The provider is fetched once; later calls only rebind.
    if (provider != null) { bind(); return; }
    ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(act);
    // The listener runs on the main executor, so it may touch stats and the camera lists.
    f.addListener(() -> {
      try { provider = f.get(); }
      catch (Exception e) {
        stats.setText("Kameran gick inte att öppna: " + e.getMessage());
        return;
      }
      // Name each camera by the way it faces, numbered when there are several.
      cameras.clear();
      cameraIds.clear();
      cameraNames.clear();
      // Counters are per facing, e.g. two back cameras and one front camera give "Bakre kamera",
      // "Bakre kamera 2", "Främre kamera".
      int back = 0, front = 0, other = 0;
      for (CameraInfo c : provider.getAvailableCameraInfos()) {
        int facing = c.getLensFacing();
        String name;
        if (facing == CameraSelector.LENS_FACING_BACK)
          name = ++back == 1 ? "Bakre kamera" : "Bakre kamera " + back;
        else if (facing == CameraSelector.LENS_FACING_FRONT)
          name = ++front == 1 ? "Främre kamera" : "Främre kamera " + front;
        else
          name = ++other == 1 ? "Extern kamera" : "Extern kamera " + other;
        cameras.add(c);
        // The Camera2 id is what settings store, see chosenCamera().
        cameraIds.add(Camera2CameraInfo.from(c).getCameraId());
        cameraNames.add(name);
      }
      // bind() returns at once if the page was closed while the provider was loading.
      bind();
    }, ContextCompat.getMainExecutor(act));
  }

  // The user Spinner holds a list position; the authoritative value is a stable id
  // string (Camera2 id) so it survives restarts. Falls back to the first back camera,
  // then to the first available camera.
  private int chosenCamera() {
    // indexOf gives -1 when no id is stored or that camera is gone, which leads to the fallbacks.
    // The result is only a valid index when cameras is not empty; bind() checks that first.
    int i = cameraIds.indexOf(prefs().getString("camera", ""));
    if (i >= 0) return i;
    for (int k = 0; k < cameras.size(); k++)
      if (cameras.get(k).getLensFacing() == CameraSelector.LENS_FACING_BACK)
        return k;
    return 0;
  }

  /**
   * Unbinds everything and builds the use cases again from scratch. It is called when the camera
   * is ready, on resume, on start, stop or failure of a broadcast, and when the camera setting
   * changes.
   */
  private void bind() {
    if (!open || provider == null) return;
    provider.unbindAll();
    camera = null;
    if (cameras.isEmpty()) { stats.setText("Mobilen har ingen kamera som går att använda"); return; }
    CameraInfo info = cameras.get(chosenCamera());
    // The broadcast runs landscape; reverse landscape when only that rotation
    // lines up with the sensor.
    int rotation = Surface.ROTATION_90, orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    // For example, a camera that reports 180 for ROTATION_90 and 0 for ROTATION_270 gets
    // ROTATION_270 and reverse landscape. Any other pair keeps plain landscape.
    if (info.getSensorRotationDegrees(Surface.ROTATION_90) != 0
        && info.getSensorRotationDegrees(Surface.ROTATION_270) == 0) {
      rotation = Surface.ROTATION_270; orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }
    act.setRequestedOrientation(orientation);
    // Ask auto exposure for a frame rate range that suits FPS.
    Range<Integer> fps = null;
    // If reading the characteristic fails, fps stays null and no range is requested, so CameraX
    // keeps its own choice.
    try {
      Range<Integer>[] ranges = Camera2CameraInfo.from(info)
          .getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
      if (ranges != null && ranges.length > 0)
        fps = MainActivity.chooseFps(Arrays.asList(ranges), FPS);
    } catch (RuntimeException ignored) {}
    // This small stream only feeds the on-screen picture. KEEP_ONLY_LATEST drops frames while the
    // analyzer is busy, instead of queueing them.
    ImageAnalysis.Builder ab = new ImageAnalysis.Builder()
        .setResolutionSelector(selector(new Size(640, 360)))
        .setTargetRotation(rotation)
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
    if (fps != null)
      new Camera2Interop.Extender<>(ab).setCaptureRequestOption(
          CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
    ImageAnalysis analysis = ab.build();
    // The analyzer runs on pictureThread, never on the main thread.
    analysis.setAnalyzer(pictureThread, this::showPicture);
    try {
      // While broadcasting, the Preview and the analysis are bound together and ask for the same
      // fps range.
      if (encoder != null) {
        Preview.Builder pb = new Preview.Builder()
            .setTargetRotation(rotation)
            .setResolutionSelector(selector(QUALITY_SIZE[quality()]));
        if (fps != null)
          new Camera2Interop.Extender<>(pb).setCaptureRequestOption(
              CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
        Preview p = pb.build();
        // The preview goes to the encoder's Surface and never to the view.
        p.setSurfaceProvider(encoder);
        camera = provider.bindToLifecycle(act, info.getCameraSelector(), p, analysis);
      } else camera = provider.bindToLifecycle(act, info.getCameraSelector(), analysis);
      // A freshly bound camera starts at its default zoom, so a chosen ratio other than 1 is
      // applied again.
      if (zoom != 1f) camera.getCameraControl().setZoomRatio(zoom);
    } catch (RuntimeException e) {
      // On failure camera stays null, which makes setZoom() a no-op.
      stats.setText("Kameran gick inte att starta: " + e.getMessage());
    }
  }

  /**
   * Prefers 16:9, then the closest size at or below the wanted one. For example, if 1920×1080 is
   * not offered, the next lower size is used, and a higher one only when none is lower.
   */
  private static ResolutionSelector selector(Size preferred) {
    return new ResolutionSelector.Builder()
        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
        .setResolutionStrategy(new ResolutionStrategy(preferred,
            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
        .build();
  }

  /**
   * The loop ends by itself once open is false; close() also removes it.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!open) return;
      refresh();
      ui.postDelayed(this, 500);
    }
  };

  /**
   * At most one picture every 100 ms (ten a second). Skipped frames are still closed by the
   * finally block.
   */
  private void showPicture(ImageProxy image) {
    try {
      long now = SystemClock.elapsedRealtimeNanos();
      if (!showPicture || now - lastPictureNs < 100_000_000) return;
      lastPictureNs = now;
      ImageProxy.PlaneProxy[] p = image.getPlanes();
      // Passes the luma plane and both chroma planes with their strides, together with the frame
      // size and rotation.
      SmallStill s = SmallStill.make(
          p[0].getBuffer(), p[0].getRowStride(), p[0].getPixelStride(),
          p[1].getBuffer(), p[2].getBuffer(), p[1].getRowStride(), p[1].getPixelStride(),
          image.getWidth(), image.getHeight(),
          image.getImageInfo().getRotationDegrees(), 640);
      // The decoded bitmap is not reused: every new picture is a new bitmap.
      Bitmap bm = Bitmap.createBitmap(s.argb, s.width, s.height, Bitmap.Config.ARGB_8888);
      // The handover happens on the main thread. If the page closed or discreet mode began in the
      // meantime, the new bitmap is recycled. Otherwise the old bitmap is recycled only after the
      // ImageView holds the new one.
      ui.post(() -> {
        if (!showPicture) { bm.recycle(); return; }
        Bitmap old = shown;
        shown = bm;
        picture.setImageBitmap(bm);
        if (old != null) old.recycle();
      });
    } catch (RuntimeException ignored) {
    } finally {
      // CameraX delivers no further frames until each image is closed, so this runs on every path.
      image.close();
    }
  }

  /**
   * One button both starts and stops. Without a URL or key it opens settings, and it does nothing
   * while the camera is not ready.
   */
  private void go() {
    if (encoder != null) { askStop(null); return; }
    if (url().isEmpty() || key().isEmpty()) { showSettings(); return; }
    if (provider == null || cameras.isEmpty()) return;
    encoder = new BroadcastEncoder(url(), key(), FPS, QUALITY_BITRATE[quality()],
        ContextCompat.getMainExecutor(act));
    encoder.setMuted(muted);
    encoder.start(granted(Manifest.permission.RECORD_AUDIO));
    // Rebinding after start() attaches the quality-sized Preview to the encoder's surface.
    bind();
    refresh();
  }

  private void stopBroadcast() {
    BroadcastEncoder e = encoder;
    if (e == null) return;
    // The field is cleared before bind() so the rebind binds analysis only; the encoder stops
    // after that.
    encoder = null;
    bind();
    e.stop();
    refresh();
  }

  // ---- layout

  private void build() {
    built = true;
    page = new FrameLayout(act);
    page.setBackgroundColor(Color.BLACK);
    // Clickable so touches do not fall through to views under the page.
    page.setClickable(true);
    page.setVisibility(View.GONE);
    parent.addView(page, Look.fullscreen());

    // The live picture comes from the analyzer, not from a Preview.
    picture = new ImageView(act);
    picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
    page.addView(picture, Look.fullscreen());
    ScaleGestureDetector pinch = new ScaleGestureDetector(act,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector d) {
        setZoom(zoom * d.getScaleFactor());
        return true;
      }
    });
    // Returns true for every touch so the picture gets the whole pinch gesture.
    picture.setOnTouchListener((v, ev) -> { pinch.onTouchEvent(ev); return true; });

    // top bar
    LinearLayout top = new LinearLayout(act);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setBackgroundColor(0x99000000);
    top.setPadding(0, 0, dp(6), 0);
    // The close button goes through onBack(), so a live broadcast asks for confirmation first.
    top.addView(Look.iconButton(act, Look.XMARK, 18, Color.WHITE, "Stäng", v -> onBack()),
        new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView title = Look.text(act, "Sändning+", 16, Color.WHITE);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    top.addView(title);
    pill = Look.text(act, "", 12, Color.WHITE);
    pill.setTypeface(Typeface.DEFAULT_BOLD);
    pill.setPadding(dp(8), dp(4), dp(8), dp(4));
    LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-2, -2);
    pl.setMargins(dp(14), 0, 0, 0);
    top.addView(pill, pl);
    // A weighted empty view pushes the following icons to the right end.
    top.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
    muteButton = Look.iconButton(act, MIC, 18, Color.WHITE, "Ljudet av eller på", v -> {
      muted = !muted;
      if (encoder != null) encoder.setMuted(muted);
      refresh();
    });
    top.addView(muteButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    top.addView(Look.iconButton(act, Look.MOON, 18, Color.WHITE, "Diskret läge",
        v -> askDiscreet()), new LinearLayout.LayoutParams(dp(48), dp(48)));
    top.addView(Look.iconButton(act, Look.GEAR, 18, Color.WHITE, "Inställningar",
        v -> showSettings()), new LinearLayout.LayoutParams(dp(48), dp(48)));
    page.addView(top, new FrameLayout.LayoutParams(-1, dp(48), Gravity.TOP));

    // stats
    stats = Look.text(act, "", 12, Look.TEXT);
    stats.setBackground(Look.round(0x99000000, dp(4)));
    stats.setPadding(dp(8), dp(5), dp(8), dp(5));
    stats.setLineSpacing(0, 1.2f);
    FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
    sl.setMargins(dp(12), 0, 0, dp(12));
    page.addView(stats, sl);

    // start/stop button
    goButton = Look.text(act, "SÄND", 15, Look.ON_ORANGE);
    goButton.setTypeface(Typeface.DEFAULT_BOLD);
    goButton.setGravity(Gravity.CENTER);
    goButton.setClickable(true);
    goButton.setFocusable(true);
    goButton.setOnClickListener(v -> go());
    FrameLayout.LayoutParams gl = new FrameLayout.LayoutParams(dp(76), dp(76),
        Gravity.CENTER_VERTICAL | Gravity.END);
    gl.setMargins(0, 0, dp(20), 0);
    page.addView(goButton, gl);

    // zoom indicator
    zoomLabel = Look.text(act, "", 14, Color.WHITE);
    zoomLabel.setBackground(Look.round(0x99000000, dp(4)));
    zoomLabel.setPadding(dp(10), dp(5), dp(10), dp(5));
    zoomLabel.setVisibility(View.GONE);
    FrameLayout.LayoutParams zl = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    zl.setMargins(0, dp(60), 0, 0);
    page.addView(zoomLabel, zl);
    // Fills all texts once before the first tick.
    refresh();
  }

  private final Runnable hideZoom = () -> zoomLabel.setVisibility(View.GONE);

  // Clamp to the camera's zoom range and show the ratio for a moment.
  private void setZoom(float z) {
    if (camera == null) return;
    ZoomState s = camera.getCameraInfo().getZoomState().getValue();
    // While the zoom state is unknown, min and max are both 1, so the zoom stays at 1. For
    // example, zoom 2.0 times a scale factor of 1.5 gives 3.0, which a camera with a maximum of
    // 2.5 clamps to 2.5.
    float min = s == null ? 1 : s.getMinZoomRatio(), max = s == null ? 1 : s.getMaxZoomRatio();
    zoom = Math.max(min, Math.min(max, z));
    camera.getCameraControl().setZoomRatio(zoom);
    zoomLabel.setText(String.format(SV, "%.1f×", zoom));
    zoomLabel.setVisibility(View.VISIBLE);
    ui.removeCallbacks(hideZoom);
    // The label disappears 1.5 s after the last change.
    ui.postDelayed(hideZoom, 1500);
  }

  /**
   * Called by tick every 500 ms and after each user action. It is also the place where a failed
   * encoder is noticed.
   */
  private void refresh() {
    BroadcastEncoder e = encoder;
    // State 4: the broadcast failed. Drop it and show the reason.
    if (e != null && e.state() == 4) {
      String why = e.message();
      // Cleared before bind() so the rebind drops the encoder's Preview, as in stopBroadcast().
      encoder = null;
      bind();
      e.stop();
      info("Sändningen startade inte",
          (why == null ? "Servern svarade inte." : why)
              + "\n\nKontrollera serveradressen och strömnyckeln under inställningarna.");
      e = null;
    }
    String pillText;
    int pillColor;
    String statsText;
    if (e == null) {
      pillText = "EJ IGÅNG";
      pillColor = 0xFF4A4E53;
      statsText = QUALITY_NAMES[quality()] + " · nyp för att zooma";
    } else {
      // State 2: live, 3: reconnecting, otherwise connecting.
      int st = e.state();
      if (st == 2 && e.paused()) {
        pillText = "PAUSAD";
        pillColor = 0xFFB7791F;
      } else if (st == 2) {
        // A liveSince of 0 shows 0:00:00. For example, 3725 seconds live reads "1:02:05".
        long s = e.liveSince() == 0 ? 0 : (SystemClock.elapsedRealtime() - e.liveSince()) / 1000;
        pillText = String.format(SV, "● LIVE %d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        pillColor = RED;
      } else if (st == 3) {
        pillText = "ANSLUTER IGEN…";
        pillColor = Look.ORANGE;
      } else {
        pillText = "ANSLUTER…";
        pillColor = Look.ORANGE;
      }
      StringBuilder b = new StringBuilder();
      if (e.width() > 0)
        b.append(e.width()).append('×').append(e.height()).append(" · ").append(FPS).append(" fps");
      if (st == 2) {
        b.append(String.format(SV, " · %.1f Mbit/s", e.sendRate() / 1.0e6));
        // Show the current target when it has come down from the start value.
        if (e.bitrateNow() < e.bitrate)
          b.append(String.format(SV, " (sänkt till %.1f för nätet)", e.bitrateNow() / 1.0e6));
        // Shown only from 300 ms behind, e.g. a backlogMs of 1250 reads "1,3 s efter".
        if (e.backlogMs() >= 300)
          b.append(String.format(SV, " · %.1f s efter", e.backlogMs() / 1000.0));
      }
      if (e.muted()) b.append(" · ljudet av");
      else if (!e.audioOk() && st == 2) b.append(" · utan ljud");
      if (e.reconnects() > 0)
        b.append(" · återansluten ").append(e.reconnects()).append(e.reconnects() == 1 ? " gång" : " gånger");
      // The encoder's message appears only while not live, on its own line after any size text.
      if (st != 2 && e.message() != null)
        b.append(b.length() > 0 ? "\n" : "").append(e.message());
      statsText = b.toString();
    }
    pill.setText(pillText);
    pill.setBackground(Look.round(pillColor, dp(4)));
    stats.setText(statsText);
    // Any encoder counts here, so the button reads STOPP already while connecting.
    boolean live = e != null;
    goButton.setText(live ? "STOPP" : "SÄND");
    goButton.setTextColor(live ? Color.WHITE : Look.ON_ORANGE);
    goButton.setBackground(Look.round(live ? RED : Look.ORANGE, dp(38)));
    muteButton.setText(muted ? MIC_OFF : MIC);
    muteButton.setTextColor(muted ? RED : Color.WHITE);
    // Discreet mode shows the same state on its own layer.
    if (discreet && discreetStatus != null)
      discreetStatus.setText(pillText + (statsText.isEmpty() ? "" : "\n" + statsText));
  }

  // ---- settings

  private void showSettings() {
    // Only one settings dialog at a time, and none while the page is closed.
    if (!open || settingsDialog != null && settingsDialog.isShowing()) return;
    boolean live = isLive();  // the fields cannot change mid-broadcast
    LinearLayout form = new LinearLayout(act);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(dp(8), dp(4), dp(12), 0);

    EditText url = field("rtmp://server/live", url(),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    LinearLayout r = Look.row(act, Look.LINK);
    Look.fill(r, url);
    form.addView(r);
    form.addView(Look.line(act));

    EditText key = field("Strömnyckel", key(),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    r = Look.row(act, KEY);
    Look.fill(r, key);
    r.addView(Look.iconButton(act, EYE, 15, Look.ICON, "Visa nyckeln", v -> {
      // Toggles between hidden and visible password input and puts the cursor back at the end of
      // the text.
      boolean hidden = (key.getInputType() & InputType.TYPE_MASK_VARIATION)
          == InputType.TYPE_TEXT_VARIATION_PASSWORD;
      key.setInputType(InputType.TYPE_CLASS_TEXT
          | (hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
      key.setSelection(key.getText().length());
    }), new LinearLayout.LayoutParams(dp(40), dp(44)));
    form.addView(r);
    form.addView(Look.line(act));

    Spinner quality = new Spinner(act, Spinner.MODE_DROPDOWN);
    Look.style(quality);
    quality.setAdapter(Look.adapter(act, "Kvalitet", Arrays.asList(QUALITY_NAMES)));
    quality.setSelection(quality());
    r = Look.row(act, Look.VIDEO);
    Look.fill(r, quality);
    form.addView(r);
    form.addView(Look.line(act));

    Spinner cam = new Spinner(act, Spinner.MODE_DROPDOWN);
    Look.style(cam);
    // Before the cameras are known, a placeholder name is shown. Its position is not saved,
    // because it is not below cameraIds.size().
    List<String> names = cameraNames.isEmpty() ? Arrays.asList("Bakre kamera") : cameraNames;
    cam.setAdapter(Look.adapter(act, "Kamera", names));
    if (!cameraNames.isEmpty()) cam.setSelection(chosenCamera());
    r = Look.row(act, Look.CAMERA);
    Look.fill(r, cam);
    form.addView(r);

    if (live) {
      for (EditText f : new EditText[] { url, key }) f.setEnabled(false);
      for (Spinner s : new Spinner[] { quality, cam }) s.setEnabled(false);
      form.addView(Look.line(act));
      TextView note = Look.paragraph(act, "Inställningarna går att ändra när sändningen är stoppad.");
      note.setTextColor(Look.MUTED);
      form.addView(note);
    }

    LinearLayout content = new LinearLayout(act);
    content.setOrientation(LinearLayout.VERTICAL);
    ScrollView sv = new ScrollView(act);
    sv.addView(form);
    content.addView(sv, new LinearLayout.LayoutParams(-1, -2, 1));
    content.addView(Look.line(act));
    // A one-element array lets the button lambdas reach the dialog, which is created after them.
    Dialog[] d = new Dialog[1];
    content.addView(Look.buttonRow(act,
        Look.button(act, live ? "STÄNG" : "AVBRYT", false, v -> d[0].dismiss()),
        Look.button(act, "SPARA", true, v -> {
          d[0].dismiss();
          // During a broadcast every field is disabled, so SPARA only closes the dialog.
          if (live) return;
          String oldCam = prefs().getString("camera", "");
          SharedPreferences.Editor ed = prefs().edit();
          ed.putString("url", url.getText().toString().trim());
          ed.putString("key", key.getText().toString().trim());
          // Quality is stored as a list position and clamped on read by quality(); the camera is
          // stored as its id.
          ed.putInt("quality", quality.getSelectedItemPosition());
          int c = cam.getSelectedItemPosition();
          if (c >= 0 && c < cameraIds.size()) ed.putString("camera", cameraIds.get(c));
          ed.apply();
          // A changed camera means binding again.
          if (!oldCam.equals(prefs().getString("camera", ""))) { zoom = 1f; bind(); }
          refresh();
        })));
    d[0] = Look.popup(act, "Sändning+ · Inställningar", content, 560);
    // Kept so close() can dismiss the dialog and showSettings() can refuse a second one.
    settingsDialog = d[0];
    showImmersive(d[0]);
  }

  private EditText field(String hint, String value, int type) {
    EditText e = new EditText(act);
    e.setSingleLine(true);
    e.setHint(hint);
    e.setText(value);
    e.setTextSize(14);
    e.setTextColor(Look.TEXT);
    e.setHintTextColor(Look.MUTED);
    // A null background removes the default field background, so only the row layout shows.
    e.setBackground(null);
    e.setInputType(type);
    e.setPadding(dp(5), 0, 0, 0);
    return e;
  }

  // ---- preferences and discreet mode

  private SharedPreferences prefs() { return act.getSharedPreferences("broadcast", Context.MODE_PRIVATE); }
  private String url() { return prefs().getString("url", "").trim(); }
  private String key() { return prefs().getString("key", "").trim(); }
  private int quality() {
    // Out-of-range stored values are clamped, e.g. 5 becomes 2 and -1 becomes 0.
    return Math.max(0, Math.min(QUALITY_NAMES.length - 1, prefs().getInt("quality", 0)));
  }

  private void askDiscreet() {
    LinearLayout content = new LinearLayout(act);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(Look.paragraph(act, "Vill du aktivera diskret läge? Skärmen blir svart för att spara batteri och låses för tryck. Sändningen fortsätter som vanligt."));
    content.addView(Look.line(act));
    Dialog[] d = new Dialog[1];
    content.addView(Look.buttonRow(act,
        Look.button(act, "NEJ", false, v -> d[0].dismiss()),
        Look.button(act, "JA", true, v -> { d[0].dismiss(); enterDiscreet(); })));
    d[0] = Look.popup(act, "Diskret läge", content, 600);
    showImmersive(d[0]);
  }

  /**
   * The layer is built once and added last, so it covers the whole page. bringToFront() keeps it
   * on top on later entries. The encoder keeps running; only picture updates stop.
   */
  private void enterDiscreet() {
    if (discreetLayer == null) {
      discreetLayer = new FrameLayout(act);
      discreetLayer.setBackgroundColor(Color.BLACK);
      discreetLayer.setClickable(true);
      LinearLayout col = new LinearLayout(act);
      col.setOrientation(LinearLayout.VERTICAL);
      col.setGravity(Gravity.CENTER_HORIZONTAL);
      col.addView(Look.icon(act, Look.MOON, 40, 0xFF2E7BC4), new LinearLayout.LayoutParams(dp(64), dp(64)));
      TextView name = Look.text(act, "Diskret läge för Sändning+", 16, Look.TEXT);
      name.setGravity(Gravity.CENTER);
      name.setPadding(0, dp(10), 0, dp(6));
      col.addView(name);
      discreetStatus = Look.text(act, "", 12, Look.MUTED);
      discreetStatus.setGravity(Gravity.CENTER);
      discreetStatus.setLineSpacing(0, 1.3f);
      col.addView(discreetStatus);
      LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(dp(280), dp(48));
      hl.setMargins(0, dp(28), 0, 0);
      // Holding for 1500 ms is the only way out of discreet mode, since back presses are
      // swallowed.
      col.addView(new Look.HoldButton(act, "Håll in för att låsa upp", 1500, this::exitDiscreet), hl);
      discreetLayer.addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
      page.addView(discreetLayer, Look.fullscreen());
    }
    discreetLayer.setVisibility(View.VISIBLE);
    discreetLayer.bringToFront();
    discreet = true;
    showPicture = false;
    // Dims the window to near-black; exitDiscreet() sets -1, which hands brightness back to the
    // system setting.
    WindowManager.LayoutParams lp = act.getWindow().getAttributes(); lp.screenBrightness = 0.01f;
    act.getWindow().setAttributes(lp);
    refresh();
  }

  private void exitDiscreet() {
    if (!discreet) return;
    discreet = false;
    // Uses open rather than true, so exiting on the way to close() does not restart picture
    // updates.
    showPicture = open;
    if (discreetLayer != null) discreetLayer.setVisibility(View.GONE);
    WindowManager.LayoutParams lp = act.getWindow().getAttributes(); lp.screenBrightness = -1;
    act.getWindow().setAttributes(lp);
  }

  /**
   * then runs only after the broadcast has been stopped; NEJ leaves everything as it was.
   */
  private void askStop(Runnable then) {
    LinearLayout content = new LinearLayout(act);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(Look.paragraph(act, "Vill du stoppa sändningen?"));
    content.addView(Look.line(act));
    Dialog[] d = new Dialog[1];
    content.addView(Look.buttonRow(act,
        Look.button(act, "NEJ", false, v -> d[0].dismiss()),
        Look.button(act, "STOPPA", true, v -> {
          d[0].dismiss();
          stopBroadcast();
          if (then != null) then.run();
        })));
    d[0] = Look.popup(act, "Stoppa sändningen", content, 480);
    showImmersive(d[0]);
  }

  private void info(String title, String text) {
    LinearLayout content = new LinearLayout(act);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(Look.paragraph(act, text));
    content.addView(Look.line(act));
    Dialog[] d = new Dialog[1];
    content.addView(Look.buttonRow(act, Look.button(act, "OK", true, v -> d[0].dismiss())));
    d[0] = Look.popup(act, title, content, 520);
    showImmersive(d[0]);
  }

  // A dialog is a new window and does not inherit the activity's immersive mode.
  private void showImmersive(Dialog d) {
    Window w = d.getWindow();
    if (w == null) { d.show(); return; }
    // The dialog is shown as not focusable, its decor gets the activity's system-UI flags, and
    // focus is allowed again afterwards. In that order, showing the dialog does not bring the
    // system bars back.
    w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    d.show();
    w.getDecorView().setSystemUiVisibility(act.getWindow().getDecorView().getSystemUiVisibility());
    w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }

  private boolean granted(String permission) {
    return act.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private int dp(float v) { return Look.dp(act, v); }
}
