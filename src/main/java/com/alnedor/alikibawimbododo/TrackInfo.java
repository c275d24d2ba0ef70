package com.alnedor.alikibawimbododo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a missing tag is "".
 */
final class TrackInfo {
  final String artist;
  final String album;
  final String genre;

  private TrackInfo(String artist, String album, String genre) {
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }

  /**
   * Reads the tags of the file at path; a file that can't be read throws a RuntimeException.
   */
  static TrackInfo read(String path) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // declared from API 29; the tags are already read
      }
    }
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    return value != null ? value : "";
  }
}
