package com.alnedor.alikibawimbododo;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers, which stand in for an ad network (see AdBannerHelper).
 */
public abstract class InterstitialHelperBase {
  public String getName() {
    return "default";
  }

  protected abstract boolean showInterstitial(Activity activity);

  protected abstract boolean isLoaded();

  protected abstract boolean loadInterstitial(Activity activity);

  protected abstract int getAdId();

  protected abstract boolean isEnabled();

  protected abstract void clear();
}
