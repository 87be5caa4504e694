// Stand-in for the host framework (com.uvc): a listener of an animation's progress.
package com.uvc.animation;

public interface AnimationListener {

    /** The animation's progress, 0 to 1. */
    void setAnimationFraction(float fraction);

    /** Called before the first step. */
    void resetFraction();

    /** Called after the last step (not after cancel). */
    void onAnimationEnd();
}
