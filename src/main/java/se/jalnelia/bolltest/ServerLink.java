/*
 * Keeps one WebSocket connection open on a connector thread, sends hello first on each connection
 * and reconnects with a growing delay after a failure. A writer thread sends queued text messages,
 * batched frame observations and small binary payloads over whichever socket is current.
 * offerFrame appends compact JSON for each frame to a shared batch under the object's lock, and
 * the writer swaps the batch out and sends it as one frames message. Pings are answered with a
 * pong from the supplied clock, and other parsed messages go to the listener. start must run
 * first; while the link is not open, messages are refused and frames are dropped.
 */
package se.jalnelia.bolltest;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Streams compressed observations to the detector server and forwards its
 * messages back to the listener.
 */
final class ServerLink {
    /**
     * Both callbacks run on the connector thread.
     */
    interface Listener {
        void onLinkState(String state, String detail);
        void onMessage(String type, Map<String, Object> message);
    }

    /** Clock in milliseconds. */
    interface Clock {
        double nowMs();
    }

    /**
     * Zero makes the writer check for a batch on every pass, so batching comes only from the 4 ms
     * poll wait.
     */
    static final long FLUSH_NS = 0;

    private final URI uri;
    private final Listener listener;
    private final Clock clock;
    private final LinkedBlockingQueue<String> control = new LinkedBlockingQueue<>();
    /**
     * Bounded to four payloads, so slow uploads cannot pile up.
     */
    private final LinkedBlockingQueue<byte[]> binary = new LinkedBlockingQueue<>(4);
    private final StringBuilder batch = new StringBuilder();
    private int batchFrames = 0;
    private long framesSent = 0;
    private long framesDropped = 0;
    private volatile WebSocketClient ws;
    private volatile boolean running = false;
    private volatile boolean open = false;
    /**
     * Replaced rather than mutated by updateHello, so the connector always sends a complete map.
     */
    private volatile Map<String, Object> hello;
    private Thread connector;
    private Thread writer;

    ServerLink(String urlText, Map<String, Object> hello, Clock clock, Listener listener) {
        this.uri = URI.create(urlText.trim());
        // The caller's map is copied, and type and role override any values it had.
        this.hello = new LinkedHashMap<>(hello);
        this.hello.put("type", "hello");
        this.hello.put("role", "camera");
        this.clock = clock;
        this.listener = listener;
    }

    synchronized void start() {
        if (running) return;
        running = true;
        connector = new Thread(this::connectLoop, "server-link");
        connector.setDaemon(true);
        connector.start();
        writer = new Thread(this::writeLoop, "server-link-writer");
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Interrupting the connector ends its backoff sleep; interrupting the writer's poll makes it
     * return.
     */
    synchronized void stop() {
        running = false;
        WebSocketClient w = ws;
        if (w != null) {
            // Stängningen kan blockera; den görs därför i en egen tråd.
            Thread t = new Thread(w::close, "server-link-close");
            t.setDaemon(true);
            t.start();
        }
        if (connector != null) connector.interrupt();
        if (writer != null) writer.interrupt();
    }

    boolean isOpen() {
        return open;
    }

    synchronized long framesSent() {
        return framesSent;
    }

    synchronized long framesDropped() {
        return framesDropped;
    }

    /**
     * Copy-on-write makes the next reconnect send the merged hello; if the link is open it is also
     * sent at once.
     */
    void updateHello(Map<String, Object> fields) {
        Map<String, Object> h = new LinkedHashMap<>(hello);
        h.putAll(fields);
        hello = h;
        if (open) control.offer(MiniJson.write(h));
    }

    /** Queue a text control message. */
    boolean send(Map<String, Object> message) {
        if (!open) return false;
        control.offer(MiniJson.write(message));
        return true;
    }

    /**
     * Köar binärdata, till exempel en liten stillbild, för uppladdning.
     */
    void sendBinary(byte[] data) {
        // While not open the data is discarded; otherwise the oldest queued payloads are evicted
        // until the new one fits.
        if (!open) return;
        // Kort kö: när den är full släpps de äldsta.
        while (!binary.offer(data)) binary.poll();
    }

    /**
     * Fields are rounded by index: 0, 1 and 5 to two decimals, 2, 3 and 6 onward to integers, 4
     * and 9 to three decimals; a tMs of 12.34567 is written as 12.346.
     */
    void offerFrame(long frameIndex, double tMs, double[][] candidates, int pickedTrack) {
        synchronized (this) {
            // At most 120 frames wait between flushes; beyond that, or while not open, the frame
            // is counted as dropped.
            if (!open || batchFrames >= 120) {
                framesDropped++;
                return;
            }
            if (batchFrames > 0) batch.append(',');
            batch.append("{\"fi\":").append(frameIndex).append(",\"t\":");
            MiniJson.number(batch, Math.round(tMs * 1000.0) / 1000.0, false);
            batch.append(",\"c\":[");
            for (int k = 0; k < candidates.length; k++) {
                if (k > 0) batch.append(',');
                double[] c = candidates[k];
                batch.append('[');
                MiniJson.number(batch, Math.round(c[0] * 100.0) / 100.0, false);
                batch.append(',');
                MiniJson.number(batch, Math.round(c[1] * 100.0) / 100.0, false);
                batch.append(',');
                MiniJson.number(batch, Math.round(c[2]), true);
                batch.append(',');
                MiniJson.number(batch, Math.round(c[3]), true);
                batch.append(',');
                MiniJson.number(batch, Math.round(c[4] * 1000.0) / 1000.0, false);
                if (c.length > 5) {
                    batch.append(',');
                    MiniJson.number(batch, Math.round(c[5] * 100.0) / 100.0, false);
                }
                // Remaining fields are written as integers, except index 9 with three decimals.
                for (int i = 6; i < c.length; i++) {
                    batch.append(',');
                    if (i == 9) MiniJson.number(batch, Math.round(c[i] * 1000.0) / 1000.0, false);
                    else MiniJson.number(batch, Math.round(c[i]), true);
                }
                batch.append(']');
            }
            batch.append("],\"b\":").append(pickedTrack).append('}');
            batchFrames++;
        }
    }

    private void connectLoop() {
        int attempt = 0;
        while (running) {
            listener.onLinkState("connecting", uri.toString());
            try {
                WebSocketClient w = new WebSocketClient(uri, 5000);
                ws = w;
                w.sendText(MiniJson.write(hello));
                // open is set only after hello is sent, and messages are queued only while open,
                // so nothing precedes hello.
                open = true;
                // A successful hello resets the backoff.
                attempt = 0;
                listener.onLinkState("open", null);
                String text;
                while (running && (text = w.readText()) != null) handle(w, text);
            } catch (IOException | RuntimeException e) {
                // Errors that happen after stop are not reported.
                if (running) {
                    listener.onLinkState("error", e.getMessage() == null
                            ? e.getClass().getSimpleName() : e.getMessage());
                }
            } finally {
                open = false;
                WebSocketClient w = ws;
                ws = null;
                if (w != null) w.close();
                synchronized (this) {
                    // Pending frames are discarded so they are never sent on the next connection.
                    batch.setLength(0);
                    batchFrames = 0;
                }
            }
            if (!running) break;
            listener.onLinkState("closed", null);
            // Back off; stop() interrupts the sleep.
            try {
                // The delay grows by 400 ms per failed attempt: 400, 800 and so on, capped at 5000
                // from the thirteenth attempt.
                Thread.sleep(Math.min(5_000, 400L * (++attempt)));
            } catch (InterruptedException e) {
                break;
            }
        }
        // Reached on every exit, so the listener always sees a final closed state.
        listener.onLinkState("closed", null);
    }

    private void handle(WebSocketClient w, String text) throws IOException {
        Map<String, Object> m;
        try {
            // Text that does not parse is ignored; a message without type reaches the listener
            // with an empty string.
            m = MiniJson.parseObject(text);
        } catch (IllegalArgumentException e) {
            return;
        }
        String type = MiniJson.str(m, "type");
        if ("ping".equals(type)) {
            // Answer pings directly with the local clock.
            StringBuilder b = new StringBuilder("{\"type\":\"pong\",\"ts0\":");
            // Echoes the server's ts0 (0 if absent) beside the local time tc, so the server can
            // pair its send time with this clock.
            MiniJson.number(b, MiniJson.num(m, "ts0", 0), false);
            b.append(",\"tc\":");
            MiniJson.number(b, clock.nowMs(), false);
            b.append('}');
            w.sendText(b.toString());
            return;
        }
        listener.onMessage(type == null ? "" : type, m);
    }

    private void writeLoop() {
        long lastFlush = System.nanoTime();
        while (running) {
            try {
                // Each pass waits up to 4 ms for a control message, then sends any pending batch,
                // then that message, then one binary payload.
                String msg = control.poll(4, TimeUnit.MILLISECONDS);
                WebSocketClient w = ws;
                if (System.nanoTime() - lastFlush >= FLUSH_NS) {
                    lastFlush = System.nanoTime();
                    String frames = null;
                    int n;
                    synchronized (this) {
                        n = batchFrames;
                        // The batch is taken and cleared under the lock, so offerFrame can keep
                        // appending while the send happens outside it.
                        if (n > 0) {
                            frames = "{\"type\":\"frames\",\"frames\":[" + batch + "]}";
                            batch.setLength(0);
                            batchFrames = 0;
                        }
                    }
                    // If no socket is open, the taken batch is discarded and counted neither as
                    // sent nor as dropped.
                    if (frames != null && w != null && open) {
                        w.sendText(frames);
                        synchronized (this) {
                            framesSent += n;
                        }
                    }
                }
                if (msg != null && w != null && open) w.sendText(msg);
                // Binärdata skickas sist.
                byte[] bin = binary.poll();
                if (bin != null && w != null && open) w.sendBinary(bin);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                WebSocketClient w = ws;
                // Closes the current socket; the loop keeps running with whatever socket the
                // connector installs next.
                if (w != null) w.close();
            }
        }
    }

    /** Build a calibrate request. */
    static Map<String, Object> calibrationMessage(int width, int height,
                                                  Map<String, double[]> pointsNormalized, Double focalPx) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "calibrate");
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("width", width);
        image.put("height", height);
        m.put("image", image);
        List<Object> list = new ArrayList<>();
        // Points follow the map's iteration order, each becoming an object with id, u and v.
        for (Map.Entry<String, double[]> e : pointsNormalized.entrySet()) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", e.getKey());
            p.put("u", e.getValue()[0]);
            p.put("v", e.getValue()[1]);
            list.add(p);
        }
        m.put("points", list);
        if (focalPx != null) m.put("focal_px", focalPx);
        return m;
    }

    /**
     * Linjerna ur ett calibration-svar som xy-par. Linjer med färre än två
     * giltiga punkter hoppas över.
     */
    @SuppressWarnings("unchecked")
    static List<float[]> overlay(Map<String, Object> calibration) {
        List<Object> lines = MiniJson.list(calibration, "overlay");
        if (lines == null) return null;
        List<float[]> out = new ArrayList<>();
        for (Object line : lines) {
            if (!(line instanceof List)) continue;
            List<?> pts = (List<?>) line;
            // Sized for every point; points that are not lists of at least two values are skipped
            // and the array trimmed, so [[1,2],[3],[5,6]] gives [1,2,5,6].
            float[] xy = new float[pts.size() * 2];
            int k = 0;
            for (Object p : pts) {
                if (p instanceof List && ((List<?>) p).size() >= 2) {
                    xy[k++] = ((Number) ((List<?>) p).get(0)).floatValue();
                    xy[k++] = ((Number) ((List<?>) p).get(1)).floatValue();
                }
            }
            // k below 4 means fewer than two valid points.
            if (k < 4) continue; // en punkt är ingen linje
            out.add(k == xy.length ? xy : Arrays.copyOf(xy, k));
        }
        return out;
    }
}
