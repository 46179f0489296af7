package com.ralleren.tvslide4droid;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

public class ELDesign  extends ELBase{
    private static final String TAG = "ELDesign";
    XMLDesign xmlDesign = null;

    /**
     * The script engine running the objects' event scripts.
     */
    final TVScriptEngine scriptEngine = new TVScriptEngine(this);

    public class ScreenRatio {
        float x;
        float y;

        /**
         * This defaults to ratio mode, which gives a 1:1 scale.
         */
        ScreenRatio(XMLDesign design,int bgW, int bgH) {
            this(design, bgW, bgH, true);
        }

        ScreenRatio(XMLDesign design,int bgW, int bgH, boolean ratio) {
            if (ratio) {
                x = 1.0f;
                y = 1.0f;
            } else {
                // The scale is the display size, or the design view size, over the background
                // size. For example, 1920x1080 over 960x540 gives 2.0 and 2.0.
                if (design == null) {
                    Point ds = TVUtils.getRealDisplaySize();
                    x = (float) ds.x / bgW;
                    y = (float) ds.y / bgH;
                } else {
                    x = (float) design.viewWidth / bgW;
                    y = (float) design.viewHeight / bgH;
                }
            }
        }

        public boolean isEqual(ScreenRatio sr) {
            // The floats are compared exactly.
            return x==sr.x&&y==sr.y;
        }
    }

    public class DesignPlayer {
        private String TAG="DesignPlayer";
        private void updateDynamicObjects(XMLDesign design, int noPage,XMLDesignPage page, ScreenRatio ratio) {
            // We check if there are hashtags in the various parameters
            parseHashtags(design,noPage,true);
            // We read the objects one by one
            for (int no = 0; no < page.objets.size(); no++) {
                XMLDesignObject obj = page.objets.get(no);
                // finalOrder records the object's position in the page list.
                obj.objg.finalOrder = no;
                View view = obj.view;
                if (view == null) continue;
                switch (obj.typeObjet) {
                    case 2:
                        XMLDesignImage objg = (XMLDesignImage) obj.objg;
                        if (objg.multipleFiles != null) continue;
                        if (!(view instanceof ImageView)) continue;
                        if (objg.getParameter("THUMBNAIL").equalsIgnoreCase("true")) continue;
                        final ImageView iView = (ImageView) view;
                        final String localName = objg.finalName;
                        // The image is reloaded only when its name has changed since the last
                        // load.
                        if (!objg.actualName.equals(objg.finalName)) {
                            if (TVLog.logLevel >= 2) TVLog.i(TAG,"Image file: "+objg.nomImage+" - "+objg.finalName+" - "+objg.actualName);
                            // The load limit is the larger scaled side. For example, tx 200, ty
                            // 100, ratio 1.5 and scale 1 give max(300, 150) = 300.
                            final int limit = Math.max((int) (objg.tx * ratio.x*xmlDesign.scaleX), (int) (objg.ty * ratio.y*xmlDesign.scaleY));
                            Bitmap bm = null;
                            if (localName.contains("://")) {
                                bm = TVUtils.downloadBitmap(localName, limit, design.bdd!=null?design.bdd.fileCache:null,null);
                            } else {
                                bm = TVUtils.loadBitmap(localRoot + localName);
                            }
                            final Bitmap bmf = bm;
                            // The bitmap is loaded on the calling thread, and only setting it is
                            // posted to the view's thread.
                            iView.post(new Runnable() {
                                public void run() {
                                    iView.setImageBitmap(bmf);
                                }
                            });
                            // The new name is recorded once the set is posted, so the next pass
                            // skips this image.
                            objg.actualName=objg.finalName;
                        }
                        break;
                    case 6:
                        final XMLDesignText objgT = (XMLDesignText) obj.objg;
                        if (view instanceof DesignTextView) {
                            final DesignTextView tView = (DesignTextView) view;
                            // drop the previous colour spans when the colour has changed
                            if (objgT.colorChanged)
                                objgT.finalText.removeSpans(ForegroundColorSpan.class);
                            final TVString text = objgT.finalText;
                            if (text !=null) {
                                // The text is replaced only when it differs, so onChanged does not
                                // fire for an identical text.
                                if (!tView.getText().toString().equals(text.getSpannableString().toString())) {
                                    // Starts on UI thread and wait
                                    BlockingOnUIRunnable br = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                        @Override
                                        public void onRunOnUIThread() {
                                            // The onChanged script runs before the new text is
                                            // shown. Both run on the UI thread while this thread
                                            // waits.
                                            scriptEngine.execute(objgT.BBParamD, "onChanged");
                                            tView.mySetText(text.getSpannableString());
                                        }

                                    });
                                    br.startOnUiAndWait();
                                }
                            }
                        }
                        break;
                }
            }
        }

        // Retrieve data stored in the database
        private ELMasterDB.ObjectParams getDatabaseObjectParams(XMLDesignObject obj) {
            // When there is no stored entry, null is returned and the object is left unchanged.
            ELMasterDB.ObjectParams params = masterDB.getObjectParams(obj.objg.uniqueID);
            if (params !=null) {
                if (TVLog.logLevel>=2) TVLog.i("ELDesign/getDatabaseObjectParams","For object: "+obj.objg.uniqueID+" type "+obj.toString());
                ELMasterDB.Field field = null;
                int no = 1;
                // For objects of an "add" type, stored dx/dy are ignored, so their position is
                // kept.
                boolean add = params.getString("type").startsWith("add");
                // Fields are read from index 0 upward and reading stops at the first missing
                // index.
                for (field=params.getField(0);field!=null;field=params.getField(no++)) {
                    switch (field.name) {
                        case "TF":
                            obj.objg.TF=field.getInt(obj.objg.TF);
                            break;
                        case "TD":
                            obj.objg.TD=field.getInt(obj.objg.TD);
                            break;
                        case "zIndex":
                            obj.objg.layer=field.getInt(obj.objg.layer);
                            break;
                        case "tx":
                            obj.objg.tx=field.getInt(obj.objg.tx);
                            break;
                        case "ty":
                            obj.objg.ty=field.getInt(obj.objg.ty);
                            break;
                        case "dx":
                            if (!add) obj.objg.dx=field.getInt(obj.objg.dx);
                            break;
                        case "dy":
                            if (!add) obj.objg.dy=field.getInt(obj.objg.dy);
                            break;
                        case "rotate":
                            // The stored angle is negated, and a missing value gives 0.
                            obj.objg.rotz=-field.getInt(0);
                            break;
                        case "opacity":
                            float opacity = field.getFloat(0);
                            // An opacity of zero or less, or a missing one, leaves paramsupp and
                            // transparency untouched.
                            if (opacity>0) {
                                // The transparent flag is only rewritten when the object already
                                // has one. Images always become opaque, and addTextObj text
                                // becomes opaque only when it has a background.
                                if ((Integer) TVUtils.getValue(obj.objg,"transparent")!=null) {
                                    if (obj.typeObjet==2) {
                                        TVUtils.setValue(obj.objg,"transparent","0");
                                    } else if (params.getString("type").equals("addTextObj")) {
                                        if (!params.getString("back").isEmpty()) {
                                            TVUtils.setValue(obj.objg,"transparent","0");
                                        } else {
                                            TVUtils.setValue(obj.objg,"transparent","1");

                                        }
                                    }
                                    // The low byte of paramsupp is kept, and opacity times 100
                                    // goes into the bits above it. For example, opacity 0.5 with a
                                    // low byte of 3 gives 3 + 50*256 = 12803.
                                    obj.objg.paramsupp = (obj.objg.paramsupp & 255) + (int) (opacity * 100 * 256);
                                }
                            }
                            break;
                        case "paramsupp":
                            // a value up to 255 only replaces the low byte
                            int param = field.getInt(obj.objg.paramsupp);
                            if (param<=255) {
                                // A value of 255 or less replaces only the low byte. For example,
                                // 0x1234 with param 7 becomes 0x1207, while a larger param
                                // replaces the whole value.
                                obj.objg.paramsupp = (obj.objg.paramsupp&0xFFFFFF00)|(param&0x000000FF);
                            } else {
                                obj.objg.paramsupp = param;
                            }
                            break;
                        case "isDeleted":
                            // A deleted object becomes invisible, and a missing flag leaves it
                            // visible.
                            obj.objg.visible=!field.getBoolean(false);
                            break;
                        case "effetAppSpeed":
                            obj.objg.effetAppSpeed=field.getInt(obj.objg.effetAppSpeed);
                            break;
                        case "effetAppName":
                            obj.objg.effetAppName=field.content;
                            break;
                        case "effetAppParam":
                            obj.objg.effetAppParam=field.content;
                            break;
                        case "effetDispSpeed":
                            obj.objg.effetDispSpeed=field.getInt(obj.objg.effetDispSpeed);
                            break;
                        case "effetDispName":
                            obj.objg.effetDispName=field.content;
                            break;
                        case "effetDispParam":
                            obj.objg.effetDispParam=field.content;
                            break;
                        case "imageratio":
                            if (obj.objg instanceof XMLDesignImage) {
                                XMLDesignImage im = (XMLDesignImage)obj.objg;
                                // The image ratio is stored as 1 or 0, and the current value is
                                // the default.
                                im.ratio=field.getBoolean(im.ratio==1)?1:0;
                            }
                            break;
                    }
                }
            }
            return params;
        }

        // from the current design or poster,
        // We search for the focused object.
        private XMLDesignObject findNewFocusedObject() {
            XMLDesignObject obj = null;
            if (xmlDesign!=null) {
                int page = xmlDesign.getCurrentPage();
                // A current page outside the list yields no focused object.
                if (page>=0 && page<xmlDesign.pages.size()) {
                    XMLDesignPage xmlPage = xmlDesign.pages.get(page);
                    // we search for the object that has the focus
                    for (int noObj = 0; noObj < xmlPage.objets.size(); noObj++) {
                        obj = xmlPage.objets.get(noObj);
                        View view = obj.view;
                        if (view == null) continue;
                        if (view.hasFocus()) return obj;
                    }
                }
            }
            return null;
        }
    }

}
