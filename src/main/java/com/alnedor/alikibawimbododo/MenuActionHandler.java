package com.alnedor.alikibawimbododo;

import android.app.Activity;
import android.view.MenuItem;

final class MenuActionHandler {
  private MenuActionHandler() {
  }

  /**
   * Up (home) finishes the screen. Returns false for any other item.
   */
  static boolean handleItem(Activity activity, MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      activity.finish();
      return true;
    }
    return false;
  }
}
