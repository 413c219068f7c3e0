/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    CameraSelector() {}
}
