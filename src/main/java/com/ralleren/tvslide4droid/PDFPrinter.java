/*
 * Renders each page of a PDF file with PdfiumCore and sends every page as a JPEG to
 * TVUtils.printStreamFTP. Opening goes from a file descriptor to a document, and each failed step
 * logs a warning and skips the rest. The cleanup at the end closes the document, the descriptor
 * and the bitmap, for whichever of them were created. One bitmap is shared across pages and is
 * replaced only when the page size changes.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class PDFPrinter {
    private static final String TAG = "PDFPrinter";

    static boolean printPDF(String file) {
        TVLog.i(TAG, "Printing " + file);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        ParcelFileDescriptor fil = null;
        PdfDocument pdfDocument = null;
        PdfiumCore pdfiumCore = new PdfiumCore(TVPrefs.mainActivity);
        File pdfFile = new File(file);
        String pdfName = TVUtils.getFileName(file);
        Bitmap mBitmap = null;

        // A null or empty name from TVUtils.getFileName, or a missing file, skips all rendering
        // and goes straight to cleanup.
        if (pdfName == null || pdfName.isEmpty() || !pdfFile.exists()) {
            TVLog.w(TAG, "File " + file + " does not exist");
        } else {
            try {
                // Any exception here leaves fil null, which the check below reports.
                fil = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
            }
            if (fil == null) {
                TVLog.w(TAG, "Cannot create ParcelFileDescriptor");
            } else {
                try {
                    pdfDocument = pdfiumCore.newDocument(fil);
                } catch (Exception ignored) {
                }
                if (pdfDocument == null) {
                    TVLog.w(TAG, "Cannot create PDF document");
                } else {
                    int pagesNum = pdfiumCore.getPageCount(pdfDocument);
                    for (int pageIndex = 0; pageIndex < pagesNum; ++pageIndex) {
                        // The page is opened before its size is read or it is rendered.
                        pdfiumCore.openPage(pdfDocument, pageIndex);
                        int width = pdfiumCore.getPageWidth(pdfDocument, pageIndex);
                        int height = pdfiumCore.getPageHeight(pdfDocument, pageIndex);
                        TVLog.i(TAG, "Page " + pageIndex + ": " + width + "x" + height);
                        // Pages of the same size reuse the bitmap, and a new size recycles the old
                        // one first, so at most one page bitmap is held at a time.
                        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
                            if (mBitmap != null) mBitmap.recycle();
                            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }
                        // ARGB_8888 - best quality, high memory usage, higher possibility of OutOfMemoryError
                        // RGB_565 - little worse quality, twice less memory usage
                        pdfiumCore.renderPageBitmap(pdfDocument, mBitmap, pageIndex, 0, 0,
                                mBitmap.getWidth(), mBitmap.getHeight());
                        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                        // JPEG at quality 80; the whole page is held in memory as bytes before it
                        // is streamed out.
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpegStream);
                        byte[] array = jpegStream.toByteArray();
                        try {
                            jpegStream.close();
                        } catch (Exception e) {
                        }
                        ByteArrayInputStream is = new ByteArrayInputStream(array);
                        // Each page goes out under its own name, the file name with the zero-based
                        // page index appended, so the first page gets the suffix 0.
                        TVUtils.printStreamFTP(pdfName + pageIndex, is);
                    }
                }
            }
        }
        // The document is closed before the descriptor it was opened from.
        if (pdfDocument != null) {
            try {
                pdfiumCore.closeDocument(pdfDocument); // important!
            } catch (Exception e) {
                TVLog.w(TAG, "Error while closing PDF renderer: " + e.toString());
            }
        }
        if (fil != null) {
            try {
                fil.close();
            } catch (Exception e) {
                TVLog.w(TAG, "Error while closing parcel file desc: " + e.toString());
            }
        }
        if (mBitmap != null) {
            mBitmap.recycle();
        }

        return false;
    }
}
