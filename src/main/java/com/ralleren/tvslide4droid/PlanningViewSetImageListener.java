package com.ralleren.tvslide4droid;

// Sets the planning view's bitmap on the UI thread

class PlanningViewSetImageListener implements BlockingOnUIRunnableListener {
    final PlanningView planningView;

    PlanningViewSetImageListener(PlanningView planningView) {
        this.planningView = planningView;
    }

    @Override
    public void onRunOnUIThread() {
        // Reads planningView.bitmap when run, so it uses whatever bitmap is current then.
        planningView.setImageBitmap(planningView.bitmap);
    }
}
