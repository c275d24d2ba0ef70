/*
 * An interstitial provider named "appbrain" that never shows or loads anything, always reports not
 * loaded and disabled, and uses the default ad id.
 */
package com.alnedor.alikibawimbododo;

import android.app.Activity;

public final class AppBrainInterstitial extends InterstitialHelperBase {
	@Override
	public final String getName() {
		return "appbrain";
	}

	@Override
	protected final boolean showInterstitial(Activity activity) {
		return false;
	}

	@Override
	protected final boolean isLoaded() {
		return false;
	}

	@Override
	protected final boolean loadInterstitial(Activity activity) {
		return false;
	}

	@Override
	protected final int getAdId() {
		return AdIds.DEFAULT_ID;
	}

	/**
	 * Always false, so this provider is disabled.
	 */
	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final void clear() {

	}
}
