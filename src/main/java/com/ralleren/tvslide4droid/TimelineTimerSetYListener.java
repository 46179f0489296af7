package com.ralleren.tvslide4droid;

import android.view.View;

// Sets the view's Y position on the UI thread for the timeline timer task

class TimelineTimerSetYListener implements BlockingOnUIRunnableListener {
    final View view;
    final float dy;
    final myTimelineTimerTask timerTask;

    TimelineTimerSetYListener(myTimelineTimerTask timerTask, View view, float dy) {
        this.timerTask = timerTask;
        this.view = view;
        this.dy = dy;
    }

    @Override
    public void onRunOnUIThread() {
        // dy is passed to setY, so it sets an absolute Y position rather than moving by an offset.
        view.setY(dy);
    }
}
