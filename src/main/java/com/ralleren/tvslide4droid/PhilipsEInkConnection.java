/*
 * Binds to an external e-paper display service over AIDL, learns the panel resolution and sends
 * bitmaps to it as JPEG files. Build constructs the connection, which binds the service.
 * onServiceConnected then runs a background sequence that registers a PhilipsEInkReceiver as
 * callback, waits for readiness, requests device info and finally sets connected, which Build
 * polls before setting the TVPrefs virtual resolution. Every request follows the same order:
 * prepare the receiver for the reply action, call the AIDL method, then block in getAnswer. The
 * receiver holds one expected action, so only one reply can be awaited at a time.
 */
package com.ralleren.tvslide4droid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;

import com.example.epdservice.IEPDAidlInterface;

import java.io.FileOutputStream;

public class PhilipsEInkConnection {
    private static final String TAG = "PhilipsEInkConnection";

    private volatile IEPDAidlInterface mIEPDAidlInterface;
    private volatile boolean connected = false;
    private final Context context;
    /**
     * Panel size defaults, kept when no device info arrives, apart from the px30 fallback.
     */
    private int width = 3200;
    private int height = 1800;

    /**
     * 120000 ms, the longest Build waits for the connected flag.
     */
    public static final long TIMEOUT = 1000 * 60 * 2;
    PhilipsEInkReceiver receiver = new PhilipsEInkReceiver();
    private static final String eInkFileName = "eInk.jpg";

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // A background thread waits up to 5 s for readiness, then up to 10 s for
        // device info. connected turns true only after both waits, and Build waits on that flag.
        public void onServiceConnected(ComponentName name, final IBinder service) {
            new Thread(new Runnable() {
                public void run() {
            // Prepared before the callback is registered, because prepare clears answer and would
            // erase a ready reply that arrived first.
            receiver.prepare("android.epdservice.action.RSP_READY");
            new Thread(new Runnable() {
                public void run() {

                    //get the AIDL
                    mIEPDAidlInterface = IEPDAidlInterface.Stub.asInterface(service);
                    try {
                        //register the callback
                        mIEPDAidlInterface.registerCallback(receiver);
                    } catch (Exception e) {
                        TVLog.i(TAG, "Failed to register callback: " + e.toString());
                    }
                }
            }).start();
            TVLog.i(TAG, "Device: " + Build.DEVICE);
            TVLog.i(TAG, "Waiting for device ready");
            // Waits up to the receiver's default 5 s; on null it only logs and carries on to the
            // device-info request.
            Intent ready = receiver.getAnswer();
            if (ready == null) {
                TVLog.i(TAG, "Failed to get device ready");
            }
            TVLog.i(TAG, "Device ready");
            // 10 s allowance, prepared before getEPDInfo is issued from its own thread, for the
            // same reason as the ready wait.
            receiver.prepare("android.epdservice.action.RSP_GETDEVICEINFO", 10000);
            new Thread(new Runnable() {
                public void run() {

                    //invoke the AIDL function
                    try {
                        TVLog.i(TAG, "Getting device info");
                        mIEPDAidlInterface.getEPDInfo();
                    } catch (Exception e) {
                        TVLog.w(TAG, "Error requesting EPD Info: " + e.toString());
                    }
                }
            }).start();
            TVLog.i(TAG, "Waiting for answer");
            Intent info = receiver.getAnswer();
            if (info != null) {
                width = info.getIntExtra("panelW", 3200);
                height = info.getIntExtra("panelH", 1800);
                TVLog.i(TAG, "Resolution: " + width + "x" + height);
            } else {
                TVLog.w(TAG, "Failed to get device info, using device name instead");
                // Without device info, a device name containing px30 gets 1600x1200, and any other
                // device keeps the current width and height.
                if (Build.DEVICE.toLowerCase().contains("px30")) {
                    width = 1600;
                    height = 1200;
                }
            }
            // Set last so that Build reads the final width and height.
            connected = true;
                }
            }).start();
        }

        public void onServiceDisconnected(ComponentName name) {
            TVLog.i(TAG, "Disconnected");
            connected = false;
            mIEPDAidlInterface = null;
        }
    };

    public PhilipsEInkConnection(Context context) throws Exception {
        this.context = context;
        TVLog.i(TAG, "Binding service");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService"));
        // A failed bind is unbound and thrown as an exception, which Build turns into a null
        // result.
        if (!context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            context.unbindService(mServiceConnection);
            throw new Exception("Unable to bind service");
        }
    }

    public static PhilipsEInkConnection Build(Context context) {
        PhilipsEInkConnection eink = null;

        try {
            eink = new PhilipsEInkConnection(context);
        } catch (Exception e) {
            TVLog.w(TAG, "Error: " + e.toString());
            eink = null;
        }
        if (eink != null) {
            TVLog.i(TAG, "Waiting for connection");
            long millis = System.currentTimeMillis();
            // Once the timeout passes, Build goes on with the resolution as it stands.
            while (!eink.isConnected() && ((System.currentTimeMillis() - millis) < TIMEOUT)) {
                TVUtils.threadSleep(10);
            }
            Point screenSize = TVUtils.getRealDisplaySize();
            // A landscape screen takes the panel size as is, while a portrait screen swaps it:
            // 3200x1800 becomes virtual 1800x3200.
            if (screenSize.x > screenSize.y) {
                TVPrefs.virtualResX = eink.width;
                TVPrefs.virtualResY = eink.height;
            } else {
                TVPrefs.virtualResX = eink.height;
                TVPrefs.virtualResY = eink.width;
            }
            TVLog.i(TAG, "Virtual resolution: " + TVPrefs.virtualResX + "x" + TVPrefs.virtualResY);
            TVPrefs.mainActivity.moveBaseLayout();
        }

        return eink;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void disconnect() {
        context.unbindService(mServiceConnection);
    }

    public Point getResolution() {
        return new Point(width, height);
    }

    public int sendImage(String path) {
        int res = -1;
        long millis = System.currentTimeMillis();
        // Waits up to 5 s, polling every 1 ms, and stops as soon as the interface is set or
        // connected is true.
        while (((System.currentTimeMillis() - millis) < 5000) && (mIEPDAidlInterface == null) && !connected) {
            TVUtils.threadSleep(1);
        }
        // Prepared before the call, since prepare clears answer and would erase a reply that
        // arrived during sendImage; allows 30 s.
        receiver.prepare("android.epdservice.action.RSP_SENDIMAGE", 1000 * 30);
        try {
            res = mIEPDAidlInterface.sendImage(path, 0, 0, width, height, true, 1);
        } catch (Exception e) {
            TVLog.w(TAG, "Error sending image: " + e.toString());
        }
        // The reply only ends the wait; the returned value is the AIDL call's own result, or -1 if
        // it threw.
        receiver.getAnswer();
        return res;
    }

    public int sendBitmap(Bitmap bitmap) {
        int res = -1;
        try {
            TVLog.i(TAG, "Scaling bitmap to eInk size: " + width + "x" + height + " vs " + bitmap.getWidth() + "x" + bitmap.getHeight());
            // Scales to the virtual resolution: with a virtual size of 1800x3200, a 1080x1920
            // bitmap scales by about 1.667 on both axes.
            float ratioX = (float) TVPrefs.virtualResX / bitmap.getWidth();
            float ratioY = (float) TVPrefs.virtualResY / bitmap.getHeight();
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, 0, 0);
            // A 90 or 270 rotation swaps the axes, so a 1800x3200 portrait image comes out
            // 3200x1800, the default panel width and height.
            if (TVPrefs.virtualResX < TVPrefs.virtualResY) {
                // Portrait
                if (TVPrefs.screenOrientation == 2) {
                    TVLog.i(TAG, "Portrait");
                    scaleMatrix.postRotate(270);
                } else {
                    TVLog.i(TAG, "Inverted Portrait");
                    scaleMatrix.postRotate(90);
                }
            } else {
                if (TVPrefs.screenOrientation == 3) {
                    TVLog.i(TAG, "Inverted Landscape");
                    scaleMatrix.postRotate(180);
                } else {
                    TVLog.i(TAG, "Landscape");
                }
            }
            Bitmap convertedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
            // The JPEG is written to one fixed file under localRoot, overwritten each time and
            // sent by path.
            try (FileOutputStream stream = new FileOutputStream(TVPrefs.localRoot + eInkFileName)) {
                if (convertedBitmap != null) {
                    TVLog.i(TAG, "Saving eInk bitmap");
                    convertedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    convertedBitmap.recycle();
                } else {
                    TVLog.i(TAG, "Saving original bitmap");
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }
                TVLog.i(TAG, "Sending bitmap to eInk display");
                res = sendImage(TVPrefs.localRoot + eInkFileName);
                TVLog.i(TAG, "Result sending to eInk: " + res);
            } catch (Exception e) {
                TVLog.i(TAG, "Failed to compress bitmap: " + e.toString());
            }
        } catch (Exception e) {
            TVLog.w(TAG, "Failed to send image to eInk: " + e.toString());
        }
        return res;
    }

    public void powerOff(int time_sec) {
        try {
            TVLog.i(TAG, "Trying to power off device, duration " + time_sec);
            // If the interface is null or the call throws, the failure is only logged.
            mIEPDAidlInterface.powerOff(time_sec);
            return;
        } catch (Exception ignored) {
            TVLog.w(TAG, "Failed to power off device: " + ignored.toString());
        }
    }
}
