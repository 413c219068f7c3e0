/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    int getLensFacing();
    int getSensorRotationDegrees(int relativeRotation);
    CameraSelector getCameraSelector();
    LiveData<ZoomState> getZoomState();
}
