/*
 * Collects the OpenGL ES renderer, vendor and extension strings by briefly adding a GLSurfaceView
 * to a parent layout. When its GL surface is created, the renderer passes these strings to the
 * callback together with a GL ES version read from the package manager's features. It then asks
 * the UI thread to remove the view. Construction starts the whole sequence, and the callback runs
 * on the GL render thread.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TVGLInfo {
    private static final String TAG = "TVGLInfo";

    public interface GLInfoCallback {
        void glInfoReady(String renderer, String vendor, String version, String extensions);
    }

    private TVSlideActivity activity = null;
    private FrameLayout layout = null;
    private GLSurfaceView mGLView = null;
    GLInfoCallback callback = null;

    /**
     * Returns "1" when no feature list is available, when the GL ES feature is missing, or when
     * its version is undefined.
     */
    private static String getVersionFromPackageManager(Context context) {
        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo featureInfo : featureInfos) {
                // Null feature name means this feature is the open gl es version feature.
                if (featureInfo.name == null) {
                    if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) return getVersion(featureInfo.reqGlEsVersion);
                    else return "1";
                }
            }
        }
        return "1";
    }

    /**
     * The upper 16 bits hold the major version and the lower 16 the minor; for example 0x00030002
     * gives major 3, minor 2 and "3.2".
     */
    private static String getVersion(int glEsVersion) {
        int major = (glEsVersion & 0xffff0000) >> 16;
        int minor = (glEsVersion & 0xffff);
        return String.valueOf(major) + "." + String.valueOf(minor);
    }

    public TVGLInfo(TVSlideActivity mainActivity, FrameLayout parentLayout, GLInfoCallback callback) {
        this.activity = mainActivity;
        this.layout = parentLayout;
        this.callback = callback;
        this.mGLView = new GLSurfaceView(this.activity);
        this.mGLView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Views must be changed on the UI thread, so the removal is posted there rather
                // than done on this GL thread.
                callback.glInfoReady(gl.glGetString(GL10.GL_RENDERER), gl.glGetString(GL10.GL_VENDOR), getVersionFromPackageManager(mainActivity), gl.glGetString(GL10.GL_EXTENSIONS));
                activity.runOnUiThread(new Runnable() { public void run() { layout.removeView(mGLView); } });
            }

            public void onDrawFrame(GL10 gl) { }
            public void onSurfaceChanged(GL10 gl, int width, int height) { }
        });
        layout.addView(mGLView);
    }
}
