package com.alnedor.alikibawimbododo;

import android.app.Activity;
import android.content.Intent;

final class ShareIntentFactory {
  private ShareIntentFactory() {
  }

  /**
   * A chooser for sending a plain text that names the app and its package.
   */
  static Intent createShareIntent(Activity activity) {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text,
        activity.getString(R.string.app_name), activity.getPackageName()));
    return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
  }
}
