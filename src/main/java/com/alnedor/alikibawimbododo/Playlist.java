/*
 * Holds a playlist's details and AudioItem tracks, plus two helpers that fill one in. PlaylistFile
 * writes it as JSON through StorageUtils with a write-time stamp and reads it back;
 * PlaylistExpander builds it from parallel arrays. Both keep their progress in a volatile state
 * that another thread may set to CANCELLED, which their loops check before each track.
 */
package com.alnedor.alikibawimbododo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the details shown for it.
 */
final class Playlist {
  final String id;
  final String title;
  String description;
  String artwork;
  String author;
  String category;
  String artist;
  String album;
  String genre;
  final List<AudioItem> items = new ArrayList<AudioItem>();

  Playlist(String id, String title) {
    this.id = id;
    this.title = title;
  }

  /**
   * Reads or writes a playlist file in the app's files dir, stamped with the time it was written.
   * Setting state to CANCELLED stops a read in progress.
   */
  static final class PlaylistFile {
    enum State { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

    /**
     * Volatile so a CANCELLED set on another thread is seen by the loop in read.
     */
    volatile State state = State.PENDING;
    // when the file was written, in milliseconds since the epoch
    long timestamp;
    private Playlist playlist;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * A missing file throws FileNotFoundException; a file that is not a playlist sets the ERROR
     * state.
     */
    void read(Context context, String filename) throws IOException {
      // A cancel set before the read starts makes it a no-op; playlist and timestamp keep their
      // values.
      if (state == State.CANCELLED)
        return;
      state = State.RUNNING;
      try {
        // Bad JSON or a missing id, title, items or timestamp throws JSONException, which ends in
        // ERROR without a throw.
        JSONObject json = new JSONObject(StorageUtils.readFile(context, filename));
        Playlist result = new Playlist(json.getString("id"), json.getString("title"));
        // Null fields are left out by write, since put with a null value removes the key, so they
        // read back as null here.
        result.description = json.optString("description", null);
        result.artwork = json.optString("artwork", null);
        result.author = json.optString("author", null);
        result.category = json.optString("category", null);
        result.artist = json.optString("artist", null);
        result.album = json.optString("album", null);
        result.genre = json.optString("genre", null);
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          // Returning here drops the partly built playlist and leaves state CANCELLED.
          if (state == State.CANCELLED)
            return;
          JSONObject item = items.getJSONObject(i);
          result.items.add(new AudioItem(item.getString("path"), item.optString("title", null),
              item.optString("description", null), item.optString("type", null)));
        }
        // Set only once every track is read, so a cancelled or failed read leaves the timestamp
        // unchanged.
        timestamp = json.getLong("timestamp");
        playlist = result;
        // A cancel after the last check keeps CANCELLED, though playlist is already set.
        if (state == State.RUNNING)
          state = State.FINISHED;
      } catch (JSONException e) {
        state = State.ERROR;
      } catch (IOException e) {
        state = State.ERROR;
        throw e;
      }
    }

    /**
     * Null until a read finishes, unless given to the constructor; context is unused.
     */
    Playlist getPlaylist(Context context) {
      return playlist;
    }

    void write(Context context, String filename) throws IOException {
      // Runs even after a cancel, replacing CANCELLED; playlist must be non-null.
      state = State.RUNNING;
      // Taken first so the stored timestamp and the field set below hold the same value.
      long writeTime = System.currentTimeMillis();
      String text;
      try {
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
          items.put(new JSONObject().put("path", item.path).put("title", item.title)
              .put("description", item.description).put("type", item.type));
        }
        text = new JSONObject().put("timestamp", writeTime)
            .put("id", playlist.id).put("title", playlist.title)
            .put("description", playlist.description).put("artwork", playlist.artwork)
            .put("author", playlist.author).put("category", playlist.category)
            .put("artist", playlist.artist).put("album", playlist.album)
            .put("genre", playlist.genre).put("items", items).toString();
      } catch (JSONException e) {
        state = State.ERROR;
        // Wrapped so callers handle a single exception type.
        throw new IOException(e);
      }
      try {
        StorageUtils.writeFile(context, filename, text);
      } catch (IOException e) {
        state = State.ERROR;
        throw e;
      }
      timestamp = writeTime;
      state = State.FINISHED;
    }

    boolean isPending() {
      return state == State.PENDING;
    }

    boolean isRunning() {
      return state == State.RUNNING;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    boolean hasError() {
      return state == State.ERROR;
    }
  }

  /**
   * Builds a playlist from string arrays, one track per file; cancel stops an expansion in
   * progress.
   */
  static final class PlaylistExpander {
    private final String id;
    private final String title;
    String description;
    String artwork;
    String author;
    String category;
    String artist;
    String album;
    String genre;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

    PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /**
     * The arrays are parallel: index i of each gives one track, so each must be at least as long
     * as files or ArrayIndexOutOfBoundsException is thrown; returns this for chaining into build.
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      if (state == PlaylistFile.State.CANCELLED)
        return this;
      state = PlaylistFile.State.RUNNING;
      for (int i = 0; i < files.length; i++) {
        // Tracks added before the cancel stay, and build still includes them.
        if (state == PlaylistFile.State.CANCELLED)
          return this;
        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      if (state == PlaylistFile.State.RUNNING)
        state = PlaylistFile.State.FINISHED;
      return this;
    }

    /**
     * Works in any state and copies the items on each call, so a later expand, which appends, does
     * not change a playlist already built.
     */
    Playlist build() {
      Playlist playlist = new Playlist(id, title);
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.author = author;
      playlist.category = category;
      playlist.artist = artist;
      playlist.album = album;
      playlist.genre = genre;
      playlist.items.addAll(items);
      return playlist;
    }

    /**
     * Takes effect at the expand loop's next step, and makes a later expand a no-op.
     */
    void cancel() {
      state = PlaylistFile.State.CANCELLED;
    }

    boolean isPending() {
      return state == PlaylistFile.State.PENDING;
    }

    boolean isRunning() {
      return state == PlaylistFile.State.RUNNING;
    }

    boolean isCancelled() {
      return state == PlaylistFile.State.CANCELLED;
    }
  }
}
