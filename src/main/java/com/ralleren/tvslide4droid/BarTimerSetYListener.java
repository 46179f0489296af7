package com.ralleren.tvslide4droid;

import android.view.View;

// Sets the view's Y position on the UI thread for the bar timer task

class BarTimerSetYListener implements BlockingOnUIRunnableListener {
    final View view;
    final float dy;
    final myBarTimerTask timerTask;

    BarTimerSetYListener(myBarTimerTask timerTask, View view, float dy) {
        this.timerTask = timerTask;
        this.view = view;
        this.dy = dy;
    }

    @Override
    public void onRunOnUIThread() {
        // dy goes to setY, so it is an absolute Y position, not an offset.
        view.setY(dy);
    }
}
