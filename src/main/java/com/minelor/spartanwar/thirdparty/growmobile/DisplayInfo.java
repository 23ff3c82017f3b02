/*
 * Turns Android screen configuration and display metrics into short text labels used as query
 * values for tracking requests. The methods share no state, and input that matches no case maps to
 * "unknown".
 */
package com.minelor.spartanwar.thirdparty.growmobile;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

class DisplayInfo {
    static String screenSize(int screenLayout) {
        // The mask keeps only the size bits, so other layout flags packed into screenLayout don't
        // change the match.
        int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            return "xlarge";
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            return "large";
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            return "normal";
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            return "small";
        default:
            return "unknown";
        }
    }

    static String screenFormat(int screenLayout) {
        int layout = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        switch (layout) {
        case Configuration.SCREENLAYOUT_LONG_YES:
            return "long";
        case Configuration.SCREENLAYOUT_LONG_NO:
            return "normal";
        default:
            return "unknown";
        }
    }

    static String screenDensity(DisplayMetrics metrics) {
        int dpi = metrics.densityDpi;
        if(dpi == 0) {
           return "unknown";
        }

        // The thresholds sit halfway between the standard densities, so below 140 dpi is low and
        // above 200 is high. For example 120 reads low, 160 medium and 320 high, while exactly 200
        // stays medium.
        if (dpi < (DisplayMetrics.DENSITY_LOW + DisplayMetrics.DENSITY_MEDIUM) / 2) {
            return "low";
        } else if (dpi > (DisplayMetrics.DENSITY_MEDIUM + DisplayMetrics.DENSITY_HIGH) / 2) {
            return "high";
        } else {
            return "medium";
        }
    }

    static String screenWidth(DisplayMetrics metrics) {
        return String.valueOf(metrics.widthPixels);
    }

    static String screenHeight(DisplayMetrics metrics) {
        return String.valueOf(metrics.heightPixels);
    }
}
