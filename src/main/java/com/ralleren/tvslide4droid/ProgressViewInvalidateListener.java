package com.ralleren.tvslide4droid;

// Invalidates the progress view on the UI thread

class ProgressViewInvalidateListener implements BlockingOnUIRunnableListener {
    final MyProgressView progressView;

    ProgressViewInvalidateListener(MyProgressView progressView) {
        this.progressView = progressView;
    }

    @Override
    public void onRunOnUIThread() {
        // Runs invalidate() on the UI thread for callers on other threads.
        progressView.invalidate();
    }
}
