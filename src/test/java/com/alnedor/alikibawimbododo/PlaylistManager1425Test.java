/*
 * Runs every case in PlaylistManagerCases against
 * Audioplayer_1588400425_0fc757e68d_PlaylistManager, answering each hook with one of that
 * manager's static members. Its isLoading and isSaving must still both return true while the
 * stored status is EXPANDING, as statusChecksReadTheStoredStatus requires.
 */
package com.alnedor.alikibawimbododo;

import android.app.Service;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager1425Test extends PlaylistManagerCases {
  @Override
  Class<? extends Service> manager() {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.class;
  }

  @Override
  String actionPrefix() {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.getActionPrefix();
  }

  @Override
  String extraPrefix() {
    // Fixed extra prefix for this manager. The cases build each key as this prefix, then "extra.",
    // then the name, for example FILENAME.
    return "com.examplepub.alikibawimbododo.PlaylistManager.";
  }

  @Override
  Playlist current() {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrent(Playlist playlist) {
    Audioplayer_1588400425_0fc757e68d_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Intent loadIntent(String filename) {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.createLoadIntent(app(), filename);
  }

  @Override
  boolean isLoading() {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.isLoading(app());
  }

  @Override
  boolean isSaving() {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.isSaving(app());
  }

  @Override
  boolean isExpanding() {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.isExpanding(app());
  }
}
