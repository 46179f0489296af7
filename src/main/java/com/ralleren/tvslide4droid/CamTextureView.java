/*
 * Hosts a live camera preview in a TextureView and captures still pictures from it using the
 * legacy android.hardware.Camera API. When the surface texture becomes available, the camera at
 * the given index is opened, its display orientation is set from the sensor mount and current
 * display rotation, auto modes and full-quality JPEG are chosen, and picture and preview sizes are
 * picked before the preview starts. A size change restarts the preview with a newly chosen preview
 * size, while texture destruction or stop() releases the camera. takePicture decodes the captured
 * JPEG into a bitmap, keeps it for getLastPicture, hands it to the callback and restarts the
 * preview. Every access to mCamera goes through camSync because these surface callbacks, stop()
 * and the asynchronous picture callback all touch the same camera.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;

import java.util.List;

public class CamTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG="CamTextureView";

    /**
     * Receives each successfully decoded capture; it runs from the camera's picture callback, not
     * from the thread that called takePicture.
     */
    interface Callback {
        public void onImage(Bitmap bmp);
    }

    private Context context=null;
    private Camera mCamera=null;
    /**
     * Last decoded capture, null until the first picture decodes; replaced on each capture and
     * returned by getLastPicture.
     */
    private Bitmap bmp=null;
    private int cameraIndex=0;

    /**
     * Guards mCamera so open, release, preview restart and capture never interleave.
     */
    private final Object camSync = new Object();    // camera lock

    public CamTextureView(Context context,int cameraIndex) {
        super(context);
        this.context=context;
        this.cameraIndex=cameraIndex;
        setBackgroundColor(0xFF0000FF);
        setSurfaceTextureListener(this);
    }

    //
    // Pick the preview size matching the picture aspect ratio
    //
    private void setBestPreviewSize() {
        // Reads the current picture size, so it must run after setBestPictureSize. Example:
        // picture 4000x3000 (ratio 1.333) against previews 1920x1080 (1.778) and 1440x1080 (1.333)
        // selects 1440x1080. On an equal ratio distance, a candidate replaces the best only if
        // both its width and height are strictly larger.
        TVLog.i(TAG,"--- SET BEST PREVIEW SIZE ---");
        Camera.Parameters parameters=mCamera.getParameters();
        float targetRatio;
        Camera.Size size=parameters.getPictureSize();
        targetRatio=(float)size.width/(float)size.height;
        Camera.Size best=null;
        float bestRatio=1000f;
        float ratio;
        List<Camera.Size> list=parameters.getSupportedPreviewSizes();
        for (int i=0;i<list.size();i++) {
            Camera.Size s=list.get(i);
            ratio=(float)s.width/(float)s.height;
            TVLog.i(TAG,"Preview Size "+i+": "+s.width+"x"+s.height+" ("+TVUtils.getAspectRatio(new Point(s.width,s.height))+")");
            if (best==null) {
                best=s;
                bestRatio=ratio;
            } else {
                if (Math.abs(targetRatio - ratio) < Math.abs(targetRatio - bestRatio) || (Math.abs(targetRatio - ratio) == Math.abs(targetRatio - bestRatio) && s.width>best.width && s.height>best.height)) {
                    // Retain closest aspect ratio, then the larger size
                    best=s;
                    bestRatio=ratio;
                }
            }
        }
        TVLog.i(TAG,"Preview Size: "+best.width+"x"+best.height);
        parameters.setPreviewSize(best.width,best.height);
        mCamera.setParameters(parameters);
    }

    //
    // Pick the largest picture size matching the requested aspect ratio
    //
    private void setBestPictureSize(int previewWidth,int previewHeight) {
        TVLog.i(TAG,"--- SET BEST PICTURE SIZE ---");
        // Matches the ratio of the view's width and height and, among equal distances, keeps the
        // larger area. Example: a 1920x1080 view (1.778) against 4000x3000 (distance 0.444),
        // 3840x2160 and 1920x1080 (both 0) selects 3840x2160. The first candidate always wins
        // through best==null, so the starting bestSize never decides the result.
        Camera.Parameters parameters=mCamera.getParameters();
        List<Camera.Size> list=parameters.getSupportedPictureSizes();
        float targetRatio=(float)previewWidth/(float)previewHeight;
        Camera.Size best=null;
        Camera.Size s;
        int bestSize=100000000;
        float bestDelta=0f;
        for (int i=0;i<list.size();i++) {
            s=list.get(i);
            TVLog.i(TAG,"Picture Size "+i+": "+s.width+"x"+s.height+" ("+TVUtils.getAspectRatio(new Point(s.width,s.height))+")");
            float delta=Math.abs((float)s.width/(float)s.height-targetRatio);
            if (best==null || delta<bestDelta || ((s.width*s.height)>bestSize && delta==bestDelta)) {
                best=s;
                bestSize=best.width*best.height;
                bestDelta=delta;
            }
        }
        TVLog.i(TAG,"Picture Size: "+best.width+"x"+best.height);
        parameters.setPictureSize(best.width,best.height);
        mCamera.setParameters(parameters);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,int width,int height) {
        TVLog.i(TAG,"Texture available, opening camera");
        // Holding the lock during open and setup keeps takePicture and stop from seeing a camera
        // that is only half configured.
        synchronized (camSync) {
            try {
                mCamera=Camera.open(cameraIndex);
            } catch (Exception e) {
                // If opening throws, mCamera is left null and the else branch only logs the
                // failure; no preview is started.
                mCamera=null;
            }
            if (mCamera!=null) {
                try {
                    Camera.Parameters parameters=mCamera.getParameters();

                    // set the orientation of the preview screen
                    Camera.CameraInfo caminfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraIndex, caminfo);
                    int displayRotation;
                    String displayOrientName=TVUtils.getDisplayOrientationString(TVPrefs.mainActivity);

                    int rotation = TVPrefs.mainActivity.getWindowManager().getDefaultDisplay().getRotation();
                    int degrees;
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90: degrees = 90; break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270: degrees = 270; break;
                        default: degrees = 0; break;
                    }

                    // A front camera's preview is mirrored, so its angle is counted in the
                    // opposite direction. Example: front sensor at 270 with the display at 90
                    // gives (360 - 0) % 360 = 0; a back sensor at 90 with the display at 0 gives
                    // 90.
                    if (caminfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        TVLog.i(TAG,"Camera "+cameraIndex+" is front facing, orientation "+caminfo.orientation+" / "+displayOrientName);
                        displayRotation=(360 - (caminfo.orientation + degrees) % 360) % 360;
                    } else {
                        TVLog.i(TAG,"Camera "+cameraIndex+" is back facing, orientation "+caminfo.orientation+" / "+displayOrientName);
                        displayRotation=(caminfo.orientation - degrees + 360) % 360;
                    }
                    TVLog.i(TAG,"Display orientation: "+displayRotation);
                    mCamera.setDisplayOrientation(displayRotation);

                    // rotate the picture as well
                    parameters.setRotation(caminfo.orientation);

                    mCamera.setPreviewTexture(surface);

                    // Display parameters
                    TVLog.list(TAG, "Focus", parameters.getSupportedFocusModes());
                    TVLog.list(TAG, "WB", parameters.getSupportedWhiteBalance());
                    TVLog.list(TAG, "Antibanding", parameters.getSupportedAntibanding());
                    TVLog.list(TAG, "Scene", parameters.getSupportedSceneModes());
                    TVLog.list(TAG, "Flash", parameters.getSupportedFlashModes());
                    TVLog.list(TAG, "Color FX", parameters.getSupportedColorEffects());
                    TVLog.integerList(TAG, "Zoom: " + parameters.isZoomSupported() + " - Smooth: " + parameters.isSmoothZoomSupported() + " - " + parameters.getMaxZoom() + " - Ratios", parameters.getZoomRatios());
                    TVLog.integerList(TAG, "Picture formats", parameters.getSupportedPictureFormats());

                    // These values are applied through the parameters object read on opening; the
                    // size helpers that follow fetch fresh parameters and apply only the sizes.
                    parameters.setAntibanding("auto");
                    parameters.setFocusMode("auto");
                    parameters.setSceneMode("auto");
                    parameters.setWhiteBalance("auto");
                    parameters.setExposureCompensation(0);
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    parameters.setJpegQuality(100);
                    mCamera.setParameters(parameters);

                    // Find the best size for this aspect ratio
                    setBestPictureSize(width,height);
                    setBestPreviewSize();

                    TVLog.i(TAG, "--- CAMERA PARAMETERS ---");
                    TVLog.i(TAG, parameters.flatten());

                    mCamera.startPreview();
                } catch (Exception e) {
                    // Any failure during setup is logged frame by frame and not rethrown, so
                    // mCamera stays assigned even when the preview never started.
                    StackTraceElement[] s=e.getStackTrace();
                    for (int i=0;i<s.length;i++)
                        TVLog.e(TAG,s[i].toString());
                }
            } else {
                TVLog.e(TAG,"Unable to open camera "+cameraIndex);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (camSync) {
            if (mCamera!=null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera=null;
            }
        }
        // Returning true tells TextureView that no more rendering will happen on this surface and
        // lets it release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width,int height) {
        // Only the preview size is chosen again; the picture size chosen when the camera was
        // opened stays unchanged.
        synchronized (camSync) {
            if (mCamera!=null) {
                mCamera.stopPreview();
                setBestPreviewSize();
                mCamera.startPreview();
            }
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private Bitmap flipBmp(Bitmap src) {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, -1, src.getWidth()/2, src.getHeight()/2);
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        src.recycle();
        return dst;
    }

    public void takePicture(final Callback callback) {
        synchronized (camSync) {
            if (mCamera!=null) {
                TVLog.i(TAG,"Taking picture");
                // Decodes at full resolution (sample size 1) into 32-bit ARGB.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize=1;
                options.inJustDecodeBounds=false;
                options.inPreferQualityOverSpeed=true;
                options.inDither=false;
                options.inPreferredConfig=Bitmap.Config.ARGB_8888;
                options.inMutable=false;
                options.inBitmap=null;
                options.inScaled=true;
                // Only the JPEG callback is given; shutter, raw and postview callbacks are null.
                // Nothing happens if no camera is open.
                mCamera.takePicture(null, null, null,
                        new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data,Camera camera) {
                                TVLog.i(TAG,"Picture taken");
                                Bitmap b=BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                if (b!=null) {
                                    if (TVPrefs.screenOrientation!=2 && TVPrefs.screenOrientation!=4) {
                                        bmp=b;
                                    } else {
                                        bmp=b;
                                    }
                                    TVLog.i(TAG,"New picture: "+bmp.getWidth()+"x"+bmp.getHeight());
                                    callback.onImage(bmp);
                                } else {
                                    TVLog.w(TAG,"Failed to decode bitmap");
                                }
                                // The camera stops previewing after a capture, so it is restarted
                                // here; the null check covers a camera released by stop() or
                                // texture destruction while the capture was pending.
                                synchronized (camSync) {
                                    if (mCamera!=null)
                                        mCamera.startPreview();
                                }
                            }
                        }
                );
            }
        }
    }

    public Bitmap getLastPicture() {
        return bmp;
    }

    /**
     * Same release sequence as on texture destruction; calling it again or before opening has no
     * effect, because mCamera is then null.
     */
    public void stop() {
        synchronized (camSync) {
            if (mCamera!=null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera=null;
            }
        }
    }

}
