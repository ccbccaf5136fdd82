/*
 * Keeps one shared instance for reading screen size, density and the segment width from the
 * resources of the context it was created with. Width and height in dp are pixel counts divided by
 * density.
 */
package com.valnozo.shared;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Singleton for display measurements
 */
public class Measurements {

    private Context context;
    private static Measurements instance;

    private Measurements(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept; contexts passed in later calls are ignored.
     */
    public static Measurements sharedInstance(Context context) {
        if (instance == null) {
            Measurements.instance = new Measurements(context);
        }

        return Measurements.instance;
    }

    public float getScreenWidthDP() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: 1080 pixels at density 2.625 gives about 411.4 dp.
        return dm.widthPixels / dm.density;
    }

    public float getScreenHeightDP() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }

    public float getDensity () {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    public float getSegmentWidth() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // getDimension returns the width_segment dimension already converted to pixels.
        return (float) context.getResources().getDimension(R.dimen.width_segment);
    }

    public float getSegmentWidthDP() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Divides the pixel width by density to turn it back into dp.
        return (float) context.getResources().getDimension(R.dimen.width_segment) / dm.density;
    }
}
