package com.ralleren.tvslide4droid;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

public class ELDesign extends ELBase {
    private static final String TAG = "ELDesign";

    /*
     * Class to handle background objects
     */

    public class XMLDesignBackground extends XMLDesignObjectG {

        public String nomImage;

        public XMLDesignBackground() {
            super();
            nomImage="";
        }

        public boolean isFileProtected(String filename) {
            // Backslashes in nomImage are turned into slashes before a case-insensitive match, so
            // "img\a.png" matches "IMG/a.png". The filename argument itself is not normalized.
            return filename.equalsIgnoreCase(nomImage.replace("\\", "/"));
        }

        public String getDetails() {
            String details = super.getDetails();
            return details;
        }

    }

    /*
     * Utility class: screen ratio for design resizing
     */
    public class ScreenRatio {

        float x;
        float y;

        /**
         * Defaults to force169 = true, which gives no scaling.
         */
        ScreenRatio(XMLDesign design, int originalWidth, int originalHeight) { this(design,originalWidth,originalHeight,true);  }

        ScreenRatio(XMLDesign design, int originalWidth, int originalHeight, boolean force169) {
            // When forced, both factors stay 1.0 whatever the sizes are.
            if (force169) {        // No scaling
                x=1.0f; y=1.0f;
            } else {
                if (design == null) {
                    // With no design, the real display size is used. For example, 1920 / 1280
                    // gives x = 1.5.
                    Point rds = TVUtils.getRealDisplaySize();
                    // This is float division, so an original size of 0 gives Infinity or NaN
                    // rather than an exception.
                    x = (float) rds.x / originalWidth;
                    y = (float) rds.y / originalHeight;
                } else {
                    x = (float) design.viewWidth / originalWidth;
                    y = (float) design.viewHeight / originalHeight;
                }
            }
        }

        /**
         * Both factors are compared exactly as floats.
         */
        public boolean isEqual(ScreenRatio obj) {
            return (this.x == obj.x && this.y == obj.y);
        }

    }

    /*
     * Class to play a design
     */

    public class DesignPlayer {

        private String TAG = "DesignPlayer";
        private XMLDesign design = null;

        // Send key codes to the interactive containers on current screen (except interactive container that sent the key code)

        void sendKeyToInteractiveContainer(XMLDesignText caller, int keyCode) {

            if (TVLog.logLevel>=2) TVLog.i("ELDesign/sendKeyToInteractiveContainer","Started");

            // Nothing is done until a page of this design has played. A negative or stale index
            // returns silently.
            if (design.lastPlayedPage<0 || design.lastPlayedPage>= design.pages.size()) return;

            XMLDesignPage page = design.pages.get(design.lastPlayedPage);

            for (int i = 0; i<page.objets.size(); i++) {
                XMLDesignObject dynobj = page.objets.get(i);
                // Type 6 objects are always cast to XMLDesignText. The caller is skipped so it
                // never receives its own key.
                if (dynobj.typeObjet == 6 && dynobj.objg != caller) {
                    final XMLDesignText objg = (XMLDesignText) (dynobj.objg);
                    // Bits 2 to 4 of the flags, mask 28, are read as one field valued 0 to 7. For
                    // example 17 & 28 = 16, and 16 / 4 = 4.
                    if (((objg.cont_ajusterLongueur & 28) / 4) == 4) {   // interactive container
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/sendKeyToInteractiveContainer","Interactive container found");
                        // Only containers bound to a different recordset than the caller are
                        // stepped. Same-recordset containers are left alone here.
                        if (objg.cont_numRecordSet != caller.cont_numRecordSet) {
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/sendKeyToInteractiveContainer","Container pages: " + objg.cont_Design.pages.size());
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_LEFT: {
                                    // Each key press starts its own thread, so this returns
                                    // without waiting for the page change. LEFT passes -1 with
                                    // extra flags, while RIGHT uses the no-argument overload.
                                    Runnable target = new Runnable() {
                                        @Override
                                        public void run() {
                                            objg.cont_Design.player.playNextPage(-1, false, true);
                                        }
                                    };
                                    (new Thread(target)).start();
                                    break;
                                }
                                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                                    Runnable target = new Runnable() {
                                        @Override
                                        public void run() {
                                            objg.cont_Design.player.playNextPage();
                                        }
                                    };
                                    (new Thread(target)).start();
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }

        // Play specific page in the interactive containers found on current screen

        void playSpecificInteractivePage(XMLDesignText caller, String pageNumber) {

            if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","playSpecificInteractivePage: "+pageNumber);

            final int page;
            // Text that is not a number, or any negative value, ends the call with no log. For
            // example "3" gives 3, while "-1" and "x" return.
            try {
                page = Integer.parseInt(pageNumber);
                if (page<0) return;
            } catch (Exception e) {
                return;
            }

            if (design.lastPlayedPage<0 || design.lastPlayedPage>= design.pages.size()) return;

            XMLDesignPage d_page = design.pages.get(design.lastPlayedPage);

            for (int i = 0; i<d_page.objets.size(); i++) {
                XMLDesignObject dynobj = d_page.objets.get(i);
                if (dynobj.typeObjet == 6 && dynobj.objg != caller) {
                    final XMLDesignText objg = (XMLDesignText) dynobj.objg;
                    if (((objg.cont_ajusterLongueur & 28) / 4) == 4) {   // interactive container

                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","Flag is ok");

                        // With a shared recordset the target jumps straight to the page. Otherwise
                        // the page number is used as the row passed to the caller's data lookup of
                        // its "RSS" field.
                        if (objg.cont_numRecordSet == caller.cont_numRecordSet) {

                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","Recordset is same");
                            Runnable target = new Runnable() {
                                @Override
                                public void run() {
                                    objg.cont_Design.player.playNextPage(page);
                                }
                            };
                            (new Thread(target)).start();

                        } else {
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","Recordset is different ("+objg.cont_numRecordSet+", "+caller.cont_numRecordSet+"), looking for RSS field");
                            if (objg.cont_Design != null) {
                                XMLDesignBDD c_bdd = caller.cont_Design.bdd;
                                XMLDesignBDD d_bdd = objg.cont_Design.bdd;
                                if (c_bdd != null && d_bdd != null) {
                                    String RSSname = c_bdd.getValue(page,"RSS");
                                    if (RSSname != null) {
                                        String RSSurl = null;
                                        try {
                                            // If the field holds "news", this yields the server
                                            // base followed by
                                            // medias/misc/cache/RSS/news/recordset.xml. If the
                                            // base cannot be built, a warning is logged and
                                            // nothing reloads.
                                            RSSurl = TVUtils.getURLBase(TVPrefs.tvServer)+"medias/misc/cache/RSS/"+RSSname+"/recordset.xml";
                                        } catch (Exception e) {
                                            TVLog.w("ELDesign/playSpecificInteractivePage","Couldn't get URL base from "+TVPrefs.tvServer+": "+e.toString());
                                        }
                                        if (RSSurl != null) {
                                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","RSS: "+RSSurl);
                                            // The file name and counter are changed on this thread
                                            // before the worker starts, so update() runs against
                                            // the new file.
                                            d_bdd.DonneesMDBFilename=RSSurl;
                                            d_bdd.delayCounter.resetCounter();
                                            // The dialog is shown before the reload thread is
                                            // started.
                                            TVUtils.displayProgressDialog(null, "SCRIPT");
                                            Runnable target = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This order matters. The data is reloaded, the
                                                    // pages are rebuilt from it, and the player is reset
                                                    // before playback restarts.
                                                    d_bdd.update(objg.cont_numRecordSet);
                                                    // One below cont_h, so a cont_h of 5 passes row 4.
                                                    int row = objg.cont_h-1;
                                                    rebuildContainerPages(objg, d_bdd, row);
                                                    objg.cont_Design.player.resetPage();
                                                    objg.cont_Design.player.playNextPage(-1);
                                                }
                                            };
                                            (new Thread(target)).start();
                                        }
                                    } else if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","RSS field not found");
                                }
                            }
                        }
                    }
                }
            }

        }

        /*
         * Playing code
         */

        // Stop and release specific object type

        private void freeObject(TVDesignView design, XMLDesignObject dynamicObjectParent) {
            // Defaults to isJustStop = true, which means stop only.
            freeObject(design,dynamicObjectParent,true);
        }

        /**
         * When isJustStop is false, image views are also emptied and hidden, cached bitmaps are
         * released, and containers are freed instead of stopped.
         */
        private void freeObject(TVDesignView design, XMLDesignObject dynamicObjectParent, boolean isJustStop) {
            final View oView = dynamicObjectParent.view;

            // Cancel timer
            if (dynamicObjectParent.objg.timer!=null) { dynamicObjectParent.objg.timer.cancel(); dynamicObjectParent.objg.timer = null; }

            // Object-specific actions
            switch (dynamicObjectParent.typeObjet) {
                case 1: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Background");

                    if (!isJustStop) {
                        if (oView != null) {
                            // The view is emptied on the UI thread, and this thread waits for it
                            // to finish. Only after that is the cache entry released, so the view
                            // no longer shows the bitmap.
                            BlockingOnUIRunnable biu = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                @Override
                                public void onRunOnUIThread() {
                                    final ImageView view = (ImageView) oView;
                                    view.setImageBitmap(null);
                                    view.setVisibility(View.GONE);
                                }
                            });
                            biu.startOnUiAndWait();
                        }
                        XMLDesignBackground objg = (XMLDesignBackground) (dynamicObjectParent.objg);
                        if (design != null) {
                            design.mediaCache.releaseObject(objg.nomImage,Bitmap.class);
                        }
                    }
                    break;
                }
                case 2: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Image - justStop: " + isJustStop);
                    if (!isJustStop) {
                        // Playlist views are stopped whether or not isJustStop is set. Plain image
                        // views are only cleared on a full release.
                        if (oView instanceof ImageView) {
                            BlockingOnUIRunnable biu = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                @Override
                                public void onRunOnUIThread() {
                                    final ImageView view = (ImageView) oView;
                                    view.setImageBitmap(null);
                                    view.setVisibility(View.GONE);
                                }
                            });
                            biu.startOnUiAndWait();
                            XMLDesignImage objg = (XMLDesignImage) (dynamicObjectParent.objg);
                            if (design != null) {
                                design.mediaCache.releaseObject(objg.nomImage, Bitmap.class);
                            }
                            if (objg.bmp != null) {
                                objg.bmp = null;
                            }
                        } else if (oView instanceof DesignPlayListView) {
                            DesignPlayListView dplView = (DesignPlayListView) oView;
                            dplView.stop();
                        }
                    } else if (oView instanceof DesignPlayListView) {
                        DesignPlayListView dplView = (DesignPlayListView) oView;
                        dplView.stop();
                    }
                    break;
                }
                case 3: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Anim");
                    if (oView != null) {
                        XMLDesignAnim oAnim = (XMLDesignAnim) dynamicObjectParent.objg;
                        // Only anims with transparent == 1 are treated as TVAnimView. stop() gets
                        // true on a full release.
                        if (oAnim.transparent == 1) {
                            TVAnimView animView = (TVAnimView) oView;
                            animView.stop(!isJustStop);
                        }
                    }
                    break;
                }
                case 4: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Video "+ dynamicObjectParent.objg.finalName);
                    if (oView != null) {
                        // Video is stopped in both modes. A TVLayout wrapper is unwrapped to its
                        // first child for the surface and texture players, while the YouTube and
                        // camera checks test the outer view.
                        BlockingOnUIRunnable biu = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                            @Override
                            public void onRunOnUIThread() {
                                View ov = oView;
                                if (oView instanceof TVLayout) {
                                    ov = ((TVLayout) oView).getChildAt(0);
                                }
                                if (ov instanceof TVSurfacePlayer) {
                                    TVSurfacePlayer player = (TVSurfacePlayer)ov;
                                    player.stopVideo();
                                } else if (ov instanceof TVTexturePlayer) {
                                    TVTexturePlayer player = (TVTexturePlayer)ov;
                                    player.stopVideo();
                                } else if (oView instanceof TVYoutubePlayer) {
                                    TVYoutubePlayer player = (TVYoutubePlayer)oView;
                                    player.stop();
                                } else if (oView instanceof TVVLCYouTubePlayer) {
                                    TVVLCYouTubePlayer player = (TVVLCYouTubePlayer)oView;
                                    player.stop();
                                } else if (oView instanceof TVIFrameYouTubePlayer) {
                                    TVIFrameYouTubePlayer player = (TVIFrameYouTubePlayer)oView;
                                    player.stop();
                                } else if (oView instanceof TVExoYouTubePlayer) {
                                    TVExoYouTubePlayer player = (TVExoYouTubePlayer)oView;
                                    player.stop();
                                } else if (oView instanceof CamTextureView) {
                                    CamTextureView camTextureView = (CamTextureView)oView;
                                    camTextureView.stop();
                                }
                            }
                        });
                        biu.startOnUiAndWait();
                        if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseOject: Video stopped");
                    } else {
                        TVLog.w(TAG, "WARNING: Video object has no view!");
                    }
                    break;
                }
                case 5: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Audio");
                    XMLDesignSon objg = (XMLDesignSon) dynamicObjectParent.objg;
                    // Audio is released even on a plain stop. Nulling the player makes a repeated
                    // call do nothing.
                    if (objg.player != null) {
                        objg.player.release();
                        objg.player = null;
                    }
                    break;
                }
                case 6: {
                    XMLDesignText objg = (XMLDesignText) dynamicObjectParent.objg;
                    // A container without a nested design or player is skipped.
                    if (objg.cont_Design != null && objg.cont_Design.player != null) {
                        if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Container");
                        if (isJustStop) {
                            objg.cont_Design.player.stop();
                        } else {
                            objg.cont_Design.player.free();
                        }
                    }
                    break;
                }
                default:
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: No action");
                    break;
            }
        }

        // Initial horizontal/vertical position in screen

        private void initPosition(XMLDesignObject dynamicObjectParent, ScreenRatio ratio) {
            final View view = dynamicObjectParent.view;
            if (view != null) {
                // Position is set on the UI thread, and this thread waits until it is applied.
                BlockingOnUIRunnable biu = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        // Stored offsets are scaled by the screen ratio. For example, dx 100 with
                        // ratio.x 1.5 places the view at x = 150.
                        view.setX(dynamicObjectParent.objg.dx * ratio.x);
                        view.setY(dynamicObjectParent.objg.dy * ratio.y);
                    }
                });
                biu.startOnUiAndWait();
            }
        }

        // Shortcut with the last flag set to false
        private void applyAnimation(XMLDesign design, TVDesignView playerView, XMLDesignObject dynamicObjParent, boolean beforePlaying) {
            applyAnimation(design,playerView,dynamicObjParent,beforePlaying,false);
        }

    }

}
