package com.alnedor.alikibawimbododo;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The app's one audio player. A plain class, not an Android Service: one MediaPlayer, one track
 * at a time, on the main thread.
 */
final class AudioService {
  static final int PLAYBACK_FAILED = -1;
  static final int OPEN_FAILED = -3;

  private static MediaPlayer player;
  // the playlist it plays from
  private static Playlist playlist;

  private AudioService() {
  }

  static synchronized void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  /**
   * The expanded playlist becomes the one it plays from. If it replaces one with the same id,
   * playback stops, as that playlist's items changed.
   */
  static synchronized void onPlaylistExpanded(Playlist expanded) {
    if (expanded != null && playlist != null && TextUtils.equals(expanded.id, playlist.id))
      stop();
    playlist = expanded;
  }

  /**
   * Stops what is playing and plays the request's source; the result goes to its callback.
   */
  static synchronized void play(final AudioRequest request) {
    stop();
    final MediaPlayer mediaPlayer = new MediaPlayer();
    player = mediaPlayer;
    try {
      mediaPlayer.setDataSource(request.source);
    } catch (IOException | RuntimeException e) {
      stop();
      fail(request, "Unable to open " + request.source, OPEN_FAILED);
      return;
    }
    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mp.start();
        request.callback.onResult(new AudioResult(true, mp.getDuration()));
      }
    });
    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (AudioService.class) {
          if (player == mp)
            stop();
        }
        fail(request, "Unable to play " + request.source + " (" + what + ", " + extra + ")", PLAYBACK_FAILED);
        return true;
      }
    });
    mediaPlayer.prepareAsync();
  }

  private static void fail(AudioRequest request, String message, int code) {
    request.callback.onStatus(message, code);
    request.callback.onResult(new AudioResult(false, 0));
  }

  static synchronized void stop() {
    if (player != null) {
      player.release();
      player = null;
    }
  }
}
