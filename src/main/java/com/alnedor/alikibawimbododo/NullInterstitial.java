/*
 * A no-op interstitial provider: every show, load and loaded check returns false, it reports
 * itself disabled, uses the default ad id, and clear does nothing.
 */
package com.alnedor.alikibawimbododo;

import android.app.Activity;

public final class NullInterstitial extends InterstitialHelperBase {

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

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final void clear() {

    }
}
