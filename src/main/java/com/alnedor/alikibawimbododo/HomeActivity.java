package com.alnedor.alikibawimbododo;

/**
 * The start screen: the grid of the app's sections, with no Up arrow.
 */
public class HomeActivity extends DashboardActivity {
  @Override
  protected boolean isHomeScreen() {
    return true;
  }

  @Override
  protected boolean showsBannerAd() {
    return true;
  }
}
