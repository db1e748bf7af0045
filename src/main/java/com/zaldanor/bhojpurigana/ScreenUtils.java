/*
 * Static helpers that read the current configuration and display metrics from a context's
 * resources. Nothing is cached, so each call reflects the present configuration and orientation.
 */
package com.zaldanor.bhojpurigana;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The screen's size class and width, read from the context's resources.
 */
final class ScreenUtils {
  private ScreenUtils() {
  }

  /**
   * True on a large or extra-large screen (a tablet).
   */
  static boolean isLargeScreen(final Context context) {
    // The mask keeps only the size bits. The size constants rise from undefined through small,
    // normal and large to xlarge, so >= LARGE accepts large and extra-large, while undefined
    // counts as not large.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * The screen's width in pixels when held upright (its shorter side), so it is the same in either
   * orientation.
   */
  static int getScreenWidth(final Context context) {
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // For example, 1920x1080 in landscape and 1080x1920 in portrait both return 1080.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
