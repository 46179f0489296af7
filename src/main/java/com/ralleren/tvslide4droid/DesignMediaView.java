/*
 * Plays a list of videos, images and PDF files one after another inside this layout. addMedia
 * sorts each path by file type and wraps it in a Media subclass. play starts a thread that calls
 * playNextMedia, then waits until a first media is shown or the list has run out. playNextMedia
 * builds the next media's view, swaps it in for the previous one, starts it, and schedules a Timer
 * for the following step when the media has a positive duration; PDFs and videos also advance
 * through their own loop or finish callbacks. stop and free take playSync, cancel the timer, wait
 * for any advance still running, and release the shown media, while index, playedMedia and playing
 * are shared across all these threads.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ralleren.tvslide4droid.util.VideoUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DesignMediaView extends TVBaseLayout {
    private static final String TAG = "DesignMediaView";
    /**
     * Type codes stored in Media.type by each subclass constructor.
     */
    private static final int MEDIA_IMAGE = 0;
    private static final int MEDIA_VIDEO = 1;
    private static final int MEDIA_PDF = 2;
    private static final int MEDIA_UNSUPPORTED = -1;
    /**
     * View size taken from the constructor, used to size decoded images and the PDF render bitmap.
     */
    int vw, vh;
    TVProgressListener callback;

    /**
     * Prefixed to every media path when a file is loaded.
     */
    private String localRoot = TVPrefs.localRoot;

    /**
     * duration is the delay in milliseconds handed to Timer.schedule; zero or less means no timer
     * is set.
     */
    public static class MediaParams {
        long duration;
    }
    /**
     * prepareView must leave view set for the media to be shown; playNextMedia treats a view still
     * null after prepareView as a media to skip.
     */
    private static class Media {
        int type;
        String path;
        MediaParams params;
        View view = null;
        boolean firstPageReady = false;

        public Media(String path, MediaParams params) {
            this.path = path;
            this.params = params;
        }

        public void prepareView() {
            firstPageReady = false;
        }

        public void play() {}

        public void stop() {}

        public void free() {
            view = null;
        }
    }

    private class PDFMedia extends Media {
        private static final String TAG = "DesignMediaView/PDFMedia";
        private DesignPDFView.Params pdfParams;

        public PDFMedia(String path, MediaParams params) {
            super(path, params);
            type = MEDIA_PDF;
            pdfParams = new DesignPDFView.Params();
            pdfParams.pageDuration = params.duration;
        }

        @Override
        public void prepareView() {
            super.prepareView();
            DesignPDFView pdfView = new DesignPDFView(context, new DesignPDFView.Callback() {
                @Override
                public void hasLooped() {
                    playNextMedia();
                }

                @Override
                public void pageReady() {
                }
            });
            // Rebuilt on each prepare so pageDuration follows the current params.duration, which
            // may be an object shared with other media.
            pdfParams = new DesignPDFView.Params();
            pdfParams.pageDuration = params.duration;
            // superSampling is read as a percentage of the view size: with vw 1920, a value of 150
            // gives a 2880-pixel-wide bitmap.
            final int _vw = (int) (vw * pdfParams.superSampling / 100.0f);
            final int _vh = (int) (vh * pdfParams.superSampling / 100.0f);
            pdfView.setImageBitmap(Bitmap.createBitmap(_vw, _vh, Bitmap.Config.ARGB_8888));
            pdfView.prepareFirstPage(localRoot + path, pdfParams);
            view = pdfView;
        }

        @Override
        public void play() {
            super.play();
            ((DesignPDFView)view).playPDFFile(localRoot + path, pdfParams, false);
        }

        @Override
        public void stop() {
            if (view != null) {
                ((DesignPDFView) view).stopPlayBack();
            }
        }

        @Override
        public void free() {
            stop();
            super.free();
        }
    }

    /**
     * bitmap is kept between prepares until free recycles it; ratio false stretches the image to
     * the view (FIT_XY), true keeps its aspect ratio (FIT_CENTER).
     */
    private class ImageMedia extends Media {
        Bitmap bitmap = null;
        boolean ratio = false;

        public ImageMedia(String path, MediaParams params) {
            super(path, params);
            type = MEDIA_IMAGE;
        }

        @Override
        public void prepareView() {
            super.prepareView();
            if (view == null) {
                if (bitmap == null) {
                    bitmap = TVUtils.loadBitmap(localRoot + path, vw, vh);
                }
                if (!playing) {
                    free();
                }

                // When loading fails, view stays null and playNextMedia skips this image.
                if (bitmap != null) {
                    TVLog.i(TAG, "Bitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    // playNextMedia reads m.view as soon as prepareView returns, so the ImageView
                    // is built and assigned inside a call that waits for the UI work.
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                        @Override
                        public void onRunOnUIThread() {
                            ImageView iv = new ImageView(context);
                            if (!ratio) {
                                TVLog.i(TAG, "Image scale type FIT XY");
                                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                            else {
                                TVLog.i(TAG, "Image scale type FIT CENTER");
                                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                            iv.setImageBitmap(bitmap);
                            view = iv;
                        }
                    }).startOnUiAndWait();
                }
            }
        }

        @Override
        public void play() {
            super.play();
        }

        @Override
        public void stop() {
            super.play();
        }

        /**
         * Recycling drops the decoded pixels, so the next prepareView loads the file again.
         */
        @Override
        public void free() {
            stop();
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            super.free();
        }
    }


    /**
     * Duration is forced to zero so no Timer is scheduled; the player's onFinished callback moves
     * on to the next media.
     */
    private class VideoMedia extends Media {
        private static final String TAG = "DesignMediaView/VideoMedia";

        public VideoMedia(String path, MediaParams params) {
            // Its own params, as addMedias hands one object to every media.
            super(path, new MediaParams());
            type = MEDIA_VIDEO;
            this.params.duration = 0;
        }

        @Override
        public void prepareView() {
            super.prepareView();
            // A new player is made on every prepare; the one from the earlier turn is stopped by
            // free.
            TVTexturePlayer player = new TVTexturePlayer(context, VideoUtils.getVideoAPI());
            player.setTVVideoListener(new TVProgressListener() {
                @Override
                public void onFinished(int skipped) {
                    playNextMedia();
                }

                @Override
                public void onProgress(float time, long pos) {
                    TVLog.i(TAG, "Video playback " + time + "/" + pos + "");
                }
            });
            view = player;
        }

        @Override
        public void play() {
            super.play();
            ((TVTexturePlayer)view).playVideo(localRoot + path, params.duration);
        }

        @Override
        public void stop() {
            if (view != null) {
                ((TVTexturePlayer) view).stopVideo();
            }
        }

        @Override
        public void free() {
            stop();
            super.free();
        }
    }

    /**
     * playSync guards play, stop and free only. playNextMedia runs on the starter thread, Timer
     * threads and player callback threads, one call at a time.
     */
    private ArrayList<Media> mediaList = new ArrayList<>();
    /**
     * Media currently on screen; replaced by playNextMedia and cleared by stop.
     */
    private Media playedMedia = null;
    /**
     * Position of the next media to prepare; set back to 0 when it reaches the list size.
     */
    private int index = 0;
    private final Object playSync = new Object();
    /**
     * Holds only the most recently scheduled Timer, which is the one stop cancels.
     */
    private Timer mediaTimer = null;
    private boolean loop = false;
    /**
     * Set by play and cleared by stop; playNextMedia keeps looking for a media only while it is
     * true.
     */
    boolean playing = false;
    /**
     * True while playNextMedia runs; stop spins on it so it never frees a media in the middle of a
     * swap.
     */
    boolean playingNextMedia = false;
    /**
     * play polls this to know a first media is displayed or the list has ended.
     */
    private boolean firstMediaReady;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        TVLog.i(TAG, "detached from window, parent: " + getParent());
        // onDetachedFromWindow runs on the UI thread, while free goes through stop, which spins on
        // playingNextMedia and waits for view removal through startOnUiAndWait, so the work runs
        // on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                free();
            }
        }).start();
    }

    /**
     * Each path gets the same params object, so images and PDFs added together share one duration
     * value.
     */
    public void addMedias(String[] pathList, MediaParams params) {
        TVLog.i(TAG, "Adding " + pathList.length + " medias, duration " + params.duration);
        for (int i = 0; i < pathList.length; i++) {
            addMedia(pathList[i], params);
        }
    }

    public void addMedia(String path, MediaParams params) {
        Media m = null;

        // Video is checked first, then image, then PDF; a path matching none of them is logged and
        // dropped.
        if (TVUtils.isVideoFile(path)) {
            TVLog.i(TAG, "addMedia Video: " + path);
            m = new VideoMedia(path, params);
        }
        else if (TVUtils.isImageFile(path)) {
            TVLog.i(TAG, "addMedia Image: " + path);
            m = new ImageMedia(path, params);
        }
        else if (TVUtils.isPDFFile(path)) {
            TVLog.i(TAG, "addMedia PDF: " + path);
            m = new PDFMedia(path, params);
        }
        else {
            TVLog.w(TAG, "addMedia " + path + " type unsupported");
        }
        if (m != null) {
            mediaList.add(m);
        }
    }

    /**
     * loop is updated even when already playing; in that case the method returns without waiting.
     */
    public void play(boolean loop_) {
        synchronized (playSync) {
            TVLog.i(TAG, "play");
            loop = loop_;
            firstMediaReady = false;
            if (!playing) {
                playing = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playNextMedia(); // doit s'arrêter seul si il n'y a rien
                    }
                }).start();
                while (!firstMediaReady && !TVUtils.threadSleep(1)) ;
            }
            TVLog.i(TAG, "The first media is ready to be displayed");
        }
    }

    /**
     * playing is cleared first so playNextMedia's loop exits; then the timer is cancelled, any
     * running advance is awaited, and only then is the shown view removed and freed.
     */
    public void stop() {
        synchronized (playSync) {
            TVLog.i(TAG, "stop");
            if (playing) {
                playing = false;

                // attention ya des while bloquants ici il faut les liberer
                try {                        if (mediaTimer != null) {
                    mediaTimer.cancel();
                }
                } catch (Exception e) {
                }
                while (playingNextMedia) {
                    TVUtils.threadSleep(1);
                }
                if (playedMedia != null) {
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                        @Override
                        public void onRunOnUIThread() {
                            removeView(playedMedia.view);
                        }
                    }).startOnUiAndWait();           playedMedia.free();
                    playedMedia = null;
                }
            }
            TVLog.i(TAG, "stop finished");
        }
    }

    /**
     * Frees every media in mediaList but keeps them in the list; the nested stop call can take
     * playSync again because Java monitors are reentrant.
     */
    public void free() {
        TVLog.i(TAG, "free");
        synchronized (playSync) {
            stop();
            for (int i = 0; i < mediaList.size(); i++) {
                mediaList.get(i).free();
            }
            TVLog.i(TAG, "free finished");
        }
    }

    /**
     * Synchronized on this, not on playSync, so calls from the starter thread, Timer threads and
     * player callbacks run one at a time. Loops over media until one yields a view or playing
     * turns false, and returns true only if a media was started.
     */
    private synchronized boolean playNextMedia() {
        playingNextMedia = true;
        boolean ret = false;
        while (playing && !ret) {
            // With three media, index 3 resets to 0 and reports onFinished(1); without loop the
            // method breaks out and returns false, with loop it goes on from media 0.
            if (index >= mediaList.size()) {
                firstMediaReady = true;
                index = 0;
                if (callback != null) {
                    callback.onFinished(1);
                }
                // The isEmpty check keeps a looping empty list from reaching mediaList.get(0).
                if (!loop || mediaList.isEmpty()) {
                    break;
                }
            }
            final Media m = mediaList.get(index++);
            String log = "Play Next Media (" + (index - 1) + "): " + m.path + " duration " + m.params.duration + " ";
            m.prepareView();
            if (m.view != null) {
                // The new view is appended last, drawn above the old one, and the old one is
                // removed only afterwards, so no empty frame shows between media.
                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        addView(m.view, getChildCount());
                        if (playedMedia != null) {
                            removeView(playedMedia.view);
                            playedMedia.free();
                        }
                    }
                }).startOnUiAndWait();
                playedMedia = m;
                playedMedia.play();
                ret = true;
                firstMediaReady = true;
                // Only media with a positive duration get a timer; an image with duration 5000
                // moves on after 5 s, while a video, whose duration is 0, waits for its own
                // callback.
                if (playedMedia.params.duration > 0) {
                    mediaTimer = new Timer(m.path);
                    mediaTimer.schedule(new MediaTimerTask(), playedMedia.params.duration);
                }
                log += "(PLAYING)";
            }
            else {
                log += "(SKIPPING)";
            }
            TVLog.i(TAG, log);

        }
        playingNextMedia = false;
        return ret;
    }

    /**
     * A false result from playNextMedia means the list ended without loop or playback stopped,
     * which is reported as onFinished(0).
     */
    private class MediaTimerTask extends TimerTask {
        public void run() {
            if (!playNextMedia()) {
                if (callback != null) {
                    callback.onFinished(0);
                }
            }
        }
    }

    /**
     * vw and vh are kept for media sizing, and the listener receives the end-of-list and stop
     * reports.
     */
    public DesignMediaView(Context context_, boolean fullScreen_, int x, int y, int vw_, int vh_, TVProgressListener callback_) {
        super(context_, fullScreen_, x, y, vw_, vh_);
        vw = vw_;
        vh = vh_;
        callback = callback_;
    }
}
