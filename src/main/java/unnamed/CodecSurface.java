/*
 * Wraps one EGL display, context and window surface bound to a Surface, such as an encoder's input
 * surface. The constructor does all setup; `makeCurrent` must be called on the drawing thread
 * before GL calls. `swap` then stamps and delivers each drawn picture. `release` tears everything
 * down, including the target Surface, which this object therefore owns.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An OpenGL ES 2 context that draws into an encoder's input surface; each swap hands the encoder
 * one picture stamped with its presentation time.
 */
public class CodecSurface {

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private final Surface target;

    public CodecSurface(Surface target) {
        this(target, EGL14.EGL_NO_CONTEXT);
    }

    /**
     * A context that shares textures with the given one.
     */
    public CodecSurface(Surface target, EGLContext share) {
        this.target = target;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version are written into the two slots of `version`, which is
        // otherwise unused.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        context = EGL14.eglCreateContext(display, configs[0], share,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], target, new int[] {EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    /**
     * Sends the drawn picture to the encoder at the time (µs).
     */
    public void swap(long presentationTimeUs) {
        // The EGL extension takes nanoseconds, so microseconds are multiplied by 1000; for
        // example, 33333 µs becomes 33333000 ns.
        EGLExt.eglPresentationTimeANDROID(display, surface, presentationTimeUs * 1000);
        EGL14.eglSwapBuffers(display, surface);
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it, so the surface and
            // context can actually be freed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        if (target != null) {
            // The target Surface passed to the constructor is released here as well, so callers
            // must not use it afterwards.
            target.release();
        }
    }
}
