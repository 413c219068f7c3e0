package se.jalnelia.bolltest;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

/** YOLOX nano person detector on ONNX Runtime, single-threaded. */
final class PersonDetector implements AutoCloseable {

    private final OrtEnvironment env;
    private final OrtSession session;
    /**
     * This buffer is reused by every detect call, so concurrent calls on one instance would
     * overwrite each other's input.
     */
    private final float[] input = new float[3 * PersonDecode.SIZE * PersonDecode.SIZE];

    /** Minimum score for a detection. */
    static final float THRESHOLD = 0.3f;
    /** Overlap above which the weaker of two boxes is suppressed. */
    static final float NMS_IOU = 0.5f;
    /** Most detections returned per frame. */
    static final int MAX = 60;

    PersonDetector(byte[] model) throws OrtException {
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions o = new OrtSession.SessionOptions();
        o.setIntraOpNumThreads(1);
        o.setInterOpNumThreads(1);
        session = env.createSession(model, o);
    }

    /** The model's asset file name. */
    static final String ASSET = "yolox_nano.onnx";
    /** The model's input name. */
    static final String INPUT = "images";

    /** {@code width*height} ints of packed ARGB in, the detections out (see {@link PersonDecode#decode}). */
    List<float[]> detect(int[] argb, int width, int height) throws OrtException {
        PersonDecode.input(argb, width, height, input);
        // The shape must match PersonDecode.input's planar layout. Decoding runs inside the try,
        // while the result is still open.
        try (OnnxTensor t = OnnxTensor.createTensor(env, FloatBuffer.wrap(input),
                new long[]{1, 3, PersonDecode.SIZE, PersonDecode.SIZE});
             OrtSession.Result r = session.run(Collections.singletonMap(INPUT, t))) {
            // The first output is read as [batch][row][value], and only batch 0 is used.
            float[][][] out = (float[][][]) r.get(0).getValue();
            return PersonDecode.decode(out[0], THRESHOLD, NMS_IOU, MAX);
        }
    }

    @Override public void close() {
        // Only the session is closed here; the environment is left open.
        try { session.close(); } catch (OrtException ignored) {}
    }
}
