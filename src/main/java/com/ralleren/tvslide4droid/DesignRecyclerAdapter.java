/*
 * Shows string items in a RecyclerView, each row laid out from one page of an ELDesign, with a
 * checkbox image that reflects mIsChecked. The order list maps visible positions to dataset
 * indexes. setFilter rebuilds it from case-insensitive substring matches and swaps it in on the UI
 * thread, and changeDataset resets it to every index. onCreateViewHolder builds a row's views from
 * the page's image and text objects, scaled by mRatio, and onBindViewHolder fills the #TEXT label
 * and the checkbox for the mapped index. Row clicks either toggle a check or select a single item,
 * then pass the adapter's arrays to the listener. Reads and writes of order synchronize on the
 * list itself.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class DesignRecyclerAdapter extends RecyclerView.Adapter<DesignRecyclerAdapter.MyViewHolder> {
    private static final String TAG = "DesignRecyclerAdapter";

    /**
     * Lets the click listener reach the adapter, since this inside the anonymous class refers to
     * the listener.
     */
    private final DesignRecyclerAdapter adapter = this;

    /**
     * The entry at visible position p is the dataset index shown there. It is identity (0, 1, 2,
     * ...) until a filter is applied.
     */
    private final ArrayList<Integer> order = new ArrayList<>();

    /**
     * Stored in lower case; an empty string means every item is shown.
     */
    private String mFilter = "";
    private String[] mDataset;
    private boolean[] mIsChecked;
    private ELDesign.XMLDesign xmlDesign;
    /**
     * mBuildPage is a 1-based design page number. mChecked and mUnchecked are object ids whose
     * image files supply the checkbox bitmaps. mHeight is the row height in design units.
     */
    private int mHeight, mBuildPage, mChecked, mUnchecked;
    private ELDesign.ScreenRatio mRatio;
    private boolean mOnlyOne, mSorted;
    private OnItemClickListener mListener = null;

    /**
     * Loaded once in the constructor; each stays null if the design gives no file for it.
     */
    private Bitmap bmpChecked = null, bmpUnchecked = null;

    /**
     * Counts notifyChangeOnUI calls that are waiting on the UI thread.
     */
    private int nbRunning = 0;

    public interface OnItemClickListener {
        /**
         * position is the dataset index, not the visible row position; dataset and isChecked are
         * the adapter's own arrays.
         */
        void onItemClick(String[] dataset, boolean[] isChecked, String item,  int position);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class MyViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public FrameLayout layout;
        public TextView textView;
        public ImageView checkBox;
        /**
         * The design text whose content contains "#TEXT"; each bind uses it as the template for
         * the row label.
         */
        ELDesign.XMLDesignText textObjg;

        public MyViewHolder(FrameLayout v, TextView tv, ImageView cb, ELDesign.XMLDesignText objg) {
            super(v);
            layout = v;
            textView = tv;
            checkBox = cb;
            textObjg = objg;
        }

        /**
         * Holders are reused, so each bind replaces the previous click listener with one for the
         * new item.
         */
        public void bind(final String item, final int position, final OnItemClickListener listener) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TVLog.i(TAG, "onItemClick " + position + " " + item);
                    if (mOnlyOne) {
                        // Only dataset indexes in order are touched, so items hidden by the filter
                        // keep their check state. With order [0, 2] and position 2, index 0 is
                        // unchecked, index 2 is checked and index 1 is left unchanged.
                        for (int i = 0; i < order.size(); i++) {
                            // position is a dataset index, so compare it with the mapped index
                            if (order.get(i) == position) {
                                mIsChecked[order.get(i)] = true;
                            } else {
                                mIsChecked[order.get(i)] = false;
                            }
                        }
                    } else {
                        // Multi-select: flips just the clicked item.
                        mIsChecked[position] = !mIsChecked[position];
                    }
                    listener.onItemClick(adapter.getDataset(), adapter.getIsChecked(), item, position);
                }
            });
        }
    }

    /**
     * Serialized by the method lock and the nbRunning wait; it blocks the caller until
     * notifyDataSetChanged has run on the UI thread.
     */
    public synchronized void notifyChangeOnUI() {
        while (nbRunning > 0) {
            TVUtils.threadSleep(10);
        }
        nbRunning++;
        BlockingOnUIRunnable b = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                notifyDataSetChanged();
            }
        });
        b.startOnUiAndWait();
        nbRunning--;
    }

    public void setFilter(String newFilter) {
        // Filtering compares in lower case; passing the current filter again returns without
        // touching the UI.
        String newFilterLower = newFilter.toLowerCase();
        if (newFilterLower.equals(mFilter)) return;
        mFilter = newFilterLower;
        TVLog.i(TAG, "setFilter " + newFilterLower);
        final ArrayList<Integer> newOrder = new ArrayList<>();
        // Holding the lock while scanning keeps changeDataset from swapping mDataset mid-scan.
        synchronized (order) {
            if (!mFilter.isEmpty()) {
                for (int i = 0; i < mDataset.length; i++) {
                    String item = mDataset[i];
                    if (item.toLowerCase().contains(mFilter)) {
                        newOrder.add(i);
                    }
                }
            } else {
                for (int i = 0; i < mDataset.length; i++) {
                    newOrder.add(i);
                }
            }
        }
        BlockingOnUIRunnable b = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                // order is replaced on the UI thread right before notifyDataSetChanged, so
                // getItemCount and binding see the new mapping together with the notification. For
                // ["Red", "Green", "Blue"] and filter "re", the new order is [0, 1].
                synchronized (order) {
                    order.clear();
                    order.addAll(newOrder);
                }
                notifyDataSetChanged();
            }
        });
        b.startOnUiAndWait();
    }

    public String[] getDataset() {
        return mDataset;
    }

    public boolean[] getIsChecked() {
        return mIsChecked;
    }

    /**
     * Clears every check, including those on items hidden by the filter.
     */
    public void resetChecks() {
        Arrays.fill(mIsChecked, false);
        notifyChangeOnUI();
    }

    /**
     * Resets order to every index but keeps mFilter, so the old filter is not reapplied, and a
     * later setFilter with the same text returns early.
     */
    public void changeDataset(String[] newDataset) {
        synchronized (order) {
            mDataset = newDataset;
            mIsChecked = new boolean[mDataset.length];
            order.clear();
            for (int i = 0; i < mDataset.length; i++) {
                order.add(i);
            }
        }
        resetChecks();
    }

    /**
     * Maps a visible position to its dataset index, or -1 when the position is out of range.
     */
    public int getFilteredIndex(int pos) {
        synchronized (order) {
            if (pos >= 0 && pos < order.size()) {
                return order.get(pos);
            } else {
                return -1;
            }
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public DesignRecyclerAdapter(String[] dataset, boolean[] isChecked, ELDesign.XMLDesign design, int bp, int h, int checked, int unchecked, boolean onlyOne, boolean sorted, ELDesign.ScreenRatio ratio, OnItemClickListener listener) {
        // isChecked must have at least dataset.length entries, because clicks and binding index it
        // by dataset index.
        mDataset = dataset;
        mIsChecked = isChecked;
        xmlDesign = design;
        mHeight = h;
        mBuildPage = bp;
        mChecked = checked;
        mUnchecked = unchecked;
        mOnlyOne = onlyOne;
        mSorted = sorted;
        mRatio = ratio;
        setHasStableIds(false);

        TVLog.i(TAG, "" + mDataset + " - " + mIsChecked + " - " + mHeight + " - " + mBuildPage + " - " + mChecked + " - " + mUnchecked + " - " + onlyOne);

        // Both checkbox images come from the build page's objects mChecked and mUnchecked; a null
        // file name leaves the bitmap null.
        String fileName = xmlDesign.getObjectFileName(mBuildPage, mChecked);
        TVLog.i(TAG, "Checked box: " + fileName);
        if (fileName != null) {
            bmpChecked = TVUtils.loadBitmap(fileName);
        }
        fileName = xmlDesign.getObjectFileName(mBuildPage, mUnchecked);
        TVLog.i(TAG, "Unchecked box: " + fileName);
        if (fileName != null) {
            bmpUnchecked = TVUtils.loadBitmap(fileName);
        }
        mListener = listener;

        // Starts with the identity mapping, so every item is visible.
        order.clear();
        for (int i = 0; i < mDataset.length; i++) {
            order.add(i);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        FrameLayout layout = new FrameLayout(parent.getContext());
        // Row height is mHeight scaled by mRatio.y; for example 60 * 1.5 gives 90 pixels.
        RecyclerView.LayoutParams lp= new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                (int) (mHeight * mRatio.y)
        );
        layout.setLayoutParams(lp);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setClickable(true);
        layout.setFocusable(false);
        layout.setVerticalScrollBarEnabled(false);

        TextView textView = null;
        ImageView checkBox = null;
        ELDesign.XMLDesignText textObjg = null;

        // Pages are numbered from 1, so page 1 is at index 0.
        ELDesign.XMLDesignPage dp = xmlDesign.pages.get(mBuildPage-1);
        for (int i = 0; i < dp.objets.size(); i++) {
            ELDesign.XMLDesignObject object = dp.objets.get(i);
            // Skips objects that start at or below the row's height: with mHeight 60, an object at
            // dy 60 is skipped and one at dy 59 is kept.
            if (object.objg.dy >= mHeight) {
                continue;
            }
            // Only type 2 (image) and type 6 (text) objects are turned into views; other types are
            // ignored.
            switch (object.typeObjet) {
                case 2: // image
                    ELDesign.XMLDesignImage objgImage = (ELDesign.XMLDesignImage)object.objg;
                    TVLog.i(TAG, "Image " + objgImage.nomImage + " (" + objgImage.dx + ", " + objgImage.dy + ") (" + objgImage.tx + ", " +objgImage.ty + ")");
                    ImageView iv = new ImageView(parent.getContext());
                    FrameLayout.LayoutParams lpImg = new FrameLayout.LayoutParams(
                            (int) (objgImage.tx * mRatio.x),
                            (int) (objgImage.ty * mRatio.y)
                    );

                    iv.setLayoutParams(lpImg);
                    iv.setX(objgImage.dx * mRatio.x);
                    iv.setY(objgImage.dy * mRatio.y);
                    iv.setVerticalScrollBarEnabled(false);

                    String sIsCheckBox = objgImage.getParameter("CHECKBOX");
                    // An image whose CHECKBOX parameter is "true" becomes the row's checkbox; if
                    // several match, the last one wins.
                    if (sIsCheckBox.equals("true")) {
                        TVLog.i(TAG, "Checkbox found: " + objgImage.uniqueID);
                        checkBox = iv;
                    }

                    layout.addView(iv);
                    break;
                case 6: // text
                    ELDesign.XMLDesignText objgText = (ELDesign.XMLDesignText)object.objg;
                    TVLog.i(TAG, "Text " + objgText.decodedText + " (" + objgText.dx + ", " + objgText.dy + ") (" + objgText.tx + ", " +objgText.ty + ")");

                    TextView tv = new TextView(parent.getContext());
                    FrameLayout.LayoutParams lpText = new FrameLayout.LayoutParams(
                            (int) (objgText.tx * mRatio.x),
                            (int) (objgText.ty * mRatio.y)
                    );

                    tv.setLayoutParams(lpText);
                    tv.setX(objgText.dx * mRatio.x);
                    tv.setY(objgText.dy * mRatio.y);
                    tv.setVerticalScrollBarEnabled(false);

                    int alphaImg = 255;
                    // paramsupp / 256 gives the text opacity in percent, and 0 means fully opaque:
                    // 12800 gives 50, so alpha 0.5.
                    int alphaTxt = objgText.paramsupp / 256;
                    if (alphaTxt == 0) {
                        alphaTxt = 100;
                    }
                    int trans = objgText.transparent;
                    // Any nonzero transparent value makes the background fully transparent.
                    if (trans != 0) {
                        alphaImg = 0;
                    }
                    // The fill colour becomes the background and the stroke colour the text
                    // colour; only their low 24 RGB bits are used.
                    tv.setBackgroundColor(Color.argb(
                            alphaImg,
                            (objgText.textFillColor & 0x00FF0000) >> 16, // red
                            (objgText.textFillColor & 0x0000FF00) >> 8, // green
                            (objgText.textFillColor & 0x000000FF) // blue
                    ));
                    tv.setTextColor(Color.argb(
                            255,
                            (objgText.textStrokeColor & 0x00FF0000) >> 16, // red
                            (objgText.textStrokeColor & 0x0000FF00) >> 8, // green
                            (objgText.textStrokeColor & 0x000000FF) // blue
                    ));
                    // setAlpha fades the whole TextView, its background included.
                    tv.setAlpha(alphaTxt / 100f);
                    // The text containing "#TEXT" becomes the row label; if several match, the
                    // last one wins.
                    if (objgText.decodedText.contains("#TEXT")) {
                        textView = tv;
                        textObjg = objgText;
                    }

                    int gravity = 0;
                    int aligne = objgText.arabe;
                    // Bit value 4 of arabe adds vertical centring; for example 5 has it set and 3
                    // does not.
                    if ((aligne & 4) == 4) {
                        TVLog.i(TAG, "Vertical alignement of text");
                        tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                        gravity |= Gravity.CENTER_VERTICAL;
                    }
                    // Values other than 0, 1 and 2 add no horizontal gravity.
                    switch (objgText.textAlignment) {
                        case 0: // left
                            gravity |= Gravity.LEFT;
                            break;

                        case 1: // right
                            gravity |= Gravity.RIGHT;
                            break;

                        case 2: // center
                            gravity |= Gravity.CENTER_HORIZONTAL;
                            break;
                    }
                    tv.setGravity(gravity);

                    layout.addView(tv);
                    break;
            }
        }

        // textView and checkBox stay null when the page has no matching object; onBindViewHolder
        // checks for this.
        return new MyViewHolder(layout, textView, checkBox, textObjg);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            // Get element from your dataset at this position
            // - replace the contents of the view with that element
            int filteredPosition;
            // RecyclerView passes the visible position; it is mapped to a dataset index through
            // order.
            synchronized (order) {
                if (position >= 0 && position < order.size()) {
                    filteredPosition = order.get(position);
                } else {
                    filteredPosition = -1;
                }
            }

            TVLog.i(TAG, "Change content of " + filteredPosition);

            if (filteredPosition >= 0) {
                holder.bind(mDataset[filteredPosition], filteredPosition, mListener);
                if (holder.textView != null && holder.textObjg != null) {
                    // "#TEXT" and the item are both taken literally.
                    TVString tvs = new TVString(holder.textObjg.decodedText.replace("#TEXT", mDataset[filteredPosition]), holder.textObjg, mRatio, xmlDesign.params.fonts);
                    SpannableString ss = tvs.getSpannableString();
                    holder.textView.setText(ss);
                } else {
                    TVLog.w(TAG, "No text");
                }
                if (holder.checkBox != null) {
                    holder.checkBox.setScaleType(ImageView.ScaleType.FIT_XY);

                    // The check state is looked up by dataset index, so it follows the item
                    // through filtering.
                    if (mIsChecked[filteredPosition]) {
                        holder.checkBox.setImageBitmap(bmpChecked);
                    } else {
                        holder.checkBox.setImageBitmap(bmpUnchecked);
                    }
                } else {
                    TVLog.w(TAG, "No checkbox");
                }
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and the row keeps whatever it showed before.
            TVLog.w(TAG, "Error in view holder: " + e.toString());
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count is the number of visible (filtered) items, not the dataset length.
        synchronized (order) {
            return order.size();
        }
    }
}
