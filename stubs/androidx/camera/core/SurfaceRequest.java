/* CameraX stand-in (stubs/): only the members this project calls. */
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class SurfaceRequest {
    private final Size resolution;
    private Surface surface;
    private Executor executor;
    private Consumer<Result> done;

    SurfaceRequest(Size resolution) { this.resolution = resolution; }

    public Size getResolution() { return resolution; }

    public void provideSurface(Surface s, Executor executor, Consumer<Result> done) {
        this.surface = s;
        this.executor = executor;
        this.done = done;
    }

    /**
     * Always true here, and nothing else is done; CameraX gives false once a surface was provided.
     */
    public boolean willNotProvideSurface() { return true; }

    /** The camera lets go of the surface (unbind). */
    void release() {
        if (surface == null || done == null) return;
        Result r = new Result(surface);
        Consumer<Result> d = done;
        surface = null;
        executor.execute(() -> d.accept(r));
    }

    public static final class Result {
        private final Surface surface;
        Result(Surface s) { surface = s; }
        public Surface getSurface() { return surface; }
    }
}
