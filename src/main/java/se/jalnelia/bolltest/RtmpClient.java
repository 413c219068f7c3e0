/*
 * Publishes a live H.264 and AAC stream over RTMP or RTMPS. The constructor parses the address,
 * connects, performs the plain RTMP handshake, and then runs the AMF0 connect, createStream and
 * publish exchange on the calling thread. After that, two threads take over. A sender thread
 * drains a queue that the public send methods fill. A reader thread reassembles incoming chunks,
 * answers pings and window requests, and watches for onStatus errors or a close command. All
 * socket writes share writeLock. The queue's byte counters and timestamps drive the backlog-based
 * video dropping and stall detection, and shut sets closed and the first error reason once.
 */
package se.jalnelia.bolltest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * RTMP-publicering av H.264-video och AAC-ljud.
 *
 * <p>Kopplar till med RTMP eller RTMPS, spelar AMF0-kommandon manuellt och
 * sänder sedan kodade bildrutor och ljud med tidsstämplar. Krypterade
 * anslutningar skyddas av Java som vanligt: servercertifikatet måste giltigt
 * intyga serverns namn.
 */
final class RtmpClient {

    /**
     * Size announced to the server in setup and used to split outgoing bodies; a 10000-byte body
     * goes out as 4096, 4096 and 1808 byte chunks.
     */
    static final int CHUNK_SIZE = 4096;

    /** Största eftersläpning (ms) i kön innan video släpps fram till nästa
     *  nyckelbild. */
    static final long DROP_BACKLOG_MS = 2500;

    /** Tid utan framsteg med väntande kö innan sändningen anses ha stannat. */
    static final long STALL_NS = 10_000_000_000L;

    // Meddelandetyper.
    private static final int T_CHUNK_SIZE = 1;
    private static final int T_ABORT = 2;
    private static final int T_ACK = 3;
    private static final int T_USER = 4;
    private static final int T_WINDOW = 5;
    private static final int T_PEER_BW = 6;
    private static final int T_AUDIO = 8;
    private static final int T_VIDEO = 9;
    private static final int T_DATA = 18;
    /**
     * Bodies of this type carry one leading byte before the AMF0 values, which handle skips by
     * decoding from offset 1.
     */
    private static final int T_COMMAND_AMF3 = 17;
    private static final int T_COMMAND = 20;

    // Basiskanaler enligt sedvanlig RTMP-konvention.
    private static final int CS_PROTOCOL = 2;
    private static final int CS_COMMAND = 3;
    private static final int CS_AUDIO = 4;
    private static final int CS_DATA = 5;
    private static final int CS_VIDEO = 6;

    // ---- Sändning ----
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Every write to out takes this lock: sender thread, reader-thread replies, handshake and
     * setup. This keeps the chunk headers and bodies of different messages from interleaving on
     * the wire.
     */
    private final Object writeLock = new Object();
    /**
     * Filled by enqueue from caller threads and drained only by sendLoop; shut clears it.
     */
    private final LinkedBlockingDeque<Msg> queue = new LinkedBlockingDeque<>();
    /**
     * Sum of body lengths enqueued but not yet written; sendLoop subtracts each body after writing
     * it.
     */
    private final AtomicLong queuedBytes = new AtomicLong();
    private final AtomicLong sentBytes = new AtomicLong();
    /**
     * Refreshed after every write and on every idle 500 ms poll, so only a non-empty queue that
     * stops moving ages it.
     */
    private volatile long lastProgressNs = System.nanoTime();
    /**
     * Highest audio or video timestamp queued and written respectively; -1 until the first such
     * message, which makes backlogMs report 0.
     */
    private volatile long lastQueuedTs = -1;
    private volatile long lastSentTs = -1;
    private volatile boolean closed = false;
    private volatile String error = null;
    /**
     * Both start true: the first video frame accepted must be a key frame, and the first
     * wantsKeyFrame call returns true.
     */
    private volatile boolean waitForKey = true;
    private volatile boolean wantKey = true;

    /**
     * Set from the createStream reply during setup; media messages and deleteStream carry it.
     */
    private int streamId = 0;
    private Thread sender;
    private Thread reader;

    // ---- Mottagning ----
    private int inChunkSize = 128;
    /**
     * Counts every byte read, handshake included. inAcked holds the count at the last
     * acknowledgement, and inWindow the server's window size, where 0 means no acknowledgements
     * are sent.
     */
    private long inBytes = 0;
    private long inAcked = 0;
    private long inWindow = 0;
    /**
     * Partial-message state per incoming chunk stream id, since chunks of different streams may
     * interleave.
     */
    private final Map<Integer, InChunk> inChunks = new HashMap<>();
    private final List<Object[]> commands = new ArrayList<>();

    // ---- Anslutning ----

    static final class Target {
        /**
         * Parsed connection parameters. tcUrl is the address without trailing slashes, and without
         * the key segment when the key was taken from it.
         */
        final boolean tls;
        final String host;
        final int port;
        final String app;     // t.ex. "live/streams"
        final String tcUrl;
        final String stream;

        Target(boolean tls, String host, int port, String app, String tcUrl, String stream) {
            this.tls = tls; this.host = host; this.port = port;
            this.app = app; this.tcUrl = tcUrl; this.stream = stream;
        }

        /**
         * Läser serveradress och strömnyckel på vanligt sätt. Nyckeln får också
         * stå direkt i adressen efter sista snedstrecket; på så vis räcker det
         * att klistra in den ena raden.
         */
        static Target parse(String url, String key) throws IOException {
            String base = url == null ? "" : url.trim();
            String k = key == null ? "" : key.trim();
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

            URI uri;
            try { uri = new URI(base); }
            catch (URISyntaxException e) { throw new IOException("Serveradressen går inte att läsa"); }

            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            boolean tls = scheme.equals("rtmps");
            if (!tls && !scheme.equals("rtmp"))
                throw new IOException("Serveradressen ska börja med rtmp:// eller rtmps://");
            String host = uri.getHost();
            if (host == null || host.isEmpty()) throw new IOException("Serveradressen saknar värd");
            // URI.getPort returns -1 when absent, so the scheme's default port is used: 443 for
            // rtmps, 1935 for rtmp.
            int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 1935);
            // The raw path keeps percent-escapes as typed, so the app name reaches the server
            // unchanged.
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.startsWith("/")) path = path.substring(1);

            // Nyckeln kan stå direkt i adressen efter sista snedstrecket.
            if (k.isEmpty()) {
                int cut = path.lastIndexOf('/');
                if (cut < 0) throw new IOException("Strömnyckeln saknas");
                k = path.substring(cut + 1);
                path = path.substring(0, cut);
                // tcUrl is trimmed the same way so the key never appears in it.
                base = base.substring(0, base.lastIndexOf('/'));
            }
            if (path.isEmpty()) throw new IOException("Serveradressen saknar applikation (till exempel /live)");
            // En eventuell frågesträng följer med i applikationsnamnet.
            if (uri.getRawQuery() != null && !k.contains("?")) path += "?" + uri.getRawQuery();
            return new Target(tls, host, port, path, base, k);
        }
    }

    /** Ansluter, skakar hand och publicerar strömmen. Blockerar högst tiden
     *  {@code timeoutMs} per kontakt. */
    RtmpClient(String url, String key, int timeoutMs) throws IOException {
        // Parsing happens before any socket exists, so address errors throw without network
        // activity.
        Target t = Target.parse(url, key);

        try {
            // The TCP connect runs on a plain socket so timeoutMs bounds it; TLS is then layered
            // on top with autoClose true, so closing the SSL socket closes the TCP one.
            Socket s = new Socket();
            s.connect(new InetSocketAddress(t.host, t.port), timeoutMs);
            if (t.tls) {
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                SSLSocket ss = (SSLSocket) f.createSocket(s, t.host, t.port, true);
                s = ss;
                // The handshake validates the certificate chain against the default trust store;
                // the hostname check that follows is a separate step.
                ss.startHandshake();
                // Certifikatet måste gälla servern man faktiskt nådde.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(t.host, ss.getSession())) {
                    ss.close();
                    throw new IOException("Certifikatet gäller inte " + t.host);
                }
            }
            socket = s;
        } catch (UnknownHostException e) {
            // Only failures during connect and TLS setup are mapped to these messages; later
            // errors are handled by the next block.
            throw new IOException("Hittar inte servern " + t.host);
        } catch (SocketTimeoutException | ConnectException e) {
            throw new IOException("Servern svarar inte (" + t.host + ":" + t.port + ")");
        }

        try {
            // Nagle is disabled so small command replies go out at once, and the read timeout
            // bounds every blocking read during handshake and setup.
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(256 * 1024);
            socket.setSoTimeout(timeoutMs);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16 * 1024));
            out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);

            // The handshake must finish before any chunked message is sent, and setup must finish
            // before the threads start, because it reads replies on this thread and sets streamId.
            handshake();
            setup(t, timeoutMs);

            // From here on the reader thread blocks without a timeout, so a silent server is
            // detected through stalled rather than through a read failure.
            socket.setSoTimeout(0);
        } catch (IOException | RuntimeException ex) {
            // Any failure closes the socket. The deadlines in setup and await also throw
            // SocketTimeoutException, so they surface as "no RTMP reply".
            try { socket.close(); } catch (IOException ignored) { }
            if (ex instanceof SocketTimeoutException)
                throw new IOException("Servern svarade inte på RTMP");
            if (ex instanceof EOFException)
                throw new IOException("Servern stängde anslutningen (fel strömnyckel?)");
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex.getMessage());
        }

        // Threads start only after a successful setup, so readLoop never competes with setup's
        // reads.
        sender = new Thread(this::sendLoop, "rtmp-send");
        sender.start();
        reader = new Thread(this::readLoop, "rtmp-read");
        reader.start();
    }

    // ---- Offentligt API. Allt läggs i kön och skrivs av sändartråden. ----

    void sendMetadata(Map<String, Object> meta) {
        // Body is "@setDataFrame", "onMetaData" and an ECMA array. It has timestamp 0 and type
        // DATA, so it does not move lastQueuedTs.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Amf.write(b, "@setDataFrame");
        Amf.write(b, "onMetaData");
        Amf.writeEcma(b, meta);
        enqueue(new Msg(CS_DATA, T_DATA, streamId, 0, b.toByteArray()));
    }

    /**
     * Builds an FLV video tag holding an AVC decoder configuration record. sps and pps must start
     * at their NAL header byte, since bytes 1 to 3 of sps are copied as profile, compatibility and
     * level; fixed fallbacks apply when sps is shorter.
     */
    void sendVideoConfig(byte[] sps, byte[] pps, long ms) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Written as FLV frame-type nibble 1 (key frame) and codec nibble 7 (AVC); the following
        // three zeros are the composition time offset, then configurationVersion 1.
        b.write(0x17);          // nyckelbild, H.264
        b.write(0);             // AVC sequence header
        b.write(0); b.write(0); b.write(0);
        b.write(1);
        b.write(sps.length > 1 ? sps[1] : 0x64);
        b.write(sps.length > 2 ? sps[2] : 0);
        b.write(sps.length > 3 ? sps[3] : 0x28);
        b.write(0xFF);          // 4 byte NAL-längder
        b.write(0xE1);          // 1 sps
        // ByteArrayOutputStream.write keeps the low 8 bits, so these two calls write the length as
        // 16-bit big-endian.
        b.write(sps.length >> 8); b.write(sps.length);
        b.write(sps, 0, sps.length);
        b.write(1);             // 1 pps
        b.write(pps.length >> 8); b.write(pps.length);
        b.write(pps, 0, pps.length);
        enqueue(new Msg(CS_VIDEO, T_VIDEO, streamId, ms, b.toByteArray()));
    }

    /**
     * Sänder en bildruta (Annex B in, AVCC ut). Ligger kön för långt efter
     * tappas rutor fram till nästa nyckelbild. Returnerar false om rutan inte
     * köades.
     */
    boolean sendVideo(long ms, byte[] annexB, int offset, int length, boolean key) {
        // Example: with 5000 ms queued and 2200 ms sent, the backlog is 2800 > 2500, so both flags
        // are set. Frames are then rejected until a key frame arrives while the backlog is at most
        // 1250 ms.
        if (closed) return false;
        // För stor eftersläpning: vänta på nyckelbild och be om en ny.
        if (backlogMs() > DROP_BACKLOG_MS) {
            waitForKey = true;
            wantKey = true;
        }
        if (waitForKey) {
            if (!key || backlogMs() > DROP_BACKLOG_MS / 2) return false;
            waitForKey = false;
        }
        // Parameter sets and access unit delimiters are stripped; a frame holding nothing else
        // yields an empty result and is not queued.
        byte[] avcc = Nal.toAvcc(annexB, offset, length);
        if (avcc.length == 0) return false;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 0x27 marks an inter frame; the three zero bytes are a composition time of 0, so
        // presentation time equals the message timestamp.
        b.write(key ? 0x17 : 0x27);
        b.write(1);             // AVC NAL unit
        b.write(0); b.write(0); b.write(0);
        b.write(avcc, 0, avcc.length);
        enqueue(new Msg(CS_VIDEO, T_VIDEO, streamId, ms, b.toByteArray()));
        return true;
    }

    /**
     * 0xAF is the FLV AAC audio flag byte; packet type 0 marks the AudioSpecificConfig that must
     * precede raw frames.
     */
    void sendAudioConfig(byte[] asc, long ms) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xAF);          // AAC
        b.write(0);
        b.write(asc, 0, asc.length);
        enqueue(new Msg(CS_AUDIO, T_AUDIO, streamId, ms, b.toByteArray()));
    }

    /**
     * Packet type 1 carries one raw AAC frame; the range offset..offset+length of aac is copied
     * into the body.
     */
    void sendAudio(long ms, byte[] aac, int offset, int length) {
        if (closed) return;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xAF);
        b.write(1);
        b.write(aac, offset, length);
        enqueue(new Msg(CS_AUDIO, T_AUDIO, streamId, ms, b.toByteArray()));
    }

    /**
     * Read-and-clear: each request raised by sendVideo is reported to one caller once, so the
     * encoder can poll this per frame.
     */
    boolean wantsKeyFrame() {
        if (!wantKey) return false;
        wantKey = false;
        return true;
    }

    /**
     * Example: lastQueuedTs 5000 and lastSentTs 3200 give 1800. The result is 0 while the queue is
     * empty or before any audio or video has been written.
     */
    long backlogMs() {
        if (queue.isEmpty() || lastQueuedTs < 0) return 0;
        return lastSentTs >= 0 ? Math.max(0, lastQueuedTs - lastSentTs) : 0;
    }

    long queuedBytes() { return queuedBytes.get(); }
    long sentBytes() { return sentBytes.get(); }
    boolean isOpen() { return !closed; }
    String error() { return error; }

    /** Har sändningen stått still med väntande meddelanden längre än {@link #STALL_NS}? */
    boolean stalled() {
        // Idle polls refresh lastProgressNs, so only a non-empty queue with no completed write for
        // 10 s counts as stalled.
        return !closed && !queue.isEmpty()
                && System.nanoTime() - lastProgressNs > STALL_NS;
    }

    /** Avslutar strömmen snyggt och stänger anslutningen. */
    void close() {
        // Queues FCUnpublish (transaction 6) and deleteStream (transaction 7) behind pending
        // media. It then polls every 20 ms for up to one second, stopping early on an error,
        // before shutting down.
        if (closed) return;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            Amf.write(b, "FCUnpublish");
            Amf.write(b, 6.0);
            Amf.write(b, null);
            Amf.write(b, "");
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            Amf.write(d, "deleteStream");
            Amf.write(d, 7.0);
            Amf.write(d, null);
            Amf.write(d, (double) streamId);
            enqueue(new Msg(CS_COMMAND, T_COMMAND, 0, 0, b.toByteArray()));
            enqueue(new Msg(CS_COMMAND, T_COMMAND, 0, 0, d.toByteArray()));
            // Ge sändaren en sekund att tömma kön.
            long until = System.nanoTime() + 1_000_000_000L;
            while (!queue.isEmpty() && System.nanoTime() < until && error == null)
                Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A null reason leaves error unset, so an orderly close reports no error.
        shut(null);
    }

    private void shut(String why) {
        // The synchronized check lets only the first caller proceed, so the first reason given is
        // the one kept.
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (why != null && error == null) error = why;
        }
        // Closing the socket makes the reader's blocking read throw, and the interrupt wakes the
        // sender's poll; their own shut calls then return early.
        try { socket.close(); } catch (IOException e) { /* redan släppt */ }
        if (sender != null) sender.interrupt();
        queue.clear();
        queuedBytes.set(0);
    }

    private void enqueue(Msg m) {
        // After close, messages are dropped silently and the counters stay at zero.
        if (closed) return;
        queuedBytes.addAndGet(m.body.length);
        // Only audio and video timestamps drive the backlog.
        if (m.type == T_AUDIO || m.type == T_VIDEO) {
            // Taking the maximum keeps interleaved audio and video timestamps from moving the mark
            // backwards.
            lastQueuedTs = Math.max(lastQueuedTs, m.ts);
        }
        queue.add(m);
    }

    // ---- Sändartråd --------------------------------------------------------

    private void sendLoop() {
        try {
            while (!closed) {
                // The 500 ms timeout lets the loop recheck closed and refresh lastProgressNs while
                // idle.
                Msg m = queue.poll(500, TimeUnit.MILLISECONDS);
                if (m == null) { lastProgressNs = System.nanoTime(); continue; }
                synchronized (writeLock) {
                    writeMessage(m);
                    // Töm bufferten först när kön är tom, så att köade
                    // meddelanden skrivs tillsammans.
                    if (queue.isEmpty()) out.flush();
                }
                // Counters change only after the write, so queuedBytes includes the message
                // currently being written.
                queuedBytes.addAndGet(-m.body.length);
                sentBytes.addAndGet(m.body.length);
                if (m.type == T_AUDIO || m.type == T_VIDEO) lastSentTs = Math.max(lastSentTs, m.ts);
                lastProgressNs = System.nanoTime();
            }
        } catch (InterruptedException ignored) {
        } catch (IOException e) {
            // A write failure, including one caused by shut closing the socket, ends the session;
            // if already closed, shut does nothing.
            shut("Anslutningen till servern bröts");
        }
    }

    /**
     * readMessage returns null for partial messages and non-command types. An onStatus at level
     * "error" or a "close" command ends the session, and every other command is ignored.
     */
    private void readLoop() {
        try {
            while (!closed) {
                Object[] cmd = readMessage();
                if (cmd == null) continue;
                // The cast holds because decodeCommand returns only arrays whose first element is
                // a String.
                String name = (String) cmd[0];
                if ("onStatus".equals(name)) {
                    Map<?, ?> info = statusInfo(cmd);
                    String level = info == null ? "" : String.valueOf(info.get("level"));
                    if ("error".equals(level)) shut("Servern avbröt: " + describe(info));
                } else if ("close".equals(name)) {
                    shut("Servern stängde sändningen");
                }
            }
        } catch (IOException e) {
            shut("Anslutningen till servern bröts");
        }
    }

    // ---- Handskakning och uppsättning --------------------------------------

    private void handshake() throws IOException {
        // Sends C0 (version 3) and a 1536-byte C1 whose first eight bytes, time and zero field,
        // are cleared. It reads S0 and S1, echoes S1 as C2, and reads S2 without checking it.
        // These reads go straight to in, so 3073 bytes are added to inBytes by hand.
        byte[] c1 = new byte[1536];
        new SecureRandom().nextBytes(c1);
        // Tidstämpel 0 och version 0 (ren RTMP).
        for (int i = 0; i < 8; i++) c1[i] = 0;
        synchronized (writeLock) { out.write(0x03); out.write(c1); out.flush(); }

        int version = in.readUnsignedByte();
        if (version != 0x03) throw new IOException("Servern talar inte RTMP");
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        synchronized (writeLock) { out.write(s1); out.flush(); } // C2 = eko av S1
        byte[] s2 = new byte[1536];
        in.readFully(s2);
        inBytes += 1 + 1536 + 1536;
    }

    private void setup(Target t, int timeoutMs) throws IOException {
        // Meddela en större chunkstorlek innan kommandona skickas.
        synchronized (writeLock) {
            // Written but not flushed here; the flush in the following connect command sends both
            // together, with the chunk size announcement first.
            writeMessage(new Msg(CS_PROTOCOL, T_CHUNK_SIZE, 0, 0, int32(CHUNK_SIZE)));
        }

        Map<String, Object> args = new LinkedHashMap<>();
        args.put("app", t.app);
        args.put("type", "nonprivate");
        args.put("flashVer", "FMLE/3.0 (compatible; Jalnelia)");
        args.put("swfUrl", t.tcUrl);
        args.put("tcUrl", t.tcUrl);
        // Transaction 1. tcUrl and swfUrl both carry the base address, and the app string becomes
        // the connect object's app field.
        command(0, "connect", 1, args);
        Object[] r = await(1, timeoutMs);
        if (!"_result".equals(r[0])) throw new IOException("Servern godtog inte anslutningen: " + describe(statusInfo(r)));

        // Transactions 2 and 3 are not awaited; their replies are skipped by the wait for
        // transaction 4.
        command(0, "releaseStream", 2, null, t.stream);
        command(0, "FCPublish", 3, null, t.stream);
        command(0, "createStream", 4, (Object) null);
        r = await(4, timeoutMs);
        // A createStream reply is name, transaction, null command object and the stream id, so
        // r[3] is the id as a double.
        if (!"_result".equals(r[0]) || r.length < 4 || !(r[3] instanceof Double))
            throw new IOException("Servern kunde inte skapa strömmen");
        streamId = ((Double) r[3]).intValue();

        // Example: createStream returning 1.0 gives streamId 1, and publish goes out on that
        // message stream in live mode.
        command(streamId, "publish", 5, null, t.stream, "live");
        // timeoutMs is promoted to long before multiplying, so large timeouts do not overflow;
        // each read is also bounded by the socket timeout.
        long until = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() <= until) {
            Object[] c = nextCommand();
            if (!"onStatus".equals(c[0])) continue;
            Map<?, ?> info = statusInfo(c);
            String code = info == null ? "" : String.valueOf(info.get("code"));
            String level = info == null ? "" : String.valueOf(info.get("level"));
            if ("NetStream.Publish.Start".equals(code)) return;
            // Catches codes such as NetStream.Publish.BadName in addition to any error-level
            // status.
            if ("error".equals(level) || code.contains("BadName") || code.contains("Failed") || code.contains("Rejected"))
                throw new IOException("Servern tog inte emot strömmen: " + describe(info));
        }
        // Reported by the constructor as the server not answering RTMP.
        throw new SocketTimeoutException();
    }

    /** Väntar på svaret på en specifik transaktion. */
    private Object[] await(int txn, int timeoutMs) throws IOException {
        // Skips every command with another transaction number. Since each read may block up to the
        // socket timeout, the total wait can exceed timeoutMs by one read.
        long until = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() <= until) {
            Object[] c = nextCommand();
            if (("_result".equals(c[0]) || "_error".equals(c[0])) && c[1] instanceof Double
                    && ((Double) c[1]).intValue() == txn) return c;
        }
        throw new SocketTimeoutException();
    }

    /** Nästa styrmeddelande (ljud-, video- och kontrollmeddelanden plockas ut på vägen). */
    private Object[] nextCommand() throws IOException {
        // readMessage returns null for partial chunks and for protocol, audio and video messages,
        // so this loops until a complete command arrives.
        Object[] c;
        do { c = readMessage(); } while (c == null);
        return c;
    }

    /**
     * Writes and flushes at once under writeLock, bypassing the queue; setup calls it before the
     * sender thread exists.
     */
    private void command(int stream, String name, int txn, Object... args) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Amf.write(b, name);
        Amf.write(b, (double) txn);
        for (Object a : args) Amf.write(b, a);
        synchronized (writeLock) {
            writeMessage(new Msg(CS_COMMAND, T_COMMAND, stream, 0, b.toByteArray()));
            out.flush();
        }
    }

    /** Hämtar statusobjektet ur ett onStatus- eller _result/_error-kommando. */
    private static Map<?, ?> statusInfo(Object[] c) {
        // Scans from the last value down to index 2, past name and transaction. For onStatus
        // [name, txn, null, info] it returns info.
        for (int i = c.length - 1; i >= 2; i--)
            if (c[i] instanceof Map) return (Map<?, ?>) c[i];
        return null;
    }

    /**
     * Prefers description, then code, then a generic text.
     */
    private static String describe(Map<?, ?> info) {
        if (info == null) return "okänt fel";
        Object d = info.get("description");
        Object c = info.get("code");
        if (d == null || String.valueOf(d).isEmpty()) return c == null ? "okänt fel" : String.valueOf(c);
        return String.valueOf(d);
    }

    // ---- Chunkformat ---------------------------------------------------------

    private void writeMessage(Msg m) throws IOException {
        // Timestamps from 0xFFFFFF ms upward (about 4.66 hours) use the 24-bit marker plus a
        // 32-bit extended field.
        boolean ext = m.ts >= 0xFFFFFFL;
        int ts = (int) (ext ? 0xFFFFFF : m.ts);
        // Första chunken: fmt 0, fullt huvud.
        out.write((m.cs & 0x3F));
        out.write(ts >> 16); out.write(ts >> 8); out.write(ts);
        int len = m.body.length;
        out.write(len >> 16); out.write(len >> 8); out.write(len);
        out.write(m.type);
        // The message stream id is the one little-endian field in the RTMP header.
        out.write(m.stream); out.write(m.stream >> 8); out.write(m.stream >> 16); out.write(m.stream >> 24);
        if (ext) out.write(int32((int) m.ts));

        // An empty body writes only the 12-byte header. Otherwise continuation chunks get a
        // one-byte fmt 3 header, plus the extended timestamp when used.
        int pos = 0;
        while (pos < len) {
            if (pos > 0) {
                out.write(0xC0 | (m.cs & 0x3F));            // fmt 3: fortsättning
                if (ext) out.write(int32((int) m.ts));
            }
            int n = Math.min(CHUNK_SIZE, len - pos);
            out.write(m.body, pos, n);
            pos += n;
        }
    }

    private Object[] readMessage() throws IOException {
        // The top two bits give the header format and the low six the chunk stream id. Ids 0 and 1
        // select the two- and three-byte forms; for example 0x01 0x10 0x02 gives 64 + 16 + 512 =
        // 592.
        int b0 = readByte();
        int fmt = b0 >> 6;
        int cs = b0 & 0x3F;
        if (cs == 0) cs = 64 + readByte();
        else if (cs == 1) { int lo = readByte(); cs = 64 + lo + 256 * readByte(); }

        InChunk c = inChunks.get(cs);
        if (c == null) { c = new InChunk(); inChunks.put(cs, c); }
        // A chunk continues the stream's pending message unless none exists or the last one was
        // complete.
        boolean newMessage = c.body == null || c.got >= c.length;

        // fmt 0 carries an absolute timestamp and full header, fmt 1 a delta plus length and type,
        // fmt 2 a delta only, fmt 3 nothing. Formats 0 to 2 always start a new message.
        if (fmt <= 2) {
            long t = read24();
            if (fmt <= 1) { c.length = (int) read24(); c.type = readByte(); }
            if (fmt == 0) c.stream = readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
            // The ext flag is kept so later fmt 3 chunks on this stream know to consume four more
            // bytes.
            c.ext = t == 0xFFFFFF;
            if (c.ext) t = read32();
            // fmt 0 resets the delta so a following fmt 3 message repeats the same timestamp.
            if (fmt == 0) { c.ts = t; c.delta = 0; }
            else { c.delta = t; c.ts += t; }
            newMessage = true;
        } else {
            if (c.ext) read32(); // upprepad tidstämpel väljs här att ignoreras
            // fmt 3 som inleder ett nytt meddelande upprepar föregående delta.
            if (newMessage) c.ts += c.delta;
        }
        if (newMessage) {
            // The length is capped at 16 MiB before allocating, so a corrupt header cannot force a
            // huge array.
            if (c.length < 0 || c.length > 16 * 1024 * 1024)
                throw new IOException("Felaktigt RTMP-meddelande");
            c.body = new byte[c.length];
            c.got = 0;
        }
        // One chunk payload per call. Example: inChunkSize 128 and length 300 take three calls of
        // 128, 128 and 44 bytes, and the first two return null.
        int n = Math.min(inChunkSize, c.length - c.got);
        in.readFully(c.body, c.got, n);
        inBytes += n;
        c.got += n;

        // Checked after every chunk so the acknowledgement follows the window closely.
        acknowledge();
        if (c.got < c.length) return null;
        return handle(c.type, c.body);
    }

    private Object[] handle(int type, byte[] body) throws IOException {
        switch (type) {
            case T_CHUNK_SIZE:
                // The top bit is masked off and the minimum is 1, so a zero or negative size never
                // stalls reading.
                if (body.length >= 4) inChunkSize = Math.max(1, (int) (be32(body, 0) & 0x7FFFFFFFL));
                return null;
            case T_USER:
                // Besvara PING_REQUEST (6) med PING_RESPONSE (7).
                if (body.length >= 6 && (((body[0] & 0xFF) << 8) | (body[1] & 0xFF)) == 6) {
                    byte[] pong = new byte[6];
                    pong[0] = 0; pong[1] = 7;
                    System.arraycopy(body, 2, pong, 2, 4);
                    synchronized (writeLock) { writeMessage(new Msg(CS_PROTOCOL, T_USER, 0, 0, pong)); out.flush(); }
                }
                return null;
            case T_WINDOW:
                // Enables acknowledge; until a window arrives, no acknowledgements are sent.
                if (body.length >= 4) inWindow = be32(body, 0);
                return null;
            case T_PEER_BW:
                if (body.length >= 4) synchronized (writeLock) {
                    // Answered with a window acknowledgement size equal to the requested
                    // bandwidth; the limit type byte is not read.
                    writeMessage(new Msg(CS_PROTOCOL, T_WINDOW, 0, 0, int32((int) be32(body, 0))));
                    out.flush();
                }
                return null;
            case T_COMMAND:
                return decodeCommand(body, 0);
            case T_COMMAND_AMF3:
                return body.length == 0 ? null : decodeCommand(body, 1);
            default:
                // Audio, video, data, acknowledgement and abort messages from the server are
                // consumed and ignored.
                return null;
        }
    }

    private Object[] decodeCommand(byte[] body, int start) {
        // A malformed value throws, for example an out-of-range index or an unknown type, and the
        // message is then treated as a non-command.
        try {
            Amf.Reader r = new Amf.Reader(body, start);
            List<Object> all = new ArrayList<>();
            while (r.more()) all.add(r.read());
            // Requires at least a name and a transaction number, with the name a String.
            return (all.size() >= 2 && all.get(0) instanceof String) ? all.toArray() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void acknowledge() throws IOException {
        // Example: with a 2500000-byte window, once 2500000 bytes have arrived since the last
        // acknowledgement, the total is sent and becomes the new baseline.
        if (inWindow > 0 && inBytes - inAcked >= inWindow) {
            inAcked = inBytes;
            synchronized (writeLock) {
                writeMessage(new Msg(CS_PROTOCOL, T_ACK, 0, 0, int32((int) inBytes)));
                out.flush();
            }
        }
    }

    /**
     * Every header byte passes through here and is counted into inBytes; payload bytes are counted
     * in readMessage.
     */
    private int readByte() throws IOException { inBytes++; return in.readUnsignedByte(); }
    private long read24() throws IOException { return ((long) readByte() << 16) | (readByte() << 8) | readByte(); }
    private long read32() throws IOException {
        return ((long) readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
    }

    /**
     * Big-endian unsigned 32-bit read returned as a long, so values above 0x7FFFFFFF stay
     * positive.
     */
    private static long be32(byte[] b, int o) {
        return ((long) (b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    /**
     * Big-endian, matching the four-byte fields of RTMP control messages.
     */
    private static byte[] int32(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    // =========================================================================
    //  AMF0
    // =========================================================================

    /** Minimal AMF0-kodning och -avkodning för RTMP-kommandon och onMetaData. */
    static final class Amf {
        static void write(ByteArrayOutputStream b, Object v) {
            // null becomes AMF0 null. Any Number is written as an 8-byte big-endian double, and
            // values other than Boolean and Map are written as a short string via String.valueOf.
            if (v == null) { b.write(0x05); return; }
            if (v instanceof Number) {
                b.write(0x00);
                long bits = Double.doubleToLongBits(((Number) v).doubleValue());
                for (int i = 7; i >= 0; i--) b.write((int) (bits >> (i * 8)));
            } else if (v instanceof Boolean) {
                b.write(0x01); b.write((Boolean) v ? 1 : 0);
            } else if (v instanceof Map) {
                b.write(0x03);
                props(b, (Map<?, ?>) v);
            } else {
                byte[] s = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
                b.write(0x02); b.write(s.length >> 8); b.write(s.length);
                b.write(s, 0, s.length);
            }
        }

        static void writeEcma(ByteArrayOutputStream b, Map<?, ?> m) {
            // ECMA array marker and 32-bit count, then the same key-value list and end marker as
            // an object.
            b.write(0x08);
            int n = m.size();
            b.write(n >> 24); b.write(n >> 16); b.write(n >> 8); b.write(n);
            props(b, m);
        }

        private static void props(ByteArrayOutputStream b, Map<?, ?> m) {
            // Keys are 16-bit length-prefixed UTF-8 without a type marker; the list ends with an
            // empty key and the object-end marker 0x09.
            for (Map.Entry<?, ?> e : m.entrySet()) {
                byte[] k = String.valueOf(e.getKey()).getBytes(StandardCharsets.UTF_8);
                b.write(k.length >> 8); b.write(k.length);
                b.write(k, 0, k.length);
                write(b, e.getValue());
            }
            b.write(0); b.write(0); b.write(0x09);
        }

        /**
         * p is a cursor into b that every read advances; more reports whether values remain.
         */
        static final class Reader {
            private final byte[] b;
            private int p;
            Reader(byte[] b, int p) { this.b = b; this.p = p; }
            boolean more() { return p < b.length; }
            Object read() {
                int type = b[p++] & 0xFF;
                switch (type) {
                    case 0x00: {           // Number
                        long bits = 0;
                        for (int i = 0; i < 8; i++) bits = (bits << 8) | (b[p++] & 0xFF);
                        return Double.longBitsToDouble(bits);
                    }
                    case 0x01: return b[p++] != 0;   // Boolean
                    case 0x02: return str(u16());     // String
                    case 0x03: return obj();          // Object
                    // The ECMA count is skipped, so the end marker alone decides where the array
                    // stops.
                    case 0x08: p += 4; return obj();  // ECMA array
                    case 0x0A: {                       // Strict array
                        int n = (int) u32();
                        List<Object> l = new ArrayList<>();
                        for (int i = 0; i < n; i++) l.add(read());
                        return l;
                    }
                    case 0x05: case 0x06: return null; // Null / Undefined
                    // A date is an 8-byte double plus a 2-byte time zone, skipped as 10 bytes.
                    case 0x0B: p += 10; return null;   // Date
                    case 0x0C: return str((int) u32());// Long string
                    default: throw new IllegalStateException("AMF " + type);
                }
            }
            private Map<String, Object> obj() {
                Map<String, Object> m = new LinkedHashMap<>();
                // Stops at the end marker or when fewer than three bytes remain, so a truncated
                // body yields the properties read so far.
                while (p + 2 < b.length) {
                    int n = u16();
                    if (n == 0 && (b[p] & 0xFF) == 0x09) { p++; break; }
                    String k = str(n);
                    m.put(k, read());
                }
                return m;
            }
            private int u16() { int v = ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF); p += 2; return v; }
            private long u32() { long v = be32(b, p); p += 4; return v; }
            private String str(int n) { String s = new String(b, p, n, StandardCharsets.UTF_8); p += n; return s; }
        }

    }

    /** H.264-strömmar kommer som Annex B med startkoder ({@code 00 00 01});
     *  RTMP vill ha AVCC med längdprefix. Parametermängderna går i sekvenshuvudet
     *  i stället för i bilderna. */
    static final class Nal {
        /**
         * Each kept unit gets a 4-byte big-endian length, matching the 0xFF length-size byte in
         * sendVideoConfig. Example: 00 00 00 01 67 .. 00 00 01 65 AA BB yields only 00 00 00 03 65
         * AA BB.
         */
        static byte[] toAvcc(byte[] b, int offset, int length) {
            ByteArrayOutputStream o = new ByteArrayOutputStream(length + 16);
            int end = offset + length;
            int[] units = split(b, offset, end);
            for (int i = 0; i < units.length; i += 2) {
                int s = units[i], e = units[i + 1];
                if (e <= s) continue;
                // The low five bits of the first NAL byte are the unit type.
                int type = b[s] & 0x1F;
                if (type == 7 || type == 8 || type == 9) continue; // SPS/PPS/AUD
                int n = e - s;
                o.write(n >> 24); o.write(n >> 16); o.write(n >> 8); o.write(n);
                o.write(b, s, n);
            }
            return o.toByteArray();
        }

        /** Returnerar första NAL-enheten av given typ, eller null. */
        static byte[] find(byte[] b, int type) {
            // Returns a copy of the unit without its start code, so the result can be stored past
            // the caller's buffer.
            int[] units = split(b, 0, b.length);
            for (int i = 0; i < units.length; i += 2) {
                if (units[i + 1] > units[i] && (b[units[i]] & 0x1F) == type)
                    return Arrays.copyOfRange(b, units[i], units[i + 1]);
            }
            return null;
        }

        /** Delar en Annex B-ström i {@code [start, slut)}-par. Både fyra- och treställiga
         *  startkoder förekommer i praktiken. */
        static int[] split(byte[] b, int offset, int end) {
            // Returns a flat array of start,end pairs. Example: 00 00 00 01 AA 00 00 01 BB gives
            // [4, 5, 8, 9]. Bytes before the first start code are dropped, and one zero before a
            // start code is trimmed as part of a 4-byte code.
            List<Integer> marks = new ArrayList<>();
            int i = offset, start = -1;
            while (i + 2 < end) {
                if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                    if (start >= 0) {
                        int e = i;
                        if (e > start && b[e - 1] == 0) e--;
                        marks.add(start); marks.add(e);
                    }
                    i += 3;
                    start = i;
                } else i++;
            }
            // The last unit always runs to end, since no start code follows it.
            if (start < 0) {
                // Inga startkoder: hela intervallet är en enhet.
                marks.add(offset); marks.add(end);
            } else {
                marks.add(start); marks.add(end);
            }
            int[] r = new int[marks.size()];
            for (int k = 0; k < r.length; k++) r[k] = marks.get(k);
            return r;
        }
    }

    // =========================================================================
    //  RTMP-grundtyper
    // =========================================================================

    private static final class Msg {
        /**
         * Immutable outgoing message: cs is the chunk stream, stream the message stream id and ts
         * the timestamp in milliseconds.
         */
        final int cs, type, stream;
        final long ts;
        final byte[] body;
        Msg(int cs, int type, int stream, long ts, byte[] body) {
            this.cs = cs; this.type = type; this.stream = stream; this.ts = ts; this.body = body;
        }
    }

    /**
     * Fields persist between messages because fmt 1 to 3 headers inherit length, type, stream,
     * timestamp and delta from the previous header on the same chunk stream.
     */
    private static final class InChunk {
        int type, length, stream, got;
        long ts, delta;
        boolean ext;
        byte[] body;
    }
}
