/*
 * Starts a playlist manager service through AppHost with built intents, then checks the broadcast
 * the service ends with, its static current playlist, the files it saved and its stored status.
 * The abstract hooks bind the cases to one manager: the prefixes build action and extra names, and
 * current and setCurrent reach the manager's static playlist. run clears the recorded broadcasts,
 * starts the service and waits for one named broadcast, so each check reads the result of the
 * intent just sent.
 */
package com.alnedor.alikibawimbododo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The cases both PlaylistManagers pass; a subclass names one manager.
 */
public abstract class PlaylistManagerCases {
  /**
   * Replaced in setUp and again halfway through cancelStopsALoadAndAnExpansion, before the second
   * cancel.
   */
  private AppHost host;

  abstract Class<? extends Service> manager();

  abstract String actionPrefix();

  abstract String extraPrefix();

  abstract Playlist current();

  abstract void setCurrent(Playlist playlist);

  abstract Intent loadIntent(String filename);

  abstract boolean isLoading();

  abstract boolean isSaving();

  abstract boolean isExpanding();

  /**
   * Static, so the subclass hooks can pass a Context to the manager's static methods without
   * needing a host.
   */
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  @Before
  public void setUp() {
    host = newHost();
    // The playlist is static, so without this reset it would survive from an earlier case.
    setCurrent(null);
  }

  private AppHost newHost() {
    // Registers the five broadcast actions that the cases await. Each is named actionPrefix, then
    // "broadcast.", then a suffix.
    String broadcast = actionPrefix() + "broadcast.";
    return new AppHost(manager()).record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
        broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
  }

  private Intent intent(String action) {
    // Explicit intent with the action built from the prefix, "action." and the name, addressed to
    // the manager class, with no data URI.
    return new Intent(actionPrefix() + "action." + action, null, host.app, manager());
  }

  private String extra(String name) {
    return extraPrefix() + "extra." + name;
  }

  /** Starts the manager with the intent and returns the broadcast it ends with. */
  private Intent run(Intent intent, String broadcast) {
    host.broadcasts.clear();
    host.start(intent);
    return host.await(actionPrefix() + "broadcast." + broadcast);
  }

  /**
   * Asks the manager to fill the current playlist from the Audioplayer_1588400425_0fc757e68d
   * resource arrays, whichever manager runs, and to save it under filename afterwards. These
   * arrays give two tracks, and the second is track2 with type audio/mpeg.
   */
  private Intent expandIntent(String filename) {
    return intent("EXPAND")
        .putExtra(extra("FILES_RES_ID"), R.array.Audioplayer_1588400425_0fc757e68d_files)
        .putExtra(extra("TITLES_RES_ID"), R.array.Audioplayer_1588400425_0fc757e68d_titles)
        .putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.Audioplayer_1588400425_0fc757e68d_descriptions)
        .putExtra(extra("TRACK_TYPES_RES_ID"), R.array.Audioplayer_1588400425_0fc757e68d_track_types)
        .putExtra(extra("FILENAME"), filename).putExtra(extra("SAVE_AFTER_EXPANDING"), true);
  }

  @Test
  public void savedPlaylistLoads() throws IOException {
    Playlist saved = new Playlist("saved", "Saved");
    saved.items.add(new AudioItem("http://x/one.mp3", "One", "first", "audio/mpeg"));
    new Playlist.PlaylistFile(saved).write(host.app, "saved.playlist");

    Intent loaded = run(loadIntent("saved.playlist"), "PLAYLIST_LOADED");
    assertEquals("saved", loaded.getStringExtra(extra("PLAYLIST_ID")));
    assertEquals("saved.playlist", loaded.getStringExtra(extra("FILENAME")));
    assertEquals("One", current().items.get(0).title);
    assertEquals("http://x/one.mp3", current().items.get(0).path);
  }

  @Test
  public void missingStaleOrBadFileIsNotLoaded() throws IOException {
    assertEquals("NOT_FOUND", run(loadIntent("missing.playlist"), "PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));

    // without a max age, a file written over a day ago is stale
    StorageUtils.writeFile(host.app, "old.playlist", "{\"timestamp\":0,\"id\":\"old\",\"title\":\"Old\",\"items\":[]}");
    // Built by hand instead of with loadIntent, so the intent carries only FILENAME.
    Intent load = intent("LOAD").putExtra(extra("FILENAME"), "old.playlist");
    assertEquals("STALE", run(load, "PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));

    StorageUtils.writeFile(host.app, "bad.playlist", "not a playlist");
    assertEquals("ERROR_LOADING", run(loadIntent("bad.playlist"), "PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));
    assertEquals(null, current());
  }

  @Test
  public void expandedPlaylistIsSavedAndLoadsBack() throws ReflectiveOperationException {
    setCurrent(new Playlist("expanded", "Expanded"));

    assertEquals("expanded", run(expandIntent("expanded.playlist"), "PLAYLIST_EXPANDED").getStringExtra(extra("PLAYLIST_ID")));
    assertEquals(2, current().items.size());
    // the player is handed the expanded playlist
    Field played = AudioService.class.getDeclaredField("playlist");
    // setAccessible lets the field be read whatever its access modifier, and get(null) works only
    // because the field is static.
    played.setAccessible(true);
    assertSame(current(), played.get(null));
    assertEquals("expanded.playlist", host.await(actionPrefix() + "broadcast.PLAYLIST_SAVED").getStringExtra(extra("FILENAME")));

    // Cleared so that the next load must rebuild the playlist from the saved file instead of
    // reusing the object in memory.
    setCurrent(null);
    run(loadIntent("expanded.playlist"), "PLAYLIST_LOADED");
    assertEquals("Expanded", current().title);
    assertEquals("Track Two", current().items.get(1).title);
    assertEquals("https://example.com/audio/track2.mp3", current().items.get(1).path);
    assertEquals("audio/mpeg", current().items.get(1).type);
  }

  @Test
  public void expandWithoutPlaylistAndSaveWithoutFilenameAreErrors() {
    assertEquals("ERROR_EXPANDING", run(expandIntent("none.playlist"), "ERROR").getStringExtra(extra("STATUS")));

    setCurrent(new Playlist("unsaved", "Unsaved"));
    assertEquals("ERROR_SAVING", run(intent("SAVE"), "ERROR").getStringExtra(extra("STATUS")));
  }

  @Test
  public void cancelStopsALoadAndAnExpansion() throws IOException {
    new Playlist.PlaylistFile(new Playlist("c", "C")).write(host.app, "cancelled.playlist");
    // Started directly rather than through run, because no broadcast is awaited for the cancel
    // itself.
    host.start(intent("CANCEL"));
    assertEquals("CANCELLED_LOADING", run(loadIntent("cancelled.playlist"), "ERROR").getStringExtra(extra("STATUS")));

    host = newHost();
    setCurrent(new Playlist("c", "C"));
    host.start(intent("CANCEL"));
    assertEquals("CANCELLED_EXPANDING", run(expandIntent("cancelled.playlist"), "ERROR").getStringExtra(extra("STATUS")));
    assertEquals("c", current().id);
    assertTrue(current().items.isEmpty());
  }

  @Test
  public void statusChecksReadTheStoredStatus() {
    assertFalse(isLoading() || isSaving() || isExpanding());
    // The preferences file is named after the action prefix without its last character; a prefix
    // "a.b." gives "a.b".
    String prefs = actionPrefix().substring(0, actionPrefix().length() - 1);
    for (String status : new String[] {"LOADING", "SAVING", "EXPANDING", "SAVED"}) {
      // commit rather than apply, so the value is written before the checks read it.
      host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
      // The status string is the assertion message, so a failure names the value that broke it.
      assertEquals(status, status.equals("LOADING") || status.equals("EXPANDING"), isLoading());
      assertEquals(status, status.equals("SAVING") || status.equals("EXPANDING"), isSaving());
      assertEquals(status, status.equals("EXPANDING"), isExpanding());
    }
  }
}
