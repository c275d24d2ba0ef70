/*
 * Keeps all of the parent screen's behavior and overrides only the hooks that pick the playlist
 * source, so this screen loads, expands and stores its playlist through
 * Audioplayer_1588400419_1dde9e64dd_PlaylistManager with its own four arrays. Since the parent
 * derives playlist id and file names from getClass().getSimpleName(), this screen also gets its
 * own playlist file and audio cache file.
 */
package com.alnedor.alikibawimbododo;

import android.content.Intent;

/**
 * The second audio player screen: its own PlaylistManager and arrays.
 */
public class Audioplayer_1588400419_1dde9e64dd extends Audioplayer_1588400425_0fc757e68d {
  @Override
  protected Intent createLoadIntent(String filename) {
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected Intent createExpandIntent(String filename) {
    // The action and target manager are set explicitly; the four arrays travel as resource ids,
    // not as their contents.
    Intent intent = new Intent(Audioplayer_1588400419_1dde9e64dd_PlaylistManager.ACTION_EXPAND, null,
        this, Audioplayer_1588400419_1dde9e64dd_PlaylistManager.class);
    intent.putExtra(Audioplayer_1588400419_1dde9e64dd_PlaylistManager.EXTRA_FILES_RES_ID,
        R.array.Audioplayer_1588400419_1dde9e64dd_files);
    intent.putExtra(Audioplayer_1588400419_1dde9e64dd_PlaylistManager.EXTRA_TITLES_RES_ID,
        R.array.Audioplayer_1588400419_1dde9e64dd_titles);
    intent.putExtra(Audioplayer_1588400419_1dde9e64dd_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
        R.array.Audioplayer_1588400419_1dde9e64dd_descriptions);
    intent.putExtra(Audioplayer_1588400419_1dde9e64dd_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
        R.array.Audioplayer_1588400419_1dde9e64dd_track_types);
    intent.putExtra(Audioplayer_1588400419_1dde9e64dd_PlaylistManager.EXTRA_FILENAME, filename);
    // Saving after expanding writes filename, so the next load finds the playlist and need not
    // expand again.
    intent.putExtra(Audioplayer_1588400419_1dde9e64dd_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    return intent;
  }

  @Override
  protected String getPlaylistActionPrefix() {
    // The parent's receiver filters on this prefix, so this screen hears only this manager's
    // broadcasts.
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getCurrentPlaylist() {
    // The parent's receiver reads and sets the playlist through these two hooks, so both reach
    // this screen's manager.
    return Audioplayer_1588400419_1dde9e64dd_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1588400419_1dde9e64dd_PlaylistManager.setCurrentPlaylist(playlist);
  }
}
