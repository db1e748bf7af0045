package com.zaldanor.bhojpurigana;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's size class and width, read from the context's configuration.
 */
final class ScreenUtils {
  private ScreenUtils() {
  }

  /**
   * True on a large or extra-large screen (a tablet).
   */
  static boolean isLargeScreen(final Context context) {
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * The screen's width in dp.
   */
  static int getScreenWidth(final Context context) {
    return context.getResources().getConfiguration().screenWidthDp;
  }
}
