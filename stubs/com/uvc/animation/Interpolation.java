// Stand-in for the host framework (com.uvc): how an animation's progress follows the time.
package com.uvc.animation;

public enum Interpolation {

    /** Slow in, slow out. */
    DEFAULT,

    LINEAR;

    /** The progress at time fraction t (0 to 1). */
    public float apply(float t) {
        if (this == LINEAR)
            return t;
        return (float) ((1 - Math.cos(Math.PI * t)) / 2);
    }
}
