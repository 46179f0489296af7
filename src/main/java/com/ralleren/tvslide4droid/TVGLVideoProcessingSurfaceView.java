/*
 * Shows decoded ExoPlayer video on a GLSurfaceView by letting a VideoProcessor draw it on the GL
 * thread. The renderer creates an external texture wrapped in a SurfaceTexture on the GL thread.
 * It posts to the main handler, which wraps that in a Surface and hands it to the player. Each
 * frame-available callback sets a flag and requests a render. Since the render mode is when-dirty,
 * drawing happens on new frames or explicit requests. The renderer also queues frame presentation
 * times keyed by release time, so each drawn frame gets its media timestamp. With
 * requireSecureContext, the EGL context and window surface carry the protected-content attribute.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Surface;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.GlUtil;
import com.google.android.exoplayer2.util.TimedValueQueue;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView that passes decoded video frames to a VideoProcessor
 * for drawing.
 **/
public class TVGLVideoProcessingSurfaceView extends GLSurfaceView {
  public interface VideoProcessor {
    void initialize();

    void setBackgroundColor(float[] bgColor);

    void draw(int textId, long frameTimestampUs, float[] transformMatrix);

    void setSurfaceSize(int width, int height);

    void release();
  }

  private static final String TAG = "TVGLVideoProcessingSurfaceView";
  private static final float MAX_COLOR_COMP = 255f;
  /**
   * EGL attribute key; paired with EGL_TRUE it asks for a protected-content context or window
   * surface.
   */
  private static final int EGL_PROTECTED_CONTENT_EXT = 0x32C0;

  public final VideoRenderer renderer;
  private final Handler mainHandler;
  /**
   * Holds alpha, red, green, blue in that order, each scaled to 0..1, as unpacked by
   * setBackgroundColor.
   */
  private final float[] bgColor = new float[] {0, 0, 0, 0};

  @Nullable private SurfaceTexture surfaceTexture;
  @Nullable private Surface surface;
  @Nullable private ExoPlayer player;
  /**
   * When non-null, onDrawFrame copies its first 16 floats in place of the SurfaceTexture
   * transform, so it must hold at least 16 values.
   */
  float[] viewMatrix = null;

  public TVGLVideoProcessingSurfaceView(Context context, boolean requireSecureContext, VideoProcessor videoProcessor) {
    super(context);
    TVLog.i(TAG, requireSecureContext?"DRM CONTENT":"NORMAL CONTENT");

    setLayoutParams(
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    renderer = new VideoRenderer(videoProcessor);
    // The no-argument Handler binds to the constructing thread's looper, so every Surface swap and
    // release posted below runs on that one thread in posting order.
    mainHandler = new Handler();
    setEGLContextClientVersion(2);
    // RGBA 8-8-8-8 with no depth or stencil buffer; a single flat quad needs neither.
    setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    setZOrderMediaOverlay(true);

    setEGLContextFactory(new EGLContextFactory() {
      @Override
      public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        // EGL attribute lists are key/value pairs ended by EGL_NONE; the secure list adds the
        // protected-content flag after the GLES 2 version.
        int[] attributes =
            requireSecureContext
                ? new int[] {
                  EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL_PROTECTED_CONTENT_EXT, EGL14.EGL_TRUE, EGL14.EGL_NONE
                }
                : new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attributes);
      }

      @Override
      public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
      }
    });

    setEGLWindowSurfaceFactory(new EGLWindowSurfaceFactory() {
      @Override
      public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
          EGLConfig config, Object nativeWindow) {
        // The window surface needs the same protected flag as the context for secure content to be
        // drawable.
        int[] window_attributes = requireSecureContext
            ? new int[] { EGL_PROTECTED_CONTENT_EXT, EGL14.EGL_TRUE, EGL14.EGL_NONE }
            : new int[] { EGL14.EGL_NONE };
        return egl.eglCreateWindowSurface(display, config, nativeWindow, window_attributes);
      }
      public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
          egl.eglDestroySurface(display, surface);
      }
    });

    setRenderer(renderer);
    // Frames are drawn only on requestRender, which the SurfaceTexture listener calls when the
    // player delivers a frame.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
  }

  @Override
  public void setBackgroundColor(int argb) {
    // The long masks make the int widen to long before masking, so a negative alpha still unpacks
    // correctly: 0x80FF0000 gives 128/255 ≈ 0.50 alpha, 1.0 red, 0 green, 0 blue.
    bgColor[0] = (float) ((argb & 0xff000000L) >> 24) / MAX_COLOR_COMP;
    bgColor[1] = (float) ((argb & 0x00ff0000L) >> 16) / MAX_COLOR_COMP;
    bgColor[2] = (float) ((argb & 0x0000ff00L) >> 8) / MAX_COLOR_COMP;
    bgColor[3] = (float) ((argb & 0x000000ffL)) / MAX_COLOR_COMP;
    renderer.videoProcessor.setBackgroundColor(bgColor);
    TVLog.i(TAG, "bgColor: " + String.format(Locale.ENGLISH, "%08x %.02f %.02f %.02f %.02f", argb, bgColor[0], bgColor[1], bgColor[2], bgColor[3]));
  }

  public void setTransform(Matrix matrix) {
    // Not implemented.
  }

  /**
   * Moves the frame metadata listener and the video surface from the old player to the new one;
   * passing the current player does nothing. If the GL surface has not been created yet, surface
   * is null here, and onSurfaceTextureAvailable gives the player the Surface later.
   */
  public void setPlayer(@Nullable ExoPlayer newPlayer) {
    if (player == newPlayer) {
      return;
    }
    if (player != null) {
      if (surface != null) {
        player.clearVideoSurface(surface);
      }
      player.clearVideoFrameMetadataListener(renderer);
    }
    player = newPlayer;
    if (player != null) {
      player.setVideoFrameMetadataListener(renderer);
      player.setVideoSurface(surface);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    TVLog.i(TAG, "onAttachedToWindow");
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    TVLog.i(TAG, "onDetachedFromWindow");
    super.onDetachedFromWindow();
    // Posted so it is ordered with the Surface swaps in onSurfaceTextureAvailable. The player is
    // detached from the Surface before both objects are released.
    mainHandler.post(
            () -> {
              if (surface != null) {
                if (player != null) {
                  player.setVideoSurface(null);
                }
                releaseSurface(surfaceTexture, surface);
                surfaceTexture = null;
                surface = null;
              }
            });
  }

  /**
   * Runs GL callbacks on the GL thread and frame metadata callbacks from the player. The two meet
   * only through frameAvailable and sampleTimestampQueue.
   */
  public final class VideoRenderer implements GLSurfaceView.Renderer, VideoFrameMetadataListener {
    private static final String TAG = "TVGLVideoProcessingSurfaceView.VideoRenderer";
    private final VideoProcessor videoProcessor;
    private boolean initialized;
    @Nullable private SurfaceTexture surfaceTexture;
    private int texture;
    /**
     * Set by the SurfaceTexture callback and consumed by the GL thread, so a frame signalled
     * during a draw stays pending for the next one.
     */
    private final AtomicBoolean frameAvailable;
    /**
     * Maps each frame's release time in nanoseconds to its presentation time in microseconds.
     */
    private final TimedValueQueue<Long> sampleTimestampQueue;
    /**
     * A pending surface size; Format.NO_VALUE in both means nothing is waiting to be sent to the
     * processor.
     */
    private int width;
    private int height;

    // Accessed only from the GL thread.
    private long frameTimestampUs;
    /**
     * A 16-float 4x4 matrix reused across draws, so redraws without a new frame keep the last
     * transform.
     */
    private final float[] transformMatrix;

    public VideoRenderer(VideoProcessor videoProcessor) {
      TVLog.i(TAG, "Constructor");
      this.videoProcessor = videoProcessor;
      frameAvailable = new AtomicBoolean();
      sampleTimestampQueue = new TimedValueQueue<>();
      width = Format.NO_VALUE;
      height = Format.NO_VALUE;
      frameTimestampUs = C.TIME_UNSET;
      transformMatrix = new float[16];
    }

    public VideoProcessor getVideoProcessor() {
      return videoProcessor;
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
      TVLog.i(TAG, "onSurfaceCreated " + gl + "," + config);
      try {
        texture = GlUtil.createExternalTexture();
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(
                surfaceTexture -> {
                  frameAvailable.set(true);
                  TVGLVideoProcessingSurfaceView.this.requestRender();
                });
        onSurfaceTextureAvailable(surfaceTexture);
      } catch (Exception e) {
        TVLog.e(TAG, "Failed to create the video SurfaceTexture: " + e.toString());
      }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
      TVLog.i(TAG, "onSurfaceChanged " + gl + ", " + width + ", " + height);
      // The size is kept so the next onDrawFrame can pass it to the processor on the GL thread.
      GLES20.glViewport(0, 0, width, height);
      this.width = width;
      this.height = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
      if (videoProcessor == null) return;
      // Initialization waits for the first draw, where the GL context is current, and happens once
      // per renderer.
      if (!initialized) {
        videoProcessor.initialize();
        initialized = true;
      }
      // Sends a new size once, then clears it so later frames skip the call.
      if (width != Format.NO_VALUE && height != Format.NO_VALUE) {
        videoProcessor.setSurfaceSize(width, height);
        width = Format.NO_VALUE;
        height = Format.NO_VALUE;
      }
      // Consumes the flag atomically. Without a new frame the old texture content is redrawn with
      // the previous timestamp and matrix.
      if (frameAvailable.compareAndSet(true, false)) {
        SurfaceTexture surfaceTexture = Assertions.checkNotNull(this.surfaceTexture);
        surfaceTexture.updateTexImage();
        long timestampNs = surfaceTexture.getTimestamp();
        // The key is the SurfaceTexture timestamp of the latched frame. A null result keeps the
        // previous frameTimestampUs.
        @Nullable Long sampleTimestampUs = sampleTimestampQueue.poll(timestampNs);
        if (sampleTimestampUs != null) {
          frameTimestampUs = sampleTimestampUs;
        }
        if (viewMatrix != null) {
          System.arraycopy(viewMatrix, 0, transformMatrix, 0, 16);
        } else {
          surfaceTexture.getTransformMatrix(transformMatrix);
        }
      }

      videoProcessor.draw(texture, frameTimestampUs, transformMatrix);
    }

    @Override
    public void onVideoFrameAboutToBeRendered(
        long presentationTimeUs,
        long releaseTimeNs,
        Format format,
        @Nullable MediaFormat mediaFormat) {
      // Called before each frame is rendered; draining happens in onDrawFrame.
      sampleTimestampQueue.add(releaseTimeNs, presentationTimeUs);
    }
  }

  /**
   * Called on the GL thread; the swap is posted so the Surface fields and the player are only
   * touched on the main handler's thread. The new Surface is installed before the old pair is
   * released.
   */
  private void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
    TVLog.i(TAG, "onSurfaceTextureAvailable " + surfaceTexture);
    mainHandler.post(
            () -> {
              @Nullable SurfaceTexture oldSurfaceTexture = this.surfaceTexture;
              @Nullable Surface oldSurface = surface;
              this.surfaceTexture = surfaceTexture;
              this.surface = new Surface(surfaceTexture);
              releaseSurface(oldSurfaceTexture, oldSurface);
              if (player != null) {
                player.setVideoSurface(surface);
              }
            });
  }

  /**
   * Either argument may be null. The SurfaceTexture is released before the Surface.
   */
  private static void releaseSurface(
          @Nullable SurfaceTexture oldSurfaceTexture, @Nullable Surface oldSurface) {
    TVLog.i(TAG, "releaseSurface " + oldSurfaceTexture + ", " + oldSurface);
    if (oldSurfaceTexture != null) {
      oldSurfaceTexture.release();
    }
    if (oldSurface != null) {
      oldSurface.release();
    }
  }
}
