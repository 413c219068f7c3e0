/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CaptureRequestOptions {
    final Map<CaptureRequest.Key<?>, Object> options;

    private CaptureRequestOptions(Map<CaptureRequest.Key<?>, Object> options) { this.options = options; }

    public static final class Builder {
        private final Map<CaptureRequest.Key<?>, Object> options = new LinkedHashMap<>();

        public <V> Builder setCaptureRequestOption(CaptureRequest.Key<V> key, V value) {
            options.put(key, value);
            return this;
        }

        /**
         * Built options share this map, so later sets change them; CameraX copies.
         */
        public CaptureRequestOptions build() { return new CaptureRequestOptions(options); }
    }
}
