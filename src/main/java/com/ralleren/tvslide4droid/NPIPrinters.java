/*
 * Prints a bitmap on a printer reached through NPrinterLib, on a new background thread that locks
 * the class so print jobs run one after another. The job lists the printers, opens the first one,
 * starts a document, prints the scaled image and a feed string, then ends the document and closes
 * the printer. The static finished, status and cmd fields are shared between the job thread and
 * the NCallback: resetStatus sets the command code to wait for, the callback records each status,
 * and waitForFinished polls until a matching callback arrives or time runs out.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;

import npi.sdk.NCallback;
import npi.sdk.NPrinterLib;
import npi.sdk.data.NString;

public class NPIPrinters {
    private static final String TAG = "NPIPrinters";

    /**
     * 576 pixels; every printed image is scaled to this width.
     */
    private static final int printerWidth = 72*8;

    private static NPrinterLib lib = null;
    private static String printerName = "PRT001";
    private static boolean finished = false;
    private static int status = -1;
    private static int cmd = -1;

    private static void resetStatus() {
        resetStatus(-1);
    }

    private static void resetStatus(int cmd) {
        NPIPrinters.finished = false;
        NPIPrinters.status = -1;
        NPIPrinters.cmd = cmd;
    }

    /**
     * Polls every 100 ms for up to 5 s, and also stops when TVUtils.threadSleep returns true;
     * returns the last status seen, or -1 when no callback arrived since the reset.
     */
    private static int waitForFinished() {
        long startTime = System.currentTimeMillis();

        while (!finished) {
            if (System.currentTimeMillis() - startTime < 5000) {
                if (TVUtils.threadSleep(100)) {
                    break;
                }
            } else {
                break;
            }
        }
        TVLog.i(TAG, "Status: " + status);
        return status;
    }

    public static void printBitmap(final Context context, final Bitmap bmp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (NPIPrinters.class) {
                lib = new NPrinterLib(context);

                NString list = new NString("");
                int count = lib.NEnumPrinters(list, null);
                String[] printers = list.getValue().split(",");
                TVLog.i(TAG, "Printers: " + count + " - " + list.getValue());
                // An empty list splits into one empty string, so the previous printerName
                // (initially PRT001) is kept.
                if (printers.length > 0 && !printers[0].isEmpty()) printerName = printers[0];
                TVLog.i(TAG, "Printing on " + printerName);
                // Reset before NOpenPrinter so that a fast callback for command 5 is not cleared
                // afterwards.
                resetStatus(5);
                lib.NOpenPrinter(printerName, new NCallback() {
                    @Override
                    public void onFinished(String pName, int cmd, int status, int user) {
                        TVLog.i(TAG, pName + " - " + cmd + " - " + status + " - " + user);
                        NPIPrinters.status = status;
                        // The status is stored for every callback, but finished is set only when
                        // no command is expected (-1) or the codes match.
                        if (NPIPrinters.cmd >= 0 && cmd != NPIPrinters.cmd) return;
                        finished = true;
                    }
                });
                TVLog.i(TAG, "Open result: " + waitForFinished());
                resetStatus();
                lib.NStartDoc(printerName, null);
                String feed = "1B61001B4A801B6D1B40";
                // Keeps the aspect ratio at the fixed width: a 1920x1080 bitmap gives
                // 1080*576/1920 = 324 rows.
                int new_height = (bmp.getHeight() * printerWidth) / bmp.getWidth();
                Bitmap bw = TVUtils.scaleBitmap(bmp, printerWidth, new_height);
                TVLog.i(TAG, "Printing image size "+ printerWidth +"x" + new_height);
                lib.NImagePrint(printerName, bw, bw.getWidth(), bw.getHeight(), (byte) 1, null);
                lib.NPrint(printerName, feed, feed.getBytes().length, null);

                // Reset before NEndDoc for the same reason as before opening, now waiting for
                // command 3.
                resetStatus(3);
                lib.NEndDoc(printerName);
                TVLog.i(TAG, "End result: " + waitForFinished());
                TVLog.i(TAG, "Close: " + lib.NClosePrinter(printerName));
                bw.recycle();
                lib = null;
                }
            }
        }).start();
    }
}
