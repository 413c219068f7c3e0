/*
 * Encodes the camera preview to H.264 through a MediaCodec input surface and, optionally, the
 * microphone to AAC, and pushes both to an RTMP server through RtmpClient. A link thread connects,
 * sends metadata and codec configs, and then checks the connection once a second. On each check it
 * updates the send rate, applies BitrateControl's rate and asks for key frames; after a drop it
 * reconnects every 2 s. A drain thread per surface request and an optional mic thread take encoder
 * output. They send it only while the volatile rtmp is set, state is 2 and the stream is not
 * paused. Both encoders share one time origin through ms(), and stop() ends every thread by
 * clearing running, interrupting, and dropping the codec and client.
 */
package se.jalnelia.bolltest;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Encodes the camera's Preview (H.264 through the codec's input surface) and
 * the microphone (AAC) and publishes both with {@link RtmpClient}. States:
 * 0/1 connecting, 2 live, 3 reconnecting, 4 failed.
 */
final class BroadcastEncoder implements Preview.SurfaceProvider {
    static final int SAMPLE_RATE = 44100;
    static final int AUDIO_BITRATE = 96_000;

    /**
     * Starting bitrate in bit/s. It is sent as videodatarate metadata and is BitrateControl's
     * base, while bitrateNow follows the adjusted rate.
     */
    final int bitrate;
    private final String url, key;
    private final int fps;
    private final Executor executor;
    private final BitrateControl control;

    /**
     * Written only by the link thread and start(). The drain loops compare it with 2 so that no
     * media goes out before the configs of the current connection.
     */
    private volatile int state = 0;
    private volatile String message;
    private volatile boolean running, paused, muted, audioOk;
    private volatile long liveSince;
    private volatile int width, height, bitrateNow, reconnects;
    /**
     * Bits sent during the last one-second check of the link loop.
     */
    private volatile long sendRate;
    private volatile RtmpClient rtmp;
    private volatile MediaCodec video;
    /**
     * Parameter sets taken from the video encoder's codec-config output. They are kept so each new
     * connection can send them before any frame.
     */
    private volatile byte[] sps, pps;
    /** AAC LC, 44.1 kHz, mono: the AudioSpecificConfig of the encoder set up below, until it gives its own. */
    private volatile byte[] asc = {0x12, 0x08};
    /**
     * Presentation time, in µs, of the first buffer passed to ms() by either encoder. It stays -1
     * until then.
     */
    private volatile long baseUs = -1;
    /**
     * Set in start() and read in stop(); mic stays null when audio was not asked for.
     */
    private Thread link, mic;

    /**
     * bitrateNow starts equal to bitrate, so the first encoder is configured at the requested
     * rate.
     */
    BroadcastEncoder(String url, String key, int fps, int bitrate, Executor executor) {
        this.url = url;
        this.key = key;
        this.fps = fps;
        this.bitrate = bitrate;
        this.bitrateNow = bitrate;
        this.executor = executor;
        this.control = new BitrateControl(bitrate);
    }

    int state() { return state; }
    String message() { return message; }
    boolean paused() { return paused; }
    void setPaused(boolean p) { paused = p; }
    long liveSince() { return liveSince; }
    int width() { return width; }
    int height() { return height; }
    long sendRate() { return sendRate; }
    int bitrateNow() { return bitrateNow; }
    long backlogMs() { RtmpClient r = rtmp; return r == null ? 0 : r.backlogMs(); }
    boolean muted() { return muted; }
    void setMuted(boolean m) { muted = m; }
    boolean audioOk() { return audioOk; }
    int reconnects() { return reconnects; }

    /**
     * state is set to 1 before the link thread exists, so a caller polling state() sees
     * "connecting" at once.
     */
    void start(boolean audio) {
        running = true;
        state = 1;
        link = new Thread(this::linkLoop, "broadcast-link");
        link.start();
        if (audio) {
            mic = new Thread(this::micLoop, "broadcast-mic");
            mic.start();
        }
    }

    /**
     * Clearing running first makes every loop exit at its next check, and the interrupts cut short
     * the sleeps in linkLoop and micLoop.
     */
    void stop() {
        running = false;
        if (link != null) link.interrupt();
        if (mic != null) mic.interrupt();
        RtmpClient r = rtmp;
        // rtmp is cleared before closing so the drain threads stop handing data to a closing
        // client. Closing runs on its own thread so stop() returns without waiting for it.
        rtmp = null;
        if (r != null) new Thread(r::close, "broadcast-close").start();
        MediaCodec v = video;
        // Clearing video also ends drainVideo, whose loop runs only while video is still its own
        // codec. stop() may throw on a codec in a bad state, but release() runs either way.
        video = null;
        if (v != null) {
            try { v.stop(); } catch (RuntimeException ignored) {}
            v.release();
        }
    }

    /** Connects, then watches the link each second: bitrate, key frames, stalls. */
    private void linkLoop() {
        // Separates a failure before the first successful connection, which ends the loop with
        // state 4, from later drops, which are retried.
        boolean everLive = false;
        while (running) {
            try {
                RtmpClient r = new RtmpClient(url, key, 8000);
                // If stop() ran while the client was being made, the new client is closed and the
                // loop ends.
                if (!running) { r.close(); return; }
                Map<String, Object> meta = new LinkedHashMap<>();
                // Width and height come from the last surface request and are 0 if none has
                // arrived yet. Codec ids 7 and 10 are the FLV ids for AVC and AAC, and data rates
                // are in kbit/s.
                meta.put("width", (double) width);
                meta.put("height", (double) height);
                meta.put("framerate", (double) fps);
                meta.put("videocodecid", 7.0);
                meta.put("videodatarate", bitrate / 1000.0);
                meta.put("audiocodecid", 10.0);
                meta.put("audiosamplerate", (double) SAMPLE_RATE);
                meta.put("audiodatarate", AUDIO_BITRATE / 1000.0);
                r.sendMetadata(meta);
                // Configs go out at timestamp 0 before rtmp is published, so the server has them
                // before any media. If the video encoder has not produced SPS/PPS yet, drainVideo
                // sends them when it does.
                if (sps != null && pps != null) r.sendVideoConfig(sps, pps, 0);
                if (asc != null) r.sendAudioConfig(asc, 0);
                // Publishing rtmp lets the drain threads start sending. The key-frame request then
                // gives the new connection a frame it can decode from.
                rtmp = r;
                requestKeyFrame();
                state = 2;
                // Only the first connection sets liveSince, so reconnects keep the original start
                // time.
                if (!everLive) liveSince = SystemClock.elapsedRealtime();
                everLive = true;
                long lastBytes = r.sentBytes();
                while (running && r.isOpen() && !r.stalled()) {
                    Thread.sleep(1000);
                    long sent = r.sentBytes();
                    // Example: 1,250,000 bytes sent at the last check and 1,375,000 now gives
                    // 125,000 bytes, so sendRate is 1,000,000 bit/s.
                    sendRate = (sent - lastBytes) * 8;
                    lastBytes = sent;
                    // A positive result is a new rate for the encoder; zero or less leaves the
                    // bitrate as it is.
                    int rate = control.tick(r.backlogMs());
                    if (rate > 0) setBitrate(rate);
                    if (r.wantsKeyFrame()) requestKeyFrame();
                }
                // After stop(), the loop leaves message, state and the client to stop().
                if (!running) return;
                message = r.error() != null ? r.error() : "Sändningen stannade";
                rtmp = null;
                r.close();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                message = e.getMessage();
                if (!everLive) { state = 4; return; }
            }
            // Reconnect attempts are 2 s apart and counted in reconnects.
            state = 3;
            reconnects++;
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * bitrateNow is updated even without a codec, so an encoder made by a later surface request
     * starts at the adapted rate. Codec errors are ignored.
     */
    private void setBitrate(int rate) {
        bitrateNow = rate;
        MediaCodec v = video;
        if (v == null) return;
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, rate);
        try { v.setParameters(b); } catch (RuntimeException ignored) {}
    }

    /**
     * A no-op until an encoder exists; codec errors are ignored.
     */
    private void requestKeyFrame() {
        MediaCodec v = video;
        if (v == null) return;
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try { v.setParameters(b); } catch (RuntimeException ignored) {}
    }

    /**
     * Converts a presentation time to ms after the first one seen, clamped at 0. Example: base
     * 5,000,000 µs and pts 5,033,366 µs give 33 ms, and a pts below the base gives 0.
     */
    private long ms(long ptsUs) {
        if (baseUs < 0) baseUs = ptsUs;
        return Math.max(0, (ptsUs - baseUs) / 1000);
    }

    /** The Preview asks for a surface: an H.264 encoder's input surface of that size. */
    @Override public void onSurfaceRequested(SurfaceRequest request) {
        Size s = request.getResolution();
        // The size is kept for the metadata of the next connection.
        width = s.getWidth();
        height = s.getHeight();
        try {
            MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // bitrateNow rather than bitrate, so an encoder made after a bitrate change keeps the
            // adapted rate. A key frame is asked for every 2 s.
            f.setInteger(MediaFormat.KEY_BIT_RATE, bitrateNow);
            f.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be made after configure() and before start(). The camera then
            // draws straight into the encoder, with no frame copies in this class.
            Surface input = codec.createInputSurface();
            codec.start();
            // video is set before the drain thread starts so its loop condition holds. A drain
            // thread of an earlier encoder sees video change and exits.
            video = codec;
            // The surface is released once the Preview reports it is done with it.
            request.provideSurface(input, executor, result -> input.release());
            Thread t = new Thread(() -> drainVideo(codec), "broadcast-video");
            t.start();
        } catch (Exception e) {
            // On any failure the Preview is told no surface will come, and the reason is kept in
            // message.
            message = "Videokodaren startade inte: " + e.getMessage();
            request.willNotProvideSurface();
        }
    }

    private void drainVideo(MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            // Ends on stop() or when a newer encoder replaces this one.
            while (running && video == codec) {
                // The 100 ms timeout lets the loop recheck its condition; negative results, such
                // as try-again or format-changed, are skipped.
                int i = codec.dequeueOutputBuffer(info, 100_000);
                if (i < 0) continue;
                ByteBuffer out = codec.getOutputBuffer(i);
                // Data is copied out before the buffer goes back to the codec.
                byte[] data = new byte[info.size];
                if (out != null) { out.position(info.offset); out.get(data); }
                codec.releaseOutputBuffer(i, false);
                RtmpClient r = rtmp;
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // NAL types 7 and 8 are the H.264 SPS and PPS. They are stored for later
                    // connections and sent now if a client is published.
                    sps = RtmpClient.Nal.find(data, 7);
                    pps = RtmpClient.Nal.find(data, 8);
                    if (r != null && sps != null && pps != null) r.sendVideoConfig(sps, pps, 0);
                } else if (r != null && state == 2 && !paused) {
                    // Frames arriving while not live or paused are dropped.
                    r.sendVideo(ms(info.presentationTimeUs), data, 0, data.length,
                            (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                }
            }
        } catch (RuntimeException ignored) {
            // The codec was stopped under us.
        }
    }

    /** Microphone to AAC; silence goes out while muted so the stream keeps its timing. */
    @SuppressLint("MissingPermission")
    private void micLoop() {
        AudioRecord rec = null;
        MediaCodec aac = null;
        try {
            // The record buffer holds at least four chunks (8192 bytes), or the platform minimum
            // if that is larger.
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // 2048 bytes is 1024 mono 16-bit samples, about 23.2 ms at 44.1 kHz.
            int chunk = 2048;
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, chunk * 4));
            MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            f.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
            f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, chunk);
            aac = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            aac.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aac.start();
            rec.startRecording();
            // Set only after both the recorder and the encoder have started.
            audioOk = true;
            byte[] pcm = new byte[chunk];
            // samples counts samples handed to the encoder. It drives both the presentation times
            // and the pacing below.
            long samples = 0, startMs = SystemClock.elapsedRealtime();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (running) {
                int n = rec.read(pcm, 0, pcm.length);
                // An empty or failed read waits 10 ms and tries again.
                if (n <= 0) { Thread.sleep(10); continue; }
                // Keeps to the clock where a read does not block.
                long ahead = samples * 1000 / SAMPLE_RATE - (SystemClock.elapsedRealtime() - startMs);
                if (ahead > 20) Thread.sleep(ahead);
                // Muting zeroes the samples read, so silence keeps the timeline unbroken.
                if (muted) Arrays.fill(pcm, 0, n, (byte) 0);
                // If no input buffer frees up within 10 ms, this chunk is dropped and samples does
                // not advance.
                int in = aac.dequeueInputBuffer(10_000);
                if (in >= 0) {
                    ByteBuffer b = aac.getInputBuffer(in);
                    b.clear();
                    b.put(pcm, 0, Math.min(n, b.remaining()));
                    // Example: 44,100 samples queued give a presentation time of 1,000,000 µs.
                    aac.queueInputBuffer(in, 0, Math.min(n, b.capacity()), samples * 1_000_000L / SAMPLE_RATE, 0);
                    // Two bytes per mono 16-bit sample.
                    samples += n / 2;
                }
                int o;
                // Takes every output buffer that is ready, without waiting.
                while ((o = aac.dequeueOutputBuffer(info, 0)) >= 0) {
                    ByteBuffer out = aac.getOutputBuffer(o);
                    byte[] data = new byte[info.size];
                    if (out != null) { out.position(info.offset); out.get(data); }
                    aac.releaseOutputBuffer(o, false);
                    RtmpClient r = rtmp;
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The encoder's own AudioSpecificConfig replaces the default and is sent
                        // on every later connection.
                        asc = data;
                        if (r != null) r.sendAudioConfig(data, 0);
                    } else if (r != null && state == 2 && !paused && data.length > 0) {
                        r.sendAudio(ms(info.presentationTimeUs), data, 0, data.length);
                    }
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // Interruption ends the loop quietly; any other failure also clears audioOk. Both
            // encoders are released in the finally block.
            audioOk = false;
        } finally {
            if (rec != null) { try { rec.stop(); } catch (RuntimeException ignored) {} rec.release(); }
            if (aac != null) { try { aac.stop(); } catch (RuntimeException ignored) {} aac.release(); }
        }
    }
}
