package com.alnedor.alikibawimbododo;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {
  private DisplayUtils() {
  }

  /**
   * Columns are fitted to the width in landscape only.
   */
  static boolean shouldFitColumns(Context context) {
    return context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * The display's shorter side in pixels, which is its width in portrait.
   */
  static int getReferenceWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
