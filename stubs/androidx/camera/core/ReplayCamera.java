/*
 * CameraX stand-in (stubs/): the one back camera of this machine. It replays a recording in
 * RawRecorder's format (raw.bin + frames.csv in the folder named by the system property
 * bolltest.recording) as YUV_420_888 frames at their timestamps, looping, to every bound
 * ImageAnalysis, and reports capture results from the csv, or the manual exposure last set.
 * Capture results are made through Robolectric's shadows, the host this stand-in runs in.
 */
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Range;
import android.util.SizeF;
import android.view.Surface;

import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReplayCamera implements Camera, CameraInfo, CameraControl {
    public static final ReplayCamera BACK = new ReplayCamera();
    static final int SENSOR_ORIENTATION = 90;

    private final Map<Object, Object> characteristics = new HashMap<>();
    private final List<UseCase> bound = new CopyOnWriteArrayList<>();
    private final List<SurfaceRequest> surfaces = new ArrayList<>();
    /** Every request option this camera was given, in order, for whoever checks. */
    public final List<Map<CaptureRequest.Key<?>, Object>> received = new CopyOnWriteArrayList<>();
    private final Map<CaptureRequest.Key<?>, Object> manual = new HashMap<>();
    private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>();
    private Thread player;

    private ReplayCamera() {
        // Only these five characteristics exist, with fixed values; any other key gives null,
        // where a device reports its own set.
        characteristics.put(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(7, 60)});
        characteristics.put(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        characteristics.put(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
                new Range<>(100_000L, 100_000_000L));
        characteristics.put(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.0f});
        characteristics.put(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        zoom.postValue(zoomState());
    }

    @SuppressWarnings("unchecked")
    public <T> T characteristic(CameraCharacteristics.Key<T> key) { return (T) characteristics.get(key); }

    public String id() { return "0"; }

    // ---- Camera, CameraInfo, CameraControl

    @Override public CameraControl getCameraControl() { return this; }
    @Override public CameraInfo getCameraInfo() { return this; }
    @Override public int getLensFacing() { return CameraSelector.LENS_FACING_BACK; }
    /**
     * A new selector with no filter is returned on each call; CameraX returns one that selects
     * this camera.
     */
    @Override public CameraSelector getCameraSelector() { return new CameraSelector(); }
    @Override public MutableLiveData<ZoomState> getZoomState() { return zoom; }

    @Override public int getSensorRotationDegrees(int relativeRotation) {
        return ((SENSOR_ORIENTATION - degrees(relativeRotation)) % 360 + 360) % 360;
    }

    /**
     * The ratio is ignored and the zoom state stays at its fixed range of 1 to 4; CameraX applies
     * the ratio and updates getZoomState.
     */
    @Override public ListenableFuture<Void> setZoomRatio(float ratio) {
        return new Done<>(null);
    }

    private ZoomState zoomState() {
        return new ZoomState() {
            @Override public float getMinZoomRatio() { return 1f; }
            @Override public float getMaxZoomRatio() { return 4f; }
        };
    }

    private static int degrees(int surfaceRotation) {
        switch (surfaceRotation) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /** Request options set while the camera runs, as Camera2CameraControl sends them. */
    public synchronized void setOptions(Map<CaptureRequest.Key<?>, Object> options) {
        received.add(new HashMap<>(options));
        manual.clear();
        manual.putAll(options);
    }

    // ---- binding

    public synchronized void bind(UseCase... cases) {
        for (UseCase u : cases) {
            bound.add(u);
            received.add(new HashMap<>(u.options));
            if (u instanceof Preview && ((Preview) u).provider != null) {
                Preview p = (Preview) u;
                SurfaceRequest r = new SurfaceRequest(p.size);
                surfaces.add(r);
                p.provider.onSurfaceRequested(r);
            }
        }
        if (player == null || !player.isAlive()) {
            player = new Thread(this::play, "replay-camera");
            player.setDaemon(true);
            player.start();
        }
    }

    public synchronized void unbindAll() {
        bound.clear();
        manual.clear();
        for (SurfaceRequest r : surfaces) r.release();
        surfaces.clear();
    }

    // ---- replay

    /** Plays the recording the property names; starts over when it names another. */
    private void play() {
        while (true) {
            String dir = System.getProperty("bolltest.recording");
            if (dir == null || !play(dir)) {
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
        }
    }

    private boolean play(String dir) {
        File csv = new File(dir, "frames.csv"), raw = new File(dir, "raw.bin");
        List<long[]> rows = new ArrayList<>();
        int w = 0, h = 0, cw = 0, ch = 0;
        try (BufferedReader r = new BufferedReader(new FileReader(csv))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("# format=")) {
                    for (String kv : line.substring(2).split(" ")) {
                        String[] p = kv.split("=");
                        if (p[0].equals("width")) w = Integer.parseInt(p[1]);
                        if (p[0].equals("height")) h = Integer.parseInt(p[1]);
                        if (p[0].equals("chroma_width")) cw = Integer.parseInt(p[1]);
                        if (p[0].equals("chroma_height")) ch = Integer.parseInt(p[1]);
                    }
                } else if (!line.startsWith("#") && !line.startsWith("frame")) {
                    String[] f = line.split(",", -1);
                    long[] v = new long[6];
                    for (int i = 0; i < 6; i++) v[i] = i < f.length && !f[i].isEmpty() ? Long.parseLong(f[i]) : -1;
                    rows.add(v);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("replay-camera: " + e);
            return false;
        }
        if (rows.isEmpty() || w == 0) return false;
        int frameBytes = w * h + 2 * cw * ch;
        long first = rows.get(0)[1], span = rows.get(rows.size() - 1)[1] - first;
        long step = rows.size() > 1 ? span / (rows.size() - 1) : 33_333_333L;
        long loop = 0, start = System.nanoTime();
        try (RandomAccessFile in = new RandomAccessFile(raw, "r")) {
            while (true) {
                for (int i = 0; i < rows.size(); i++) {
                    if (!dir.equals(System.getProperty("bolltest.recording"))) return true;
                    long[] row = rows.get(i);
                    // Frames come from the recording, not a sensor, and repeat; each loop adds
                    // span plus one step to the timestamps, so rows at 0, 100 and 200 ms replay a
                    // second time at 300, 400 and 500 ms.
                    long ts = row[1] + loop * (span + step);
                    long wait = start + (ts - first) - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    byte[] data = new byte[frameBytes];
                    in.seek((long) i * frameBytes);
                    in.readFully(data);
                    deliver(data, w, h, cw, ch, ts, row);
                }
                loop++;
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("replay-camera: " + e);
            return false;
        }
    }

    private void deliver(byte[] data, int w, int h, int cw, int ch, long ts, long[] row) {
        TotalCaptureResult result = null;
        for (UseCase u : bound) {
            if (u.callback != null) {
                if (result == null) result = result(ts, row);
                // Session and request are null here, where Camera2 passes real ones; when
                // Robolectric's shadows are missing, the result is null and no callback runs at
                // all.
                if (result != null) u.callback.onCaptureCompleted(null, null, result);
            }
        }
        for (UseCase u : bound) {
            if (!(u instanceof ImageAnalysis)) continue;
            ImageAnalysis a = (ImageAnalysis) u;
            // A frame that arrives while the last one is unclosed is dropped; CameraX's
            // keep-only-latest would hold the newest frame and hand it over on close.
            if (a.analyzer == null || a.executor == null || a.busy) continue;
            a.busy = true;
            int rotation = getSensorRotationDegrees(a.targetRotation);
            Frame f = new Frame(data, w, h, cw, ch, ts, rotation, () -> a.busy = false);
            ImageAnalysis.Analyzer an = a.analyzer;
            a.executor.execute(() -> an.analyze(f));
        }
    }

    /** The capture result of one frame: the manual exposure when auto exposure is off, else the csv's. */
    private synchronized TotalCaptureResult result(long ts, long[] row) {
        // A manual exposure shows in the very next result, without a device's pipeline delay;
        // values that are missing from both the manual options and the csv (-1) are left unset.
        boolean off = Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF)
                .equals(manual.get(CaptureRequest.CONTROL_AE_MODE));
        Object exposure = off && manual.get(CaptureRequest.SENSOR_EXPOSURE_TIME) != null
                ? manual.get(CaptureRequest.SENSOR_EXPOSURE_TIME) : row[2] >= 0 ? Long.valueOf(row[2]) : null;
        Object iso = off && manual.get(CaptureRequest.SENSOR_SENSITIVITY) != null
                ? manual.get(CaptureRequest.SENSOR_SENSITIVITY) : row[3] >= 0 ? Integer.valueOf((int) row[3]) : null;
        try {
            Class<?> shadows = Class.forName("org.robolectric.shadows.ShadowTotalCaptureResult");
            TotalCaptureResult r = (TotalCaptureResult) shadows.getMethod("newTotalCaptureResult").invoke(null);
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, r);
            java.lang.reflect.Method set = shadow.getClass().getMethod("set", CaptureResult.Key.class, Object.class);
            set.invoke(shadow, CaptureResult.SENSOR_TIMESTAMP, ts);
            if (exposure != null) set.invoke(shadow, CaptureResult.SENSOR_EXPOSURE_TIME, exposure);
            if (iso != null) set.invoke(shadow, CaptureResult.SENSOR_SENSITIVITY, iso);
            if (row[4] >= 0) set.invoke(shadow, CaptureResult.SENSOR_FRAME_DURATION, row[4]);
            if (row[5] >= 0) set.invoke(shadow, CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, row[5]);
            return r;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** One replayed frame as planes: I420, so every pixel stride is 1. */
    private static final class Frame implements ImageProxy, ImageInfo {
        private final PlaneProxy[] planes;
        private final int w, h, rotation;
        private final long ts;
        private Runnable onClose;

        Frame(byte[] data, int w, int h, int cw, int ch, long ts, int rotation, Runnable onClose) {
            this.w = w;
            this.h = h;
            this.ts = ts;
            this.rotation = rotation;
            this.onClose = onClose;
            planes = new PlaneProxy[]{
                    plane(ByteBuffer.wrap(data, 0, w * h).slice(), w),
                    plane(ByteBuffer.wrap(data, w * h, cw * ch).slice(), cw),
                    plane(ByteBuffer.wrap(data, w * h + cw * ch, cw * ch).slice(), cw)};
        }

        private static PlaneProxy plane(ByteBuffer b, int rowStride) {
            return new PlaneProxy() {
                @Override public int getRowStride() { return rowStride; }
                // Devices may give a chroma pixel stride of 2 with interleaved U and V; these
                // frames never do.
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return b; }
            };
        }

        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public int getWidth() { return w; }
        @Override public int getHeight() { return h; }
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public int getRotationDegrees() { return rotation; }
        @Override public long getTimestamp() { return ts; }

        @Override public synchronized void close() {
            if (onClose != null) onClose.run();
            onClose = null;
        }
    }
}
