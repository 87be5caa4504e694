// Stand-in for the host framework (com.uvc): a timer-driven animation on the Swing thread.
package com.uvc.animation;

import javax.swing.Timer;

public class Animator {

    private static final int STEP_MILLIS = 15;

    private final int durationMillis;
    private final Interpolation interpolation;
    private final AnimationListener listener;
    private final Timer timer;
    private long startTime;

    public Animator(int durationMillis, Interpolation interpolation, AnimationListener listener) {
        this.durationMillis = Math.max(1, durationMillis);
        this.interpolation = interpolation;
        this.listener = listener;
        this.timer = new Timer(STEP_MILLIS, e -> step());
    }

    public void start() {
        listener.resetFraction();
        startTime = System.currentTimeMillis();
        timer.start();
    }

    private void step() {
        float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) durationMillis);
        listener.setAnimationFraction(interpolation.apply(t));
        if (t >= 1f) {
            timer.stop();
            listener.onAnimationEnd();
        }
    }

    /** Stops the animation where it is; onAnimationEnd is not called. */
    public void cancel() {
        timer.stop();
    }
}
