/*
 * Holds one image view and invalidates it when the blocking UI runnable calls back, so that view
 * is scheduled for redraw.
 */
package com.ralleren.tvslide4droid;

class InvalidateListener implements BlockingOnUIRunnableListener {
    final ELDesign$DesignPlayer$1TLImageView view;
    InvalidateListener(ELDesign$DesignPlayer$1TLImageView view) {
        this.view = view;
    }
    @Override
    public void onRunOnUIThread() {
        view.invalidate();
    }
}
