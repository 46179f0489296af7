/*
 * Watches a camera feed for motion and faces, and turns presence or absence into key messages sent
 * to the main activity. startCapture, holding the sync lock, picks a camera, chooses a picture
 * size and scene mode, and attaches a CamPreview whose callback gets each frame as bytes. Each
 * frame is decoded, scanned for faces and compared with a kept reference frame inside a region
 * given in percent; enough changed pixels over consecutive frames, or any face, counts as
 * movement, and a long quiet spell with no faces counts as idle. stopCapture clears
 * continueCapture and waits for the callback to release the camera and set stopped. All state is
 * static and is touched by the caller's thread, the UI thread and the camera callback.
 */
package com.ralleren.tvslide4droid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.SystemClock;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CamMotionDetector {
    private static final String TAG = "CamMotionDetector";

    /**
     * Lock for startCapture and stopCapture; replacePrevBmp, moveNow and sendKeys are synchronized
     * on the class object instead, which is a different monitor.
     */
    private static final Object sync = new Object();

    /**
     * Decode options shared by every frame, reset in startCapture; with inBitmap null each frame
     * decodes into a new bitmap, which is why the old reference is recycled when replaced.
     */
    private static final BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * Set by startCapture and cleared by stopCapture or a failed camera setup; the frame callback
     * checks it on each call and tears the camera down once it is false.
     */
    private static boolean continueCapture = false;
    /**
     * Handshake flag: stopCapture sets it false, then polls until the callback sets it true after
     * releasing the camera.
     */
    private static boolean stopped = false;
    /**
     * Reference frame that new frames are compared against; recycled whenever replacePrevBmp swaps
     * it.
     */
    private static Bitmap prevBmp = null;
    /**
     * Starts true, so the first detected movement sends motionMessage.
     */
    private static boolean idle = true;
    /**
     * elapsedRealtime of the last movement; 0 means capture never started. stopCapture never
     * resets it, so later starts take the resume branch and keep the idle state.
     */
    private static long lastMovement = 0L;
    private static CamImageView preview = null;
    /**
     * Consecutive frames whose change count exceeded the threshold.
     */
    private static int nbFrames = 0;
    /**
     * Frames dropped since the last startCapture while no reference frame exists.
     */
    private static int startFrames;

    private static MotionDetectParameters mParams;
    /**
     * Compared by identity in stopCapture, so only the object that started the capture can stop
     * it.
     */
    private static Object owner = null;

    /**
     * The number of pixels of the region (reliefX, reliefY, reliefWidth, reliefHeight) whose grey
     * level (0..255) differs by more than sensibility between the two frames. (It was declared
     * native, but no native library for it is part of the sources, and nothing loads one.)
     */
    private static int compareBitmaps(Bitmap b1, Bitmap b2, int reliefX, int reliefY, int reliefWidth, int reliefHeight, int sensibility) {
        // The region is clipped to the smaller of the two bitmaps. Example: 352-wide frames,
        // reliefX 220, reliefWidth 176 give w = min(176, 352 - 220) = 132. A region wholly outside
        // gives 0 changed pixels.
        int w = Math.min(reliefWidth, Math.min(b1.getWidth(), b2.getWidth()) - reliefX);
        int h = Math.min(reliefHeight, Math.min(b1.getHeight(), b2.getHeight()) - reliefY);
        if (w <= 0 || h <= 0) return 0;
        // Both arrays use stride w, so index i is the same pixel in each frame.
        int[] p1 = new int[w * h];
        int[] p2 = new int[w * h];
        b1.getPixels(p1, 0, w, reliefX, reliefY, w, h);
        b2.getPixels(p2, 0, w, reliefX, reliefY, w, h);
        int changed = 0;
        for (int i = 0; i < p1.length; i++) {
            if (Math.abs(grey(p1[i]) - grey(p2[i])) > sensibility) changed++;
        }
        return changed;
    }

    /**
     * Weighted grey level using 30/59/11 percent of red, green and blue; white gives 25500 / 100 =
     * 255, so the result stays in 0..255.
     */
    private static int grey(int argb) {
        return (((argb >> 16) & 0xFF) * 30 + ((argb >> 8) & 0xFF) * 59 + (argb & 0xFF) * 11) / 100;
    }

    /**
     * Region fields are percentages of frame size: pSizeX/pSizeY set the region size and
     * pCentX/pCentY shift it from the frame centre. amplitude is the percent of region pixels that
     * must change, sensibility the grey difference per pixel, nbFrames the over-threshold frames
     * counted before movement fires, ignoreFrames the frames dropped at start, and idleDelay the
     * quiet time in milliseconds before going idle.
     */
    public static class MotionDetectParameters {
        public String mode = Camera.Parameters.SCENE_MODE_NIGHT;
        public int hRes = 352;
        public int sensibility = 128;
        public float amplitude = 5;
        public float pCentX = 25;
        public float pCentY = 0;
        public float pSizeX = 25;
        public float pSizeY = 100;
        public int nbFrames = 2;
        public int ignoreFrames = 1;
        public long idleDelay = 30000;
        public String motionMessage = "";
        public String idleMessage = "";

        public String toString() {
            return "delay:" + idleDelay +
                    " - mot:" + motionMessage +
                    " - idl:" + idleMessage +
                    " - hRes:" + hRes +
                    " - mode:" + mode +
                    " - sens:" + sensibility +
                   " - amp:" + amplitude +
                    " - +cent:(" + pCentX + "%, " + pCentY + "%)" +
                    " - size:(" + pSizeX + "%, " + pSizeY + "%)";
        }
    };

    /**
     * Returns one box per face found, or an empty array. Android's FaceDetector works on RGB_565,
     * hence the conversion, and the converted bitmap is recycled before returning.
     */
    public static Rect[] findFaces(Bitmap afterBitmap, int maxFaces) {
        Rect[] result = new Rect[0];

        Bitmap bitmap = TVUtils.convertBitmap(afterBitmap, Bitmap.Config.RGB_565, 0, 0);

        FaceDetector.Face faces[] = new FaceDetector.Face[maxFaces];
        FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length);
        int facesFound = faceDetector.findFaces(bitmap, faces);
        if (facesFound > 0) {
            result = new Rect[facesFound];
            for (int i = 0; i < facesFound; i++) {
                FaceDetector.Face face = faces[i];
                PointF eyeMidPoint = new PointF();
                face.getMidPoint(eyeMidPoint);
                TVLog.i(TAG, "Found face. Confidence: " + face.confidence() + ". Eye Distance: " + face.eyesDistance() +
                        " Pose: (" + face.pose(FaceDetector.Face.EULER_X) + "," + face.pose(FaceDetector.Face.EULER_Y) + "," + face.pose(FaceDetector.Face.EULER_Z) + ")" +  ". Eye Midpoint: (" +
                        eyeMidPoint.x + "," + eyeMidPoint.y + ")");
                float iod = face.eyesDistance();
                // The box spans two eye distances each side of the eye midpoint, 2.5 above and 3
                // below, clamped to the frame. Example: midpoint (100, 80), distance 20 gives (60,
                // 30) to (140, 140).
                PointF start = new PointF(eyeMidPoint.x - 2 * iod, eyeMidPoint.y - 2.5f * iod);
                result[i] = new Rect(Math.max((int) start.x, 0), Math.max((int) start.y, 0), Math.min((int) (start.x + 4*iod), afterBitmap.getWidth()), Math.min((int) (start.y + 5.5f * iod), afterBitmap.getHeight()));
            }
        }
        bitmap.recycle();
        return result;
    }

    /**
     * Returns at once if capture is already running, so a second caller's parameters and owner are
     * ignored until stopCapture.
     */
    public static void startCapture(final Activity activity, final TVBaseLayout baseLayout, Object theOwner, MotionDetectParameters pParams, boolean showPreview) {
        final int cameraId;

        synchronized (sync) {
            if (continueCapture) return;

            mParams = pParams;
            owner = theOwner;

            TVLog.i(TAG, mParams.toString());

            continueCapture = true;

            // First start only: the timer starts now and state begins idle; a resume keeps the
            // previous idle state and timer.
            if (lastMovement == 0) {
                TVLog.i(TAG, "Starting camera capture for owner " + owner);
                lastMovement = SystemClock.elapsedRealtime();
                idle = true;
                nbFrames = 0;
            } else TVLog.i(TAG, "Resuming camera capture for owner " + owner);
            // Reset on every start, so after a stop, which clears the reference frame, the first
            // ignoreFrames frames are dropped again.
            startFrames = 0;

            // The overlay is created only once, as a 384x216 view at (10, 10) in baseLayout's
            // parent.
            if ((showPreview) && (preview == null)) new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {

                @Override
                public void onRunOnUIThread() {
                    preview = new CamImageView(TVPrefs.mainActivity);
                    preview.setLayoutParams(new FrameLayout.LayoutParams(384, 216));
                    preview.setX(10);
                    preview.setY(10);
                    preview.setBackgroundColor(0xFF404040);
                    ((FrameLayout) baseLayout.getParent()).addView(preview);
                }
            }).startOnUiAndWait();

            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            options.inPreferQualityOverSpeed = true;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = false;
            options.inBitmap = null;
            options.inScaled = true;

            // Front camera index, 0 when no camera faces front, or -1 when the device has none.
            cameraId = getFrontCameraId();

            final ViewParent parent = baseLayout.getParent();
            // The CamPreview view is added to this FrameLayout; without it or a camera,
            // continueCapture is reset so a later start can try again.
            if ((cameraId >= 0) && (parent instanceof FrameLayout)) {
                final FrameLayout layout = (FrameLayout) parent;

                new BlockingOnUIRunnable(activity, new BlockingOnUIRunnableListener() {

                    @Override
                    public void onRunOnUIThread() {
                        final Camera mCamera;

                        try {
                            mCamera = Camera.open(cameraId);
                        } catch (Exception e) {
                            TVLog.i(TAG, "Failed to open front facing camera " + cameraId + ": " + e.toString());
                            continueCapture = false;
                            return;
                        }

                        if (mCamera != null) {
                            Camera.Parameters parameters = mCamera.getParameters();

                            List<Camera.Size> lSize = parameters.getSupportedPictureSizes();
                            // Sorted ascending by width plus height.
                            Collections.sort(lSize, new Comparator<Camera.Size>() {
                                @Override
                                public int compare(Camera.Size lhs, Camera.Size rhs) {
                                    return (lhs.width + lhs.height) - (rhs.width + rhs.height);
                                }
                            });

                            int hRes = -1;
                            int vRes = -1;

                            for (int i = 0; i < lSize.size(); i++) {
                                // Takes the first size at least hRes wide, or the largest if none
                                // is. Example: 176x144, 320x240, 352x288, 640x480 with hRes 352
                                // picks 352x288; with hRes 1000 it picks 640x480.
                                if ((hRes < 0) && ((lSize.get(i).width >= mParams.hRes) || (i == lSize.size() - 1))) {
                                    TVLog.i(TAG, "Picture size " + i + ": " + lSize.get(i).width + ", " + lSize.get(i).height + " (selected)");
                                    hRes = lSize.get(i).width;
                                    vRes = lSize.get(i).height;
                                } else TVLog.i(TAG, "Picture size " + i + ": " + lSize.get(i).width + ", " + lSize.get(i).height);
                            }

                            parameters.setPictureSize(hRes, vRes);

                            // The scene mode is set only if the camera lists it; otherwise the
                            // default mode stays.
                            List<String> lS = parameters.getSupportedSceneModes();
                            if (lS != null) {
                                for (int i = 0; i < lS.size(); i++) {
                                    if (lS.get(i).equals(mParams.mode)) {
                                        TVLog.i(TAG, "Mode " + i + ": " + lS.get(i) + " (selected)");
                                        parameters.setSceneMode(mParams.mode);
                                        break;
                                    } else TVLog.i(TAG, "Mode " + i + ": " + lS.get(i));

                                }
                            }

                            mCamera.setParameters(parameters);

                            final CamPreview camPreview = new CamPreview(activity, mCamera);
                            // Returning true keeps frames coming; the stop branch returns false
                            // after releasing the camera.
                            camPreview.setCallback(new CamPreview.ImageCallback() {
                                // Logs the time taken by decoding, face detection and comparison
                                // for every frame.
                                boolean DEBUG = true;

                                @Override
                                public boolean onImage(final byte[] bytes) {
                                    long t, t1;

                                    if (continueCapture) {
                                        t = System.currentTimeMillis();
                                        // A frame that fails to decode is skipped, but the
                                        // callback still returns true.
                                        Bitmap newBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                        if (DEBUG) {
                                            t1 = System.currentTimeMillis();
                                            TVLog.i(TAG, "Decoded byte array: " + (t1 - t));
                                            t = t1;
                                        }

                                        if (newBitmap != null) {
                                            final Rect[] faces = findFaces(newBitmap, 5);

                                            TVPrefs.variables.put("DETECTED_FACES", Integer.toString(faces.length));

                                            if (DEBUG) {
                                                t1 = System.currentTimeMillis();
                                                TVLog.i(TAG, "Detected faces: " + (t1 - t));
                                                t = t1;
                                            }

                                            // Example with a 352x288 frame and default parameters:
                                            // w = 88, h = 288, x = 88 + (352 - 88) / 2 = 220, y =
                                            // 0, so the region is x 220..308 over the full height.
                                            final int w = (int) ((float) ((float) newBitmap.getWidth() * mParams.pSizeX / 100));
                                            final int h = (int) ((float) ((float) newBitmap.getHeight() * mParams.pSizeY / 100));
                                            final int x = (int) ((float) ((float) newBitmap.getWidth() * mParams.pCentX / 100) + (newBitmap.getWidth() - w) / 2);
                                            final int y = (int) ((float) ((float) newBitmap.getHeight() * mParams.pCentY / 100) + (newBitmap.getHeight() - h) / 2);

                                            if (preview != null) {
                                                final Bitmap bmp = newBitmap;
                                                // The preview draws the same bitmap and region on
                                                // the UI thread.
                                                preview.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        preview.setImageBitmap(bmp, x, y, w, h, mParams.amplitude);
                                                        preview.bringToFront();
                                                    }
                                                });
                                            }

                                            if (prevBmp != null) {
                                                // Threshold in changed pixels: 5% of 88 x 288 gives
                                                // 1267.
                                                int current = (int) (mParams.amplitude * w * h / 100);
                                                int compare = compareBitmaps(prevBmp, newBitmap, x, y, w, h, mParams.sensibility);

                                                if (DEBUG) {
                                                    t1 = System.currentTimeMillis();
                                                    TVLog.i(TAG, "Compared bitmaps: " + (t1 - t));
                                                    t = t1;
                                                }

                                                // Movement fires only when nbFrames already reached
                                                // the setting; with nbFrames 2 the third consecutive
                                                // over-threshold frame fires. The reference is kept
                                                // while counting, so frames are compared with the
                                                // scene before the change began.
                                                if (compare > current) {
                                                    if (nbFrames >= mParams.nbFrames) {
                                                        moveNow();
                                                        replacePrevBmp(newBitmap);
                                                    } else nbFrames++;
                                                } else {
                                                    // A quiet frame with a visible face still counts as
                                                    // movement; with no face, idleMessage is sent once
                                                    // when active and idleDelay has elapsed.
                                                    if (faces.length == 0) {
                                                        if ((!idle) && (getLastMovementTime() >= mParams.idleDelay)) {
                                                            TVLog.i(TAG, "Entering idle status");
                                                            idle = true;
                                                            sendKeys(mParams.idleMessage);
                                                        }
                                                    } else  moveNow();

                                                    // A quiet frame becomes the new reference, so slow
                                                    // changes such as lighting drift do not build up
                                                    // against an old frame.
                                                    nbFrames = 0;

                                                    replacePrevBmp(newBitmap);
                                                }

                                                // Whole seconds since the last movement, published
                                                // with the change count for other code.
                                                long diff = (SystemClock.elapsedRealtime() - lastMovement) / 1000;
                                                TVLog.i(TAG, "Image (" + x + ", " + y + ") to (" + (x + w) + ", " + (y + h) + ") in (" + newBitmap.getWidth() + ", " + newBitmap.getHeight() + ") amplitude "  + current + "/" + (w * h) + " comparison result: " + compare + " (" + nbFrames + "/" + mParams.nbFrames + ")" +  " -  Faces: " + faces.length +  " - last movement: " + ((diff == 0)?"NOW":(diff + "s ago")));
                                                TVPrefs.variables.put("LAST_MOVEMENT_TIME", Long.toString(diff));
                                                TVPrefs.variables.put("MOVEMENT_AMPLITUDE", Integer.toString(compare));
                                            } else {
                                                nbFrames = 0;
                                                // With ignoreFrames 1, the first frame after start
                                                // is dropped and the second becomes the reference.
                                                if (startFrames >= mParams.ignoreFrames) {
                                                    TVLog.i(TAG, "First image captured");
                                                    replacePrevBmp(newBitmap);
                                                } else {
                                                    TVLog.i(TAG, "Ignoring image " + (startFrames + 1) + "/" + mParams.ignoreFrames);
                                                    startFrames++;
                                                }
                                            }

                                        }
                                        return true;
                                    } else {
                                        // Stop path: drop the reference, remove the preview view
                                        // on the UI thread, release the camera, then set stopped
                                        // so stopCapture can return.
                                        replacePrevBmp(null);
                                        TVPrefs.mainActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                layout.removeView(camPreview);
                                            }
                                        });
                                        mCamera.release();
                                        TVLog.i(TAG, "Camera capture stopped");
                                        stopped = true;
                                        return false;
                                    }
                                }

                                @Override
                                public boolean onFaces(Camera.Face[] faces) {
                                    // Same stop path as onImage, triggered by whichever callback
                                    // comes first.
                                    if (continueCapture) {
                                        return true;
                                    } else {
                                        replacePrevBmp(null);
                                        TVPrefs.mainActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                layout.removeView(camPreview);
                                            }
                                        });
                                        mCamera.release();
                                        TVLog.i(TAG, "Camera capture stopped");
                                        stopped = true;
                                        return false;
                                    }
                                }
                            });

                            // The view is attached on the main activity's UI thread.
                            TVPrefs.mainActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    layout.addView(camPreview);
                                }
                            });
                            TVLog.i(TAG, "Camera capture started");
                        } else continueCapture = false;
                    }
                }).startOnUiAndWait();
            } else continueCapture = false;
        }
    }

    /**
     * Recycles the old reference before replacing it; passing null just clears it.
     */
    private synchronized static void replacePrevBmp(Bitmap b) {
        if (prevBmp != null) prevBmp.recycle();
        prevBmp = b;
    }

    /**
     * Every movement refreshes the timer, but motionMessage is sent only on the change from idle
     * to active.
     */
    private synchronized static void moveNow() {
        lastMovement = SystemClock.elapsedRealtime();
        if (idle && mParams != null) {
            TVLog.i(TAG, "Leaving idle status");
            idle = false;
            sendKeys(mParams.motionMessage);
        }
    }

    /**
     * Counts a user action as movement on a new thread; does nothing until some capture has set
     * mParams.
     */
    public static void userAction() {
        TVLog.i(TAG, "Movement based on a user action");
        if (mParams != null) new Thread(new Runnable() {

            @Override
            public void run() {
                moveNow();
            }

        }).start();
    }


    /**
     * Holds sync while waiting, so a concurrent startCapture blocks. It polls every 10 ms for up
     * to 10 seconds; if no frame arrives to run the stop path, owner is cleared anyway after the
     * timeout.
     */
    public static void stopCapture(Object theOwner) {
        synchronized (sync) {
            if ((theOwner == owner) && (continueCapture)) {
                TVLog.i(TAG, "Stopping camera capture for owner " + owner);
                stopped = false;
                continueCapture = false;
                long t = SystemClock.elapsedRealtime();
                while ((!stopped) && (SystemClock.elapsedRealtime() - t) < 10*1000) {
                    TVUtils.threadSleep(10);
                }
                owner = null;
            }
        }
    }

    /**
     * Milliseconds since the last movement; before any start lastMovement is 0, so this is the
     * full elapsedRealtime.
     */
    public static long getLastMovementTime() {
        return (SystemClock.elapsedRealtime() - lastMovement);
    }

    /**
     * Keys go to the main activity on a new thread; an empty string only logs.
     */
    private static synchronized void sendKeys(final String keys) {
        if (!keys.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TVLog.i(TAG, "Sending keys: " + keys);
                    TVPrefs.mainActivity.sendKeyEventToActualElement(0, null, keys, true);
                }
            }).start();
        } else TVLog.i(TAG, "No keys to send");
    }

    /**
     * Returns the first front-facing camera, falls back to index 0 when none faces front, and
     * returns -1 when there are no cameras.
     */
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int nbCams = Camera.getNumberOfCameras();
        TVLog.i(TAG, "Device has " + nbCams + " cameras");

        if (nbCams > 0) {
            for (int i = 0; i < nbCams; i++) {
                Camera.getCameraInfo(i, info);
                TVLog.i(TAG, "Camera " + i + ": " + ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? "FRONT" : "BACK"));
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    TVLog.i(TAG, "Using camera " + i);
                    return i;
                }
            }
            return 0;
        } else return -1;
    }

    /**
     * Same search for a back-facing camera; the log labels every camera that is not front as BACK.
     */
    public static int getBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int nbCams = Camera.getNumberOfCameras();
        TVLog.i(TAG, "Device has " + nbCams + " cameras");

        if (nbCams > 0) {
            for (int i = 0; i < nbCams; i++) {
                Camera.getCameraInfo(i, info);
                TVLog.i(TAG, "Camera " + i + ": " + ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? "FRONT" : "BACK"));
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    TVLog.i(TAG, "Using camera " + i);
                    return i;
                }
            }
            return 0;
        } else return -1;
    }
}
