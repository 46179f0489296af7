package com.ralleren.tvslide4droid;

// Invalidates the plan image on the UI thread

class PlanImageInvalidateListener implements BlockingOnUIRunnableListener {
    final MyPlanImage planImage;

    PlanImageInvalidateListener(MyPlanImage planImage) {
        this.planImage = planImage;
    }

    @Override
    public void onRunOnUIThread() {
        // invalidate() is meant for the UI thread, hence this listener.
        planImage.invalidate();
    }
}
