/*
 * Attribute-name string constants grouped in nested interfaces; the private constructor keeps the
 * holder class from being instantiated.
 */
package com.meizu.flyme.dsextension.constants;

public class AttributesExt {

    private AttributesExt() {
    }

    /**
     * Keys for a rating element: star count, value, step size, indicator and three image sources.
     */
    public interface Rating {
        String NUM_STARS = "numstars";
        String RATING = "rating";
        String STEP_SIZE = "stepsize";
        String INDICATOR = "indicator";
        String FOREGROUND_SRC = "foregroundsrc";
        String SECONDARY_SRC = "secondarysrc";
        String BACKGROUND_SRC = "backgroundsrc";
    }
}
