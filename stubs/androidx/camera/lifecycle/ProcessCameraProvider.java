/* CameraX stand-in (stubs/): only the members this project calls; one replaying back camera. */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Done;
import androidx.camera.core.ReplayCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new Done<>(INSTANCE);
    }

    public List<CameraInfo> getAvailableCameraInfos() {
        return Collections.singletonList(ReplayCamera.BACK);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Owner and selector are ignored; use cases stay bound until unbindAll, whatever the
        // lifecycle does.
        ReplayCamera.BACK.bind(useCases);
        return ReplayCamera.BACK;
    }

    public void unbindAll() {
        ReplayCamera.BACK.unbindAll();
    }
}
