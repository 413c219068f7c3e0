/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);
}
