/*
 * Draws the player's video texture as one full-viewport quad through a shader program loaded from
 * two asset files. The program receives the texture transform, border sizes and background colour
 * as uniforms. initialize must run on the GL thread before draw, which throws if no program was
 * created. Most GL and uniform errors are logged and drawing continues.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.opengl.GLES20;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.GlProgram;
import com.google.android.exoplayer2.util.GlUtil;

final class TVGLVideoProcessor implements TVGLVideoProcessingSurfaceView.VideoProcessor {
  private static final String TAG = "TVGLVideoProcessor";
  private final Context context;
  /**
   * Stays null if program creation fails, so draw's checkNotNull then throws.
   */
  @Nullable private GlProgram program = null;
  /**
   * One texture name, generated in initialize and deleted in release. draw binds it, but the
   * shader samples the texture id passed to draw.
   */
  private final int[] textures;
  private final float[] bgColor = new float[] {0, 0, 0, 0};
  /**
   * Passed unchanged to the shader as the borderX and borderY uniforms on every draw.
   */
  private float borderX = 0, borderY = 0;

  public TVGLVideoProcessor(Context context) {
    TVLog.i(TAG, "Constructor");
    this.context = context.getApplicationContext();
    textures = new int[1];
  }

  @Override
  public void initialize() {
    try {
      program =
              new GlProgram(
                      context, "video_processor_vertex.glsl", /* fragmentShaderFilePath= */"video_processor_default_fragment.glsl");
      // Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left,
      // top-right, each with w = 1.
      program.setBufferAttribute(
              "a_position",
              new float[] {
                      -1.0f, -1.0f, 0.0f, 1.0f,
                      1.0f, -1.0f, 0.0f, 1.0f,
                      -1.0f, 1.0f, 0.0f, 1.0f,
                      1.0f, 1.0f, 0.0f, 1.0f,
              },
              /* size= */ 4);
      // Texture corners in the same vertex order, so each 0..1 coordinate lands on the matching
      // screen corner.
      program.setBufferAttribute(
              "a_texcoord",
              new float[] {
                      0.0f, 0.0f, 0.0f, 1.0f,
                      1.0f, 0.0f, 0.0f, 1.0f,
                      0.0f, 1.0f, 0.0f, 1.0f,
                      1.0f, 1.0f, 0.0f, 1.0f,
              },
              /* size= */ 4);
    } catch (Exception e) {
      TVLog.w(TAG, "Error creating program: " + e.toString());
    }
    // Runs even when program creation failed, so release always has a texture name to delete.
    GLES20.glGenTextures(1, textures, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
    GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
    GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
  }

  /**
   * Nothing to do here; the renderer already sets the GL viewport to the new size.
   */
  @Override
  public void setSurfaceSize(int width, int height) {
  }

  @Override
  public void setBackgroundColor(float[] bgColor) {
    // Copied by value, so later changes to the caller's array reach the shader only through
    // another call.
    this.bgColor[0] = bgColor[0];
    this.bgColor[1] = bgColor[1];
    this.bgColor[2] = bgColor[2];
    this.bgColor[3] = bgColor[3];
  }

  public void setBorders(float borderX, float borderY) {
    this.borderX = borderX; this.borderY = borderY;
  }

  @Override
  public void draw(int framebufferTexture, long frameTimestampUs, float[] transformMatrix) {
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
    try {
      GlUtil.checkGlError();
    } catch (Exception e) {
      TVLog.w(TAG, "GL error before draw: " + e.toString());
    }
    GlProgram program = Assertions.checkNotNull(this.program);
    try {
      program.setSamplerTexIdUniform("tex_sampler_0", framebufferTexture, /* texUnitIndex= */ 0);
      program.setFloatsUniform("tex_transform", transformMatrix);
      program.setFloatUniform("mode", 1.0f);
      program.setFloatUniform("borderX", borderX);
      program.setFloatUniform("borderY", borderY);
      // Index 0 holds alpha, as unpacked by the view, so the components go out as bg_a, bg_r,
      // bg_g, bg_b in ARGB order.
      program.setFloatUniform("bg_a", bgColor[0]);
      program.setFloatUniform("bg_r", bgColor[1]);
      program.setFloatUniform("bg_g", bgColor[2]);
      program.setFloatUniform("bg_b", bgColor[3]);
    } catch (Exception e) {
      TVLog.w(TAG, "Error setting uniforms: " + e.toString());
    }
    try {
      program.bindAttributesAndUniforms();
    } catch (Exception e) {
      TVLog.w(TAG, "Error binding attributes and uniforms: " + e.toString());
    }

    // Only the colour buffer is cleared, because the config has no depth buffer.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    // The four-vertex triangle strip forms a quad.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    try {
      GlUtil.checkGlError();
    } catch (Exception e) {
      TVLog.w(TAG, "GL error after draw: " + e.toString());
    }
  }

  @Override
  public void release() {
    // Exceptions from deleting the program are dropped, so the texture is still deleted
    // afterwards.
    if (program != null) {
      try {
        program.delete();
      } catch (Exception e) {
      }
    }
    GLES20.glDeleteTextures(1, textures, 0);
  }
}
