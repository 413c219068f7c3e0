/*
 * Copies I420 frames into a fixed pool of reusable buffers and hands them to a background thread,
 * which appends the pixel bytes to one stream and a CSV metadata row to another and then returns
 * the buffer to the pool. When the pool is empty, offer counts the frame as dropped instead of
 * waiting. close queues a stop marker, waits for the writer to finish everything queued before it,
 * then closes both streams and rethrows the first error.
 */
package se.jalnelia.bolltest;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Records raw frames together with per-frame metadata.
 *
 * The recorder owns a small fixed pool of byte[] buffers and writes them from a
 * background thread. When no free buffer is available, the frame is skipped and
 * counted as dropped instead of blocking the caller.
 *
 * raw.bin is tightly packed I420/YUV420:
 *   Y: width*height
 *   U: chromaWidth*chromaHeight
 *   V: chromaWidth*chromaHeight
 * Rows are not padded.
 */
final class RawRecorder implements Closeable {

    private static final class Frame {
        final byte[] data;
        final String line;

        Frame(byte[] data, String line) {
            this.data = data;
            this.line = line;
        }
    }

    /**
     * Sentinel that writeLoop compares by identity; its null fields are never written.
     */
    private static final Frame STOP = new Frame(null, null);

    final int width;
    final int height;
    final int chromaWidth;
    final int chromaHeight;
    final int maxFrames;
    /**
     * Bytes per packed frame, e.g. 1920x1080 luma with 960x540 chroma gives 2073600 + 2*518400 =
     * 3110400.
     */
    final int frameBytes;

    private final OutputStream raw;
    private final Writer csv;
    private final ArrayBlockingQueue<Frame> queue;
    private final ArrayBlockingQueue<byte[]> free;
    private final Thread writer;

    /**
     * First write error from the writer thread; once set, offer refuses new frames and close
     * rethrows it.
     */
    private volatile IOException failure;
    private volatile boolean closed = false;

    /**
     * accepted also numbers the CSV rows, so frame numbers stay consecutive and dropped frames
     * leave no gap.
     */
    private int accepted = 0;
    private int dropped = 0;

    RawRecorder(OutputStream rawOut, OutputStream csvOut, int width, int height,
                int chromaWidth, int chromaHeight, int buffers, int maxFrames,
                String headerComment) throws IOException {
        if (width < 1 || height < 1 || chromaWidth < 1 || chromaHeight < 1 || buffers < 1) {
            throw new IllegalArgumentException("Invalid recorder settings");
        }
        this.width = width;
        this.height = height;
        this.chromaWidth = chromaWidth;
        this.chromaHeight = chromaHeight;
        this.maxFrames = maxFrames;
        this.frameBytes = width * height + chromaWidth * chromaHeight * 2;

        this.raw = new BufferedOutputStream(rawOut, 1 << 20);
        this.csv = new OutputStreamWriter(new BufferedOutputStream(csvOut, 65536), StandardCharsets.UTF_8);
        // Each queued frame holds one pool buffer, so at most buffers frames can wait; the extra
        // slot leaves room for STOP.
        this.queue = new ArrayBlockingQueue<>(buffers + 1);
        this.free = new ArrayBlockingQueue<>(buffers);
        for (int i = 0; i < buffers; i++) free.add(new byte[frameBytes]);

        // Header lines are written on the constructing thread before the writer starts, so they
        // precede every data row.
        csv.write(String.format(Locale.US,
                "# format=I420 width=%d height=%d chroma_width=%d chroma_height=%d frame_bytes=%d%n",
                width, height, chromaWidth, chromaHeight, frameBytes));
        if (headerComment != null) {
            for (String line : headerComment.split("\n")) {
                csv.write("# " + line + "\n");
            }
        }
        csv.write("frame,sensor_timestamp_ns,exposure_ns,iso,frame_duration_ns,rolling_shutter_skew_ns\n");

        writer = new Thread(this::writeLoop, "raw-recorder");
        writer.start();
    }

    /**
     * Queue one frame. The three planes must remain valid during the call; the
     * data is copied into a recorder-owned buffer before return.
     */
    boolean offer(byte[] y, byte[] u, byte[] v, long sensorTs, Long exposure,
                  Long iso, Long duration, Long skew) {
        // Closed, failed or full recorders reject without counting a drop; only an empty pool
        // counts as dropped.
        if (closed || failure != null || accepted >= maxFrames) return false;
        byte[] buf = free.poll();
        if (buf == null) {
            dropped++;
            return false;
        }
        int yBytes = width * height;
        int cBytes = chromaWidth * chromaHeight;
        // Each plane must hold at least its plane size; only that many bytes are copied, packed
        // without row padding.
        System.arraycopy(y, 0, buf, 0, yBytes);
        System.arraycopy(u, 0, buf, yBytes, cBytes);
        System.arraycopy(v, 0, buf, yBytes + cBytes, cBytes);

        // Built before accepted is incremented, so the first row is frame 0; a null metadata value
        // becomes an empty cell.
        String line = accepted + "," + sensorTs + "," + text(exposure) + "," + text(iso) + "," +
                text(duration) + "," + text(skew) + "\n";
        accepted++;
        queue.add(new Frame(buf, line));
        return true;
    }

    int accepted() { return accepted; }
    int dropped() { return dropped; }
    boolean limitReached() { return accepted >= maxFrames; }

    private static String text(Long value) {
        return value == null ? "" : Long.toString(value);
    }

    private void writeLoop() {
        try {
            while (true) {
                Frame f = queue.take();
                if (f == STOP) break;
                // After a failure, frames are still taken from the queue, but only so their
                // buffers return to the pool.
                if (failure == null) {
                    try {
                        raw.write(f.data);
                        csv.write(f.line);
                    } catch (IOException e) {
                        failure = e;
                    }
                }
                // free has capacity buffers and a buffer sits in only one of the two queues at a
                // time, so this offer has room.
                free.offer(f.data);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            queue.put(STOP);
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The writer's failure wins; otherwise the first close error does, and csv is still closed
        // if closing raw fails.
        IOException first = failure;
        try { raw.close(); } catch (IOException e) { if (first == null) first = e; }
        try { csv.close(); } catch (IOException e) { if (first == null) first = e; }
        if (first != null) throw first;
    }
}
