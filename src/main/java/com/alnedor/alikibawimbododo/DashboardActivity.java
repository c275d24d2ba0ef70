/*
 * Base for dashboard screens: a home screen hides the up button, and any other screen finds its
 * position in the activity class list. A banner is then shown if the subclass asks for one. A
 * share action is added to the options menu, and other items go to MenuActionHandler before the
 * superclass. Subclasses choose the behaviour through isHomeScreen and showsBannerAd.
 */
package com.alnedor.alikibawimbododo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
  /**
   * Stays -1 when no entry in the class list matches this class.
   */
  int matchedIndex = -1; // position of this activity in the activity class list


  private ImageView backgroundView;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (isHomeScreen()) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(false);
      }
    } else {
      if (matchedIndex == -1) {
        // find this activity in the activity class list
        String[] classes = getActivityClassNames();
        String fullName = getClass().getName();
        // Entries are matched as package name plus "." plus entry, so an entry "Foo" in package
        // "com.x" matches only the class "com.x.Foo".
        String scopedClassPrefix = getPackageName() + ".";

        int foundIndex = -1;
        int i = 0;
        for (String className : classes) {
          if (fullName.equals(scopedClassPrefix + className)) {
            foundIndex = i;
            break;
          }
          i += 1;
        }
        matchedIndex = foundIndex;
      }
    }

    if (showsBannerAd()) {
      LinearLayout adContainer = findViewById(R.id.contentAdLayout);
      AdBannerHelper.showBanner(this, adContainer);
    }
    // Runs whether or not a banner was shown.
    AdBannerHelper.afterCreate();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
   MenuInflater menuInflater = getMenuInflater();
   if (menuInflater != null)
      menuInflater.inflate(R.menu.dashboard_options_menu, menu);

    // Added in code after the inflated menu and always shown in the action bar;
    // onOptionsItemSelected checks its id before anything else.
    MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
    if (item != null) {
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      item.setIcon(R.drawable.ic_share_black_24dp);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (backgroundView != null) {
      backgroundView.setImageDrawable(null);
      backgroundView.setBackgroundDrawable(null);
      backgroundView = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.share) {
      startActivity(ShareIntentFactory.createShareIntent(this));
      return true;
    }
    else {
      // Short-circuits, so the superclass sees the item only when MenuActionHandler returns false.
      return MenuActionHandler.handleItem(this, item) ||
          super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onStart() {
    super.onStart();
  }
  
  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Override to return true to skip the activity class list lookup
   */
  protected abstract boolean isHomeScreen();

  /**
   * Override to return true if a banner should be shown
   */
  protected abstract boolean showsBannerAd();
}
