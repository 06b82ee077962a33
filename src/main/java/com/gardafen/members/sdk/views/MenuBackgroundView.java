/*
 * Shows a blurred, fading copy of content that other code draws into a Canvas, using its own
 * OpenGL ES 2.0 render thread. A caller takes a Canvas from lockRenderCanvas, draws into it and
 * posts it with unlockCanvas, which sets frameAvailable and interrupts the thread. Each frame the
 * thread copies the posted content into a texture, shrinks it by blurRadius, runs the vertical and
 * horizontal BlurPrograms passes, and draws the result onto the TextureView mixed toward white by
 * alpha. setTranslationX sets blurRadius and alpha from the horizontal offset. The UI thread and
 * the render thread share the stopped, sizeChanged and frameAvailable flags, and an interrupt is
 * what wakes the thread to act on them.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ui.BlurPrograms;
import app.util.DebugLog;
import app.ui.ImageUtils2;
import com.gardafen.members.sdk.utils.RenderSurfaceCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * A TextureView with a background thread that renders a blurred version
 * of whatever is drawn to the canvas returned by {@link #lockRenderCanvas()}.
 */
public final class MenuBackgroundView
  extends TextureView
  implements TextureView.SurfaceTextureListener, RenderSurfaceCallback
{
  /**
   * Canvas handed out by lockRenderCanvas; unlockCanvas posts it only while this is non-null, then
   * clears it.
   */
  private Canvas canvas;
  private RenderThread renderer;
  /**
   * Read by the render thread on every frame until onReady has been delivered once, so setting it
   * after rendering has started still gets the callback.
   */
  public RenderSurfaceCallback.ReadyListener readyListener;
  /**
   * Divisor for the downscaled size in renderFrame. A larger value gives a smaller intermediate
   * image and a stronger blur. It is 4 until the first setTranslationX call.
   */
  private float blurRadius;
  private Interpolator interpolator;
  /**
   * Strength of the final image in the composite shader: 1 shows the blurred image unchanged, 0
   * shows plain white.
   */
  float alpha;

  public MenuBackgroundView(Context ctx, AttributeSet attrs)
  {
    super(ctx, attrs);
    this.blurRadius = 4.0f;
    this.interpolator = new DecelerateInterpolator(1.15f);
    this.alpha = 1.0f;
    // Rendering cannot start until the TextureView reports its SurfaceTexture through
    // onSurfaceTextureAvailable.
    this.setSurfaceTextureListener(this);
  }

  /**
   * Called once the window surface exists. The size has to be set before start(), because run()
   * sizes the textures from viewWidth and viewHeight.
   */
  private void startRenderer(SurfaceTexture surface, int width, int height)
  {
    this.renderer = new RenderThread(this, surface);

    if (null != this.renderer) {
      this.renderer.viewWidth = width;
      this.renderer.viewHeight = height;
    }

    this.renderer.start();
  }

  @Override
  public Canvas lockRenderCanvas()
  {
    // Returns null in three cases: no renderer yet, the render thread has not yet created its
    // input Surface, or a resize is pending. Callers must skip drawing on null.
    this.canvas = null;

    if (null != this.renderer && null != this.renderer.surface) {
      if (this.renderer.sizeChanged) {
        return this.canvas;
      } else {
        try {
          // Locks the Surface that feeds the render thread's SurfaceTexture, not the TextureView's
          // own window. A failure hides the view through hideOnError.
          this.canvas = this.renderer.surface.lockCanvas(null);
        } catch (Exception e) {
          DebugLog.logError(this, "error while rendering view to gl: " + e);
          this.renderer.hideOnError();
        }
        return this.canvas;
      }
    } else {
      return this.canvas;
    }
  }

  @Override
  public void unlockCanvas(int width, int height)
  {
    // Skips the post while a resize is pending, because the Surface behind this canvas is about to
    // be released and recreated.
    if (null != this.renderer && null != this.canvas && !this.renderer.sizeChanged) {
      this.renderer.surface.unlockCanvasAndPost(this.canvas);
      // frameAvailable has to be set before interrupt(), so that the woken thread latches the new
      // image through updateTexImage.
      this.renderer.frameAvailable = true;
      this.renderer.interrupt();
    }

    this.canvas = null;
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
  {
    if (null != this.renderer) {
      // Ends the render loop. The thread then releases EGL and the TextureView's SurfaceTexture
      // itself.
      this.renderer.stopped = true;
      this.renderer.interrupt();
    }

    // Returning false tells TextureView not to release the SurfaceTexture. releaseEgl releases it
    // after tearing down the EGL surface that uses it.
    return false;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
  {
    if (null != this.renderer) {
      // The actual rebuild happens on the render thread at the start of its next renderFrame.
      // Until it finishes, lockRenderCanvas returns null.
      this.renderer.sizeChanged = true;
      this.renderer.viewWidth = width;
      this.renderer.viewHeight = height;
      this.renderer.interrupt();
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
  {
    this.startRenderer(surface, width, height);
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface)
  {
  }

  @Override
  public void setOnTextureViewReadyListener(ReadyListener view)
  {
    this.readyListener = view;
  }

  @Override
  public void setTranslationX(float translationX)
  {
    super.setTranslationX(translationX);
    // Maps the offset to 0..1 of the view width, then eases it. Example with density 3: at offset
    // 0, interpolated is 0, so alpha is 0.05 and blurRadius is 31. At a full width offset,
    // interpolated is 1, so alpha is 1.0 and blurRadius is 1, which means no downscaling.
    float percent = Math.abs(translationX / (float) this.getWidth());
    float interpolated = this.interpolator.getInterpolation(percent);
    this.alpha = 0.95f * interpolated + 0.05f;
    float scaledDensity = this.getResources().getDisplayMetrics().density * 10.0f;
    this.blurRadius = scaledDensity - interpolated * scaledDensity + 1.0f;
    // Wakes the thread so that it redraws with the new radius and alpha even when no new canvas
    // frame has been posted.
    if (null != this.renderer && !this.renderer.stopped) {
      this.renderer.interrupt();
    }

  }

  @Override
  public boolean isRendererStopped()
  {
    // Reports false when no renderer has been started yet.
    return null != this.renderer && this.renderer.stopped;
  }

  @Override
  public float getScaleDown()
  {
    return 1;
  }

  /**
   * Owns the EGL context and all GL objects. Every GL call happens on this thread, inside run()
   * and the methods it calls.
   */
  private static class RenderThread
    extends Thread
  {
    /**
     * Two triangles covering clip space, drawn with GL_TRIANGLES as 6 vertices of 2 floats each.
     */
    float[] quadVertices;
    float[] quadTexCoords;
    /**
     * Same quad as quadTexCoords with V reversed, so the copy in drawSourceFrame is turned upside
     * down vertically.
     */
    float[] flippedTexCoords;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final FloatBuffer flippedTexCoordBuffer;
    /**
     * Holds the sub-rectangle of texture coordinates for the current pass. It is rewritten twice
     * per frame.
     */
    FloatBuffer dynamicTexCoordBuffer;
    private MenuBackgroundView view;
    private EGL10 egl;
    private GL gl;
    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    /**
     * The TextureView's SurfaceTexture, used as the EGL window that the final image is swapped to.
     */
    private SurfaceTexture inputTexture;
    /**
     * Consumer side of the Surface that lockRenderCanvas draws into; it is bound to the external
     * texture oesTexture.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int oesTexture;
    /**
     * Size of textureExternal as returned by ImageUtils2.getTextureSizeFor. The source frame sits
     * centred inside it.
     */
    int textureWidth;
    int textureHeight;
    /**
     * View size rounded up to even numbers. This is the size of both blur textures.
     */
    int frameWidth;
    int frameHeight;
    BlurPrograms blurPrograms;
    int copyProgram;
    private int copyPosition;
    int copyTexCoord;
    int copyImage;
    int sampleProgram;
    int samplePosition;
    int sampleTexCoord;
    int sampleImage;
    int compositeProgram;
    int compositePosition;
    int compositeTexCoord;
    int compositeImage;
    int compositeAlpha;
    private int textureExternal;
    int textureBlurA;
    int textureBlurB;
    private int framebuffer;
    private int vertexShader;
    private int edgeYProgram;
    int edgeYReadPos;
    private int edgeXProgram;
    int edgeXReadPos;
    private int blurVProgram;
    int blurVPosition;
    int blurVTexCoord;
    int blurVImage;
    int blurVReadPos;
    private int blurHProgram;
    int blurHPosition;
    int blurHTexCoord;
    int blurHImage;
    int blurHReadPos;
    private int viewWidth;
    private int viewHeight;
    private boolean frameAvailable;
    private boolean readyNotified;
    /**
     * Selects which entry of the BlurPrograms arrays every blur pass uses.
     */
    int shaderIndex;
    boolean stopped;
    public boolean sizeChanged;

    RenderThread(MenuBackgroundView view, SurfaceTexture surface)
    {
      this.quadVertices = new float[] { -1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F, 1.0F, 1.0F };
      this.quadTexCoords = new float[] { 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F };
      this.flippedTexCoords = new float[] { 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F };
      // Direct buffers in native byte order (4 bytes per float) are what glVertexAttribPointer
      // reads from.
      this.vertexBuffer = ByteBuffer.allocateDirect(4 * this.quadVertices.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
      this.texCoordBuffer = ByteBuffer.allocateDirect(4 * this.quadTexCoords.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
      this.flippedTexCoordBuffer = ByteBuffer.allocateDirect(4 * this.flippedTexCoords.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
      this.dynamicTexCoordBuffer = ByteBuffer.allocateDirect(4 * this.quadTexCoords.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
      this.shaderIndex = 3;
      this.inputTexture = surface;
      this.view = view;
      // Position is reset after each put, so that GL reads from the first vertex.
      this.vertexBuffer.put(this.quadVertices);
      ((Buffer) this.vertexBuffer).position(0);
      this.texCoordBuffer.put(this.quadTexCoords);
      ((Buffer) this.texCoordBuffer).position(0);
      this.flippedTexCoordBuffer.put(this.flippedTexCoords);
      ((Buffer) this.flippedTexCoordBuffer).position(0);
    }

    private void makeCurrent()
    {
      // 12377 is EGL_DRAW. The context is rebound only when another context or draw surface is
      // current. A failed rebind ends the render loop.
      if (!this.eglContext.equals(this.egl.eglGetCurrentContext()) || !this.eglSurface.equals(this.egl.eglGetCurrentSurface(12377))) {
        if (!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
          this.stopped = true;
        }
      }

    }

    private void checkEglError()
    {
      int error = this.egl.eglGetError();
      // 12288 is EGL_SUCCESS. Any other code hides the view and stops the loop after the current
      // frame.
      if (error != 12288) {
        DebugLog.logError(this, "EGL error = 0x" + Integer.toHexString(error));
        this.hideOnError();
        this.stopped = true;
      }

    }

    private EGLConfig chooseEglConfig()
    {
      int[] configsCount = new int[1];
      EGLConfig[] configs = new EGLConfig[1];
      int[] configSpec = this.eglConfigAttributes();
      // Asks for a single matching config. Returns null when the call fails or no config matches,
      // and initEgl treats that as fatal.
      if (!this.egl.eglChooseConfig(this.eglDisplay, configSpec, configs, 1, configsCount)) {
        DebugLog.logError(this, "eglChooseConfig failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
      } else if (configsCount[0] > 0) {
        return configs[0];
      }

      return null;
    }

    private void renderFrame()
    {
      this.makeCurrent();
      // On resize, everything that depends on size is rebuilt: the input Surface, all four
      // textures, and the current BlurPrograms pair, which is built for the view size.
      // readyNotified is reset so that the listener hears about the new surface.
      if (this.sizeChanged) {
        this.releaseSurfaceTexture();
        int[] ints = new int[] { this.oesTexture, this.textureExternal, this.textureBlurA, this.textureBlurB };
        GLES20.glDeleteTextures(4, ints, 0);
        GLES20.glDeleteProgram(this.blurPrograms.verticalProgram[this.shaderIndex]);
        GLES20.glDeleteProgram(this.blurPrograms.horizontalProgram[this.shaderIndex]);
        this.blurPrograms = new BlurPrograms(this.vertexShader, this.viewWidth, this.viewHeight, this.shaderIndex);
        this.createSurfaceTexture();
        this.createTextures();
        this.sizeChanged = false;
        this.readyNotified = false;
      }

      if (!this.readyNotified) {
        RenderSurfaceCallback.ReadyListener listener = this.view.readyListener;
        if (null != listener) {
          listener.onReady();
          this.readyNotified = true;
        }
      }

      if (this.frameAvailable) {
        try {
          synchronized(this) {
            // Latches the newest posted canvas image into oesTexture. Any exception is ignored,
            // and the previous content is then redrawn.
            this.surfaceTexture.updateTexImage();
          }
        } catch (Exception ignored) {
        }

        this.drawSourceFrame();
        this.frameAvailable = false;
      }

      // Downscale the source frame by the current blur radius
      GLES20.glActiveTexture(33985);
      // Unit 1 now holds the copied source. drawSourceFrame has generated its mipmaps, so the
      // trilinear minification filter gives a smooth downscale.
      GLES20.glBindTexture(3553, this.textureExternal);
      GLES20.glUseProgram(this.sampleProgram);
      // Texture coordinates of the frame inside the larger texture. For example, frameWidth 1080
      // and textureWidth 2048 give scaleX0 0.527, so U runs from 0.236 to 0.764.
      float scaleX0 = (float) this.frameWidth / (float) this.textureWidth;
      float scaleY0 = (float) this.frameHeight / (float) this.textureHeight;
      float min0x = (1.0F - scaleX0) / 2.0F;
      float max0x = 1.0F - min0x;
      float min0y = (1.0F - scaleY0) / 2.0F;
      float max0y = 1.0F - min0y;
      // The buffer is cleared before put() so that the 12 floats start at index 0.
      float[] dynamicTexCoords = new float[] { min0x, min0y, max0x, max0y, min0x, max0y, min0x, min0y, max0x, min0y, max0x, max0y };
      ((Buffer) this.dynamicTexCoordBuffer).clear();
      this.dynamicTexCoordBuffer.put(dynamicTexCoords);
      ((Buffer) this.dynamicTexCoordBuffer).position(0);
      GLES20.glVertexAttribPointer(this.sampleTexCoord, 2, 5126, false, 0, this.dynamicTexCoordBuffer);
      GLES20.glEnableVertexAttribArray(this.sampleTexCoord);
      GLES20.glUniform1i(this.sampleImage, 1);
      // Example: frameWidth 1080 and blurRadius 31 give 34.8, which rounds to 35 and is then
      // bumped to the even 36. An even size keeps the margins around it whole pixels.
      int width = Math.round((float) this.frameWidth / this.view.blurRadius);
      int height = Math.round((float) this.frameHeight / this.view.blurRadius);
      if ((width & 1) != 0) {
        ++width;
      }

      if ((height & 1) != 0) {
        ++height;
      }

      // Centres the shrunken image in the frame-sized target. With 1080 and 36, lmsx is 522.
      int lmsx = (this.frameWidth - width) / 2;
      int lmsy = (this.frameHeight - height) / 2;
      GLES20.glViewport(lmsx, lmsy, width, height);
      GLES20.glVertexAttribPointer(this.samplePosition, 2, 5126, false, 0, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(this.samplePosition);
      GLES20.glBindFramebuffer(36160, this.framebuffer);
      // Pass 1 writes the shrunken image into textureBlurA, on a white background outside the
      // centred region.
      GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textureBlurA, 0);
      GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
      GLES20.glClear(16384);
      GLES20.glDrawArrays(4, 0, 6);
      // The half-texel offset moves the row that is read just outside the frame's bottom and top.
      // drawSourceFrame filled those rows with copies of the edge.
      float edge = 1.0F / (float) this.textureHeight / 2.0F;
      float cut = (float) ((this.frameHeight - height) / 2);
      GLES20.glUseProgram(this.blurVProgram);
      GLES20.glUniform1i(this.blurVImage, 1);
      GLES20.glVertexAttribPointer(this.blurVPosition, 2, 5126, false, 0, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(this.blurVPosition);
      GLES20.glVertexAttribPointer(this.blurVTexCoord, 2, 5126, false, 0, this.dynamicTexCoordBuffer);
      GLES20.glEnableVertexAttribArray(this.blurVTexCoord);
      // Clip-space Y maps to the whole band below the region, but the scissor limits writes to the
      // 5 rows that touch it. The second draw does the same above the region. These rows give the
      // vertical pass real neighbours to sample instead of white.
      GLES20.glViewport(lmsx, 0, width, (int) cut);
      GLES20.glUniform1f(this.blurVReadPos, min0y - edge);
      int scrW = 5;
      GLES20.glEnable(3089);
      GLES20.glScissor(lmsx, (int) cut - scrW, width, scrW);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glViewport(lmsx, this.frameHeight - (int) cut, width, (int) cut);
      GLES20.glUniform1f(this.blurVReadPos, max0y + edge);
      GLES20.glScissor(lmsx, this.frameHeight - (int) cut, width, scrW);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glDisable(3089);
      GLES20.glUseProgram(this.blurPrograms.verticalProgram[this.shaderIndex]);
      GLES20.glUniform1i(this.blurPrograms.verticalImageLocations[this.shaderIndex], 2);
      GLES20.glVertexAttribPointer(this.blurPrograms.verticalPositionLocations[this.shaderIndex], 2, 5126, false, 0, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(this.blurPrograms.verticalPositionLocations[this.shaderIndex]);
      // Coordinates of the shrunken region inside the frame-sized textures. For example, 36 of
      // 1080 gives U from 0.483 to 0.517. They are used by the rest of the frame.
      float scaleX = (float) width / (float) this.frameWidth;
      float scaleY = (float) height / (float) this.frameHeight;
      float minx = (1.0F - scaleX) / 2.0F;
      float maxx = 1.0F - minx;
      float miny = (1.0F - scaleY) / 2.0F;
      float maxy = 1.0F - miny;
      dynamicTexCoords = new float[] { minx, miny, maxx, maxy, minx, maxy, minx, miny, maxx, miny, maxx, maxy };
      ((Buffer) this.dynamicTexCoordBuffer).clear();
      this.dynamicTexCoordBuffer.put(dynamicTexCoords);
      ((Buffer) this.dynamicTexCoordBuffer).position(0);
      GLES20.glVertexAttribPointer(this.blurPrograms.verticalTexCoordLocations[this.shaderIndex], 2, 5126, false, 0, this.dynamicTexCoordBuffer);
      GLES20.glEnableVertexAttribArray(this.blurPrograms.verticalTexCoordLocations[this.shaderIndex]);
      GLES20.glBindFramebuffer(36160, this.framebuffer);
      // Pass 2 runs the vertical BlurPrograms shader, reading textureBlurA on unit 2 and writing
      // textureBlurB on unit 3.
      GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textureBlurB, 0);
      GLES20.glViewport(lmsx, lmsy, width, height);
      GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
      GLES20.glClear(16384);
      GLES20.glDrawArrays(4, 0, 6);
      edge = 1.0F / (float) this.frameWidth / 2.0F;
      // For the horizontal pass, the 5 columns on each side of the region in textureBlurB are
      // filled with the first and last column of the region in textureBlurA. The read positions
      // are moved half a texel inward to those column centres.
      cut = (float) ((this.frameWidth - width) / 2);
      GLES20.glUseProgram(this.blurHProgram);
      GLES20.glUniform1i(this.blurHImage, 2);
      GLES20.glVertexAttribPointer(this.blurHPosition, 2, 5126, false, 0, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(this.blurHPosition);
      GLES20.glVertexAttribPointer(this.blurHTexCoord, 2, 5126, false, 0, this.dynamicTexCoordBuffer);
      GLES20.glEnableVertexAttribArray(this.blurHTexCoord);
      GLES20.glViewport(0, lmsy, (int) cut, height);
      GLES20.glUniform1f(this.blurHReadPos, minx + edge);
      GLES20.glEnable(3089);
      // lmsx - 5 is the left end of the 5-column strip just outside the region. The second scissor
      // starts right after the region's last column.
      GLES20.glScissor(lmsx - 5, lmsy, 5, height);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glViewport(lmsx + width, lmsy, (int) cut, height);
      GLES20.glUniform1f(this.blurHReadPos, maxx - edge);
      GLES20.glScissor(lmsx + width, lmsy, scrW, height);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glDisable(3089);
      GLES20.glUseProgram(this.blurPrograms.horizontalProgram[this.shaderIndex]);
      GLES20.glUniform1i(this.blurPrograms.horizontalImageLocations[this.shaderIndex], 3);
      GLES20.glVertexAttribPointer(this.blurPrograms.horizontalPositionLocations[this.shaderIndex], 2, 5126, false, 0, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(this.blurPrograms.horizontalPositionLocations[this.shaderIndex]);
      GLES20.glVertexAttribPointer(this.blurPrograms.horizontalTexCoordLocations[this.shaderIndex], 2, 5126, false, 0, this.dynamicTexCoordBuffer);
      GLES20.glEnableVertexAttribArray(this.blurPrograms.horizontalTexCoordLocations[this.shaderIndex]);
      GLES20.glBindFramebuffer(36160, this.framebuffer);
      // Pass 3 runs the horizontal BlurPrograms shader from textureBlurB (unit 3) back into
      // textureBlurA (unit 2), which the composite reads.
      GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textureBlurA, 0);
      GLES20.glViewport(lmsx, lmsy, width, height);
      GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
      GLES20.glClear(16384);
      GLES20.glDrawArrays(4, 0, 6);
      // Four redraws, each with the viewport moved or stretched by one pixel and scissored to a
      // one-pixel line. Together they copy the outer rows and columns of the blurred region into a
      // one-pixel rim. Linear sampling at the region's border in the composite pass then blends
      // with image content instead of the white clear colour.
      int submask = 1;
      GLES20.glEnable(3089);
      GLES20.glViewport(lmsx, lmsy, width, height + 1);
      GLES20.glScissor(lmsx, lmsy + height, width, submask);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glViewport(lmsx, lmsy - 1, width, height);
      GLES20.glScissor(lmsx, lmsy - 1, width, submask);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glViewport(lmsx - 1, lmsy, width, height);
      GLES20.glScissor(lmsx - 1, lmsy, submask, height);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glViewport(lmsx, lmsy, width + 1, height);
      GLES20.glScissor(lmsx + width, lmsy, submask, height);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glDisable(3089);
      // Binding framebuffer 0 sends the composite to the EGL window surface, which is the
      // TextureView.
      GLES20.glBindFramebuffer(36160, 0);
      GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
      GLES20.glClear(16384);
      GLES20.glUseProgram(this.compositeProgram);
      // The texture coordinates still cover only the shrunken region, so the composite stretches
      // it over the full view. Linear filtering smooths out the enlargement.
      GLES20.glVertexAttribPointer(this.compositeTexCoord, 2, 5126, false, 0, this.dynamicTexCoordBuffer);
      GLES20.glEnableVertexAttribArray(this.compositeTexCoord);
      GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
      GLES20.glUniform1i(this.compositeImage, 2);
      // Read on every frame, so changes from setTranslationX show up on the next wake-up.
      GLES20.glUniform1f(this.compositeAlpha, this.view.alpha);
      GLES20.glDrawArrays(4, 0, 6);
      if (!this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface)) {
        this.stopped = true;
      }

      this.checkEglError();

      // Sleep until interrupted by a new frame, a resize or a stop request
      try {
        // If interrupt() was called while this frame was rendering, the thread's interrupt flag is
        // already set, sleep throws at once, and the request is not lost.
        Thread.sleep(9223372036854775807L);
      } catch (InterruptedException ignored) {
      }

    }

    /**
     * Copies oesTexture into textureExternal, upside down and centred. It then fills a 10-pixel
     * margin on each side by repeating the outermost source row or column, and finally regenerates
     * mipmaps for the downscale in renderFrame.
     */
    private void drawSourceFrame()
    {
      GLES20.glUseProgram(this.copyProgram);
      GLES20.glVertexAttribPointer(this.copyPosition, 2, 5126, false, 0, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(this.copyPosition);
      GLES20.glVertexAttribPointer(this.copyTexCoord, 2, 5126, false, 0, this.flippedTexCoordBuffer);
      GLES20.glEnableVertexAttribArray(this.copyTexCoord);
      // These margins are the offsets that centre the frame inside the texture. They match min0x
      // and min0y in renderFrame.
      int x = (this.textureWidth - this.frameWidth) / 2;
      int y = (this.textureHeight - this.frameHeight) / 2;
      GLES20.glViewport(x, y, this.frameWidth, this.frameHeight);
      GLES20.glBindFramebuffer(36160, this.framebuffer);
      GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textureExternal, 0);
      GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
      GLES20.glClear(16384);
      GLES20.glUniform1i(this.copyImage, 0);
      GLES20.glDrawArrays(4, 0, 6);
      // Unit 1 holds textureExternal, so the glGenerateMipmap call at the end applies to it.
      GLES20.glActiveTexture(33985);
      int l = 10;
      // Half a texel of the source height, so that the reads hit the centre of the outermost row.
      float erx = 1.0F / (float) this.viewHeight / 2.0F;
      y = (this.textureHeight - this.frameHeight) / 2;
      GLES20.glUseProgram(this.edgeYProgram);
      GLES20.glViewport(x, y - l, this.frameWidth, l);
      // Because the copy is flipped, the strip below the frame reads the source row near V = 1,
      // and the strip above it reads the row near V = 0.
      GLES20.glUniform1f(this.edgeYReadPos, 1.0F - erx);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glViewport(x, this.textureHeight - y, this.frameWidth, l);
      GLES20.glUniform1f(this.edgeYReadPos, erx);
      GLES20.glDrawArrays(4, 0, 6);
      erx = 1.0F / (float) this.viewWidth / 2.0F;
      GLES20.glUseProgram(this.edgeXProgram);
      GLES20.glViewport(x - l, y, l, this.frameHeight);
      GLES20.glUniform1f(this.edgeXReadPos, erx);
      GLES20.glDrawArrays(4, 0, 6);
      // The right-hand strip starts where the frame ends, as long as the margin splits evenly.
      GLES20.glViewport(this.textureWidth - (this.textureWidth - this.frameWidth) / 2, y, l, this.frameHeight);
      GLES20.glUniform1f(this.edgeXReadPos, 1.0F - erx);
      GLES20.glDrawArrays(4, 0, 6);
      GLES20.glGenerateMipmap(3553);
    }

    /**
     * The context is unbound before the surface and context are destroyed. inputTexture is
     * released here because onSurfaceTextureDestroyed returned false.
     */
    private void releaseEgl()
    {
      this.releaseSurfaceTexture();
      this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
      this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
      this.egl.eglTerminate(this.eglDisplay);
      this.inputTexture.release();
    }

    /**
     * Each failure logs an error, hides the view and sets stopped, so run() never enters the
     * render loop. If the window surface fails with 12299 (EGL_BAD_NATIVE_WINDOW), the method
     * returns early without hiding the view or stopping.
     */
    private void initEgl()
    {
      this.egl = (EGL10) EGLContext.getEGL();
      this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if (this.eglDisplay == EGL10.EGL_NO_DISPLAY) {
        DebugLog.logError(this, "eglGetDisplay failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
        this.hideOnError();
        this.stopped = true;
      }

      int[] version = new int[2];
      if (!this.egl.eglInitialize(this.eglDisplay, version)) {
        DebugLog.logError(this, "eglInitialize failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
        this.hideOnError();
        this.stopped = true;
      }

      this.eglConfig = this.chooseEglConfig();
      if (this.eglConfig == null) {
        DebugLog.logError(this, "eglConfig not initialized");
        this.hideOnError();
        this.stopped = true;
      }

      this.eglContext = this.createContext(this.egl, this.eglDisplay, this.eglConfig);
      this.eglSurface = this.egl.eglCreateWindowSurface(this.eglDisplay, this.eglConfig, this.inputTexture, null);
      if (this.eglSurface == null || this.eglSurface == EGL10.EGL_NO_SURFACE) {
        int error = this.egl.eglGetError();
        if (error == 12299) {
          DebugLog.logError(this, "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
          return;
        }

        DebugLog.logError(this, "createWindowSurface failed " + GLUtils.getEGLErrorString(error));
        this.hideOnError();
        this.stopped = true;
      }

      if (!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
        DebugLog.logError(this, "eglMakeCurrent failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
        this.hideOnError();
        this.stopped = true;
      }

      this.gl = this.eglContext.getGL();
    }

    /**
     * Builds the fixed-size programs and caches their attribute and uniform locations. All
     * programs share one vertex shader that passes UVs through, and its handle is returned so that
     * BlurPrograms can reuse it. The copy and edge programs sample the external source texture.
     * The others sample ordinary 2D textures.
     */
    private int createPrograms()
    {
      String vertexShaderCode = "attribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_UV;\n\nvoid main()\n{\n    v_UV = a_TextureCoordinates;\n    gl_Position = a_Position;\n}";
      int vertexShader = ImageUtils2.compileVertexShader(vertexShaderCode);
      String fragmentShaderCodeOES = "#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES u_Image;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 c = texture2D(u_Image, v_UV);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
      int fragmentShaderOES = ImageUtils2.compileFragmentShader(fragmentShaderCodeOES);
      // Composite shader: mix toward white by u_alpha. At alpha 0.05 the result is 95% white.
      String fragmentShaderCode2d = "precision highp float;\n\nuniform sampler2D u_Image;\nvarying vec2 v_UV;\nuniform float u_alpha;\nvoid main()\n{\n    vec4 c = texture2D(u_Image, v_UV);\n    vec4 color = vec4(c.rgb, 1.0);\n    gl_FragColor = mix(vec4(1.0, 1.0, 1.0, 1.0), color, u_alpha);\n}";
      int fragmentShader2d = ImageUtils2.compileFragmentShader(fragmentShaderCode2d);
      this.copyProgram = ImageUtils2.linkProgram(vertexShader, fragmentShaderOES);
      this.compositeProgram = ImageUtils2.linkProgram(vertexShader, fragmentShader2d);
      this.compositePosition = GLES20.glGetAttribLocation(this.compositeProgram, "a_Position");
      this.compositeTexCoord = GLES20.glGetAttribLocation(this.compositeProgram, "a_TextureCoordinates");
      this.compositeImage = GLES20.glGetUniformLocation(this.compositeProgram, "u_Image");
      this.compositeAlpha = GLES20.glGetUniformLocation(this.compositeProgram, "u_alpha");
      this.copyPosition = GLES20.glGetAttribLocation(this.copyProgram, "a_Position");
      this.copyTexCoord = GLES20.glGetAttribLocation(this.copyProgram, "a_TextureCoordinates");
      this.copyImage = GLES20.glGetUniformLocation(this.copyProgram, "u_Image");
      String fragmentShaderCode3d = "precision highp float;\n\nuniform sampler2D u_Image;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 c = texture2D(u_Image, v_UV);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
      int fragmentShader3d = ImageUtils2.compileFragmentShader(fragmentShaderCode3d);
      this.sampleProgram = ImageUtils2.linkProgram(vertexShader, fragmentShader3d);
      this.sampleImage = GLES20.glGetUniformLocation(this.sampleProgram, "u_Image");
      this.samplePosition = GLES20.glGetAttribLocation(this.sampleProgram, "a_Position");
      this.sampleTexCoord = GLES20.glGetAttribLocation(this.sampleProgram, "a_TextureCoordinates");
      // Edge shaders ignore one UV component and read a fixed row (Y version) or column (X
      // version) given by u_readpos. This stretches a single line of pixels across a strip.
      String fragmentShaderCodeYEdge = "#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES u_Image;\nvarying vec2 v_UV;\nuniform float u_readpos;\nvoid main()\n{\n    vec2 coords = vec2(v_UV.x, u_readpos);\n    vec4 c = texture2D(u_Image, coords);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
      int fragmentShaderYEdge = ImageUtils2.compileFragmentShader(fragmentShaderCodeYEdge);
      this.edgeYProgram = ImageUtils2.linkProgram(vertexShader, fragmentShaderYEdge);
      this.edgeYReadPos = GLES20.glGetUniformLocation(this.edgeYProgram, "u_readpos");
      String fragmentShaderCodeXEdge = "#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES u_Image;\nvarying vec2 v_UV;\nuniform float u_readpos;\nvoid main()\n{\n    vec2 coords = vec2(u_readpos, v_UV.y);\n    vec4 c = texture2D(u_Image, coords);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
      int fragmentShaderXEdge = ImageUtils2.compileFragmentShader(fragmentShaderCodeXEdge);
      this.edgeXProgram = ImageUtils2.linkProgram(vertexShader, fragmentShaderXEdge);
      this.edgeXReadPos = GLES20.glGetUniformLocation(this.edgeYProgram, "u_readpos");
      // The blurV and blurH programs used in renderFrame follow the same fixed row and column
      // pattern, but they read 2D textures.
      String fragmentShaderCodeBlurV = "precision highp float;\n\nuniform sampler2D u_Image;\nvarying vec2 v_UV;\nuniform float u_readpos;\nvoid main()\n{\n    vec2 coords = vec2(v_UV.x, u_readpos);\n    vec4 c = texture2D(u_Image, coords);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
      int fragmentShaderBlurV = ImageUtils2.compileFragmentShader(fragmentShaderCodeBlurV);
      this.blurVProgram = ImageUtils2.linkProgram(vertexShader, fragmentShaderBlurV);
      this.blurVPosition = GLES20.glGetAttribLocation(this.blurVProgram, "a_Position");
      this.blurVTexCoord = GLES20.glGetAttribLocation(this.blurVProgram, "a_TextureCoordinates");
      this.blurVImage = GLES20.glGetUniformLocation(this.blurVProgram, "u_Image");
      this.blurVReadPos = GLES20.glGetUniformLocation(this.blurVProgram, "u_readpos");
      String fragmentShaderCodeBlurH = "precision highp float;\n\nuniform sampler2D u_Image;\nvarying vec2 v_UV;\nuniform float u_readpos;\nvoid main()\n{\n    vec2 coords = vec2(u_readpos, v_UV.y);\n    vec4 c = texture2D(u_Image, coords);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
      int fragmentShaderBlurH = ImageUtils2.compileFragmentShader(fragmentShaderCodeBlurH);
      this.blurHProgram = ImageUtils2.linkProgram(vertexShader, fragmentShaderBlurH);
      this.blurHPosition = GLES20.glGetAttribLocation(this.blurHProgram, "a_Position");
      this.blurHTexCoord = GLES20.glGetAttribLocation(this.blurHProgram, "a_TextureCoordinates");
      this.blurHImage = GLES20.glGetUniformLocation(this.blurHProgram, "u_Image");
      this.blurHReadPos = GLES20.glGetUniformLocation(this.blurHProgram, "u_readpos");
      return vertexShader;
    }

    /**
     * Creates textureExternal at ImageUtils2's texture size, with mipmapped filtering for the
     * downscale, and creates both frame-sized blur textures. The textures are left bound to units
     * 1, 2 and 3, and renderFrame samples units 2 and 3 through uniforms without binding them
     * again.
     */
    private void createTextures()
    {
      int[] textures = new int[3];
      GLES20.glGenTextures(3, textures, 0);
      this.textureExternal = textures[0];
      this.textureBlurA = textures[1];
      this.textureBlurB = textures[2];
      this.textureWidth = ImageUtils2.getTextureSizeFor(this.viewWidth);
      this.textureHeight = ImageUtils2.getTextureSizeFor(this.viewHeight);
      GLES20.glActiveTexture(33985);
      GLES20.glBindTexture(3553, this.textureExternal);
      // The min filter needs mipmaps to be complete. drawSourceFrame regenerates them after every
      // copy.
      GLES20.glTexParameteri(3553, 10241, GLES20.GL_LINEAR_MIPMAP_LINEAR);
      GLES20.glTexParameteri(3553, 10240, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(3553, 10242, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(3553, 10243, GLES20.GL_CLAMP_TO_EDGE);
      // RGB, unsigned byte, no initial data. The content comes from the render passes.
      GLES20.glTexImage2D(3553, 0, 6407, this.textureWidth, this.textureHeight, 0, 6407, 5121, null);
      this.frameWidth = this.viewWidth;
      this.frameHeight = this.viewHeight;
      // Odd view sizes are rounded up, for example 1079 to 1080, so that the centring arithmetic
      // in renderFrame works in whole pixels.
      if ((this.frameWidth & 1) != 0) {
        ++this.frameWidth;
      }

      if ((this.frameHeight & 1) != 0) {
        ++this.frameHeight;
      }

      GLES20.glActiveTexture(33986);
      GLES20.glBindTexture(3553, this.textureBlurA);
      // 9729 is GL_LINEAR and 33071 is GL_CLAMP_TO_EDGE. Without mipmaps, the blur textures are
      // complete with plain linear filtering.
      GLES20.glTexParameteri(3553, 10241, 9729);
      GLES20.glTexParameteri(3553, 10240, 9729);
      GLES20.glTexParameteri(3553, 10242, 33071);
      GLES20.glTexParameteri(3553, 10243, 33071);
      GLES20.glTexImage2D(3553, 0, 6407, this.frameWidth, this.frameHeight, 0, 6407, 5121, null);
      GLES20.glActiveTexture(33987);
      GLES20.glBindTexture(3553, this.textureBlurB);
      GLES20.glTexParameteri(3553, 10241, 9729);
      GLES20.glTexParameteri(3553, 10240, 9729);
      GLES20.glTexParameteri(3553, 10242, 33071);
      GLES20.glTexParameteri(3553, 10243, 33071);
      GLES20.glTexImage2D(3553, 0, 6407, this.frameWidth, this.frameHeight, 0, 6407, 5121, null);
    }

    EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig)
    {
      // 12440 (EGL_CONTEXT_CLIENT_VERSION) set to 2 requests an OpenGL ES 2.0 context. 12344
      // (EGL_NONE) ends the list.
      int[] attrib_list = new int[]{12440, 2, 12344};
      return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
    }

    /**
     * Nulls both fields after releasing them, so it can be called again. createSurfaceTexture
     * depends on that.
     */
    public void releaseSurfaceTexture()
    {
      if(null != surface) {
        this.surface.release();
      }
      if(null != surfaceTexture) {
        this.surfaceTexture.release();
      }
      this.surface = null;
      this.surfaceTexture = null;
    }

    @Override
    public void run()
    {
      // Order matters. The EGL context must be current before any GL object is created, and the
      // input Surface must exist before createTextures and the programs.
      this.setName("MenuBackgroundRenderer");
      this.initEgl();
      this.createSurfaceTexture();
      this.createTextures();
      int[] framebuffers = new int[1];
      GLES20.glGenFramebuffers(1, framebuffers, 0);
      this.framebuffer = framebuffers[0];
      this.vertexShader = this.createPrograms();
      this.blurPrograms = new BlurPrograms(this.vertexShader, this.viewWidth, this.viewHeight, this.shaderIndex);
      // Forces the first frame to latch whatever content has already been posted.
      this.frameAvailable = true;

      while (!this.stopped) {
        this.renderFrame();
      }

      this.releaseEgl();
    }

    void createSurfaceTexture()
    {
      // While oesTexture is not positive, surface stays null and lockRenderCanvas keeps returning
      // null.
      this.releaseSurfaceTexture();
      this.oesTexture = ImageUtils2.createTexture(GLES20.GL_TEXTURE0);
      if (this.oesTexture > 0) {
        this.surfaceTexture = new SurfaceTexture(this.oesTexture);
        // The buffer size matches the view, so canvases from lockRenderCanvas are view-sized.
        this.surfaceTexture.setDefaultBufferSize(this.viewWidth, this.viewHeight);
        this.surface = new Surface(this.surfaceTexture);
      }
    }

    private int[] eglConfigAttributes()
    {
      // Requests an ES 2 renderable config (12352 set to 4), 8 bits each for red, green, blue and
      // alpha, and no depth or stencil buffer.
      return new int[]{12352, 4, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 0, 12326, 0, 12344};
    }

    private void hideOnError()
    {
      // Visibility must change on the UI thread, so the change is posted to the view's handler. 8
      // is View.GONE.
      this.view.getHandler().post(new Runnable() {
        @Override
        public void run()
        {
          RenderThread.this.view.setVisibility(8);
        }
      });
    }
  }
}
