/*
 * Runs every case in PlaylistManagerCases against
 * Audioplayer_1588400419_1dde9e64dd_PlaylistManager by answering each hook with one of that
 * manager's static members. Its loading and saving hooks map to isLoadingOrExpanding and
 * isSavingOrExpanding, because the status case requires both to be true while the stored status is
 * EXPANDING.
 */
package com.alnedor.alikibawimbododo;

import android.app.Service;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager1419Test extends PlaylistManagerCases {
  @Override
  Class<? extends Service> manager() {
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.class;
  }

  @Override
  String actionPrefix() {
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.getActionPrefix();
  }

  @Override
  String extraPrefix() {
    // Fixed extra prefix for this manager. The cases append "extra." and a name, for example
    // FILENAME, to build each extra key.
    return "com.exampledev.alikibawimbododo.PlaylistManager.";
  }

  @Override
  Playlist current() {
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrent(Playlist playlist) {
    Audioplayer_1588400419_1dde9e64dd_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Intent loadIntent(String filename) {
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.createLoadIntent(app(), filename);
  }

  @Override
  boolean isLoading() {
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.isLoadingOrExpanding(app());
  }

  @Override
  boolean isSaving() {
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.isSavingOrExpanding(app());
  }

  @Override
  boolean isExpanding() {
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.isExpanding(app());
  }
}
