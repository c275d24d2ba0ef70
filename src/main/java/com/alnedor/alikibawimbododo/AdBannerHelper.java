package com.alnedor.alikibawimbododo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner (not a defect): no ad network is linked into this build, so
 * the banner container is hidden and nothing is loaded.
 */
final class AdBannerHelper {
  private AdBannerHelper() {
  }

  static void showBanner(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  static void afterCreate() {
  }
}
