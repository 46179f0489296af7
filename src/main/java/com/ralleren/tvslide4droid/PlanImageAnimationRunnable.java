/*
 * Wraps a plan image and its translate animation in a Runnable whose run starts that animation on
 * that image, so the start can be handed to code that runs Runnables.
 */
package com.ralleren.tvslide4droid;

// Starts the plan image's translate animation

class PlanImageAnimationRunnable implements Runnable {
    final MyPlanImage.MyTranslateAnimation move;
    final MyPlanImage planImage;

    PlanImageAnimationRunnable(MyPlanImage planImage, MyPlanImage.MyTranslateAnimation move) {
        this.planImage=planImage;
        this.move = move;
    }

    @Override
    public void run() {
        planImage.startAnimation(move);
    }
}
