package com.alnedor.alikibawimbododo;

import android.widget.Toast;

final class Audioplayer_1588400425_0fc757e68d$19
  implements Runnable
{
  final Audioplayer_1588400425_0fc757e68d activity;

  Audioplayer_1588400425_0fc757e68d$19(Audioplayer_1588400425_0fc757e68d activity)
  {
    this.activity = activity;
  }
  
  /**
   * Removes dialog 3, then shows a toast. 1 is Toast.LENGTH_LONG.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
