/*
 * Drives the Audioplayer_1588400425_0fc757e68d and Audioplayer_1588400419_1dde9e64dd screens under
 * Robolectric and checks their track lists, tapping to play, the info dialog and the download menu
 * item. Before each test, setUp builds a new AppHost and binds a real AudioCacheService so that
 * bindService calls reach it. It also stores a cache map that marks TRACK_ONE as downloaded to a
 * small local file, so the first screen has one downloaded track and one remote track. Each test
 * starts with open, acts through the list or the context menu, and then waits on host.idleUntil
 * for the result.
 */
package com.alnedor.alikibawimbododo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {
  /**
   * These must equal the paths at positions 0 and 1 of the first screen's list, because messages
   * and intent extras are compared against them.
   */
  private static final String TRACK_ONE = "https://example.com/audio/track1.mp3";
  private static final String TRACK_TWO = "https://example.com/audio/track2.mp3";
  /**
   * The tests that expect track 0 to play from the local file rely on the screen reading the map
   * stored under this name.
   */
  private static final String CACHE_FILE = "Audioplayer_1588400425_0fc757e68d.audiocache";

  /**
   * Reassigned by setUp before every test, so intents and state from one test do not reach the
   * next.
   */
  private AppHost host;
  /**
   * The cache map names this file as the download of TRACK_ONE, and the shadow media info and
   * metadata are keyed by its path.
   */
  private File song;

  @Before
  public void setUp() throws IOException {
    // Set first, so everything created later in this method and in the tests sees mounted storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // FileDownloader intents are held
    host = new AppHost(Audioplayer_1588400425_0fc757e68d_PlaylistManager.class,
        Audioplayer_1588400419_1dde9e64dd_PlaylistManager.class, AudioCacheLoader.class, AudioCacheSaver.class);
    // Built through Robolectric's service controller so that onCreate has run before onBind
    // returns the binder.
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // Any bindService call aimed at AudioCacheService now receives this instance's binder.
    shadowOf(host.app).setComponentNameAndServiceForBindService(
        new ComponentName(host.app, AudioCacheService.class), cache.onBind(null));
    // the first track is downloaded
    song = new File(host.app.getFilesDir(), "song.mp3");
    // Three arbitrary bytes, because the file only has to exist; playback and tags come from
    // shadows keyed by its path.
    Files.write(song.toPath(), new byte[] {1, 2, 3});
    AudioCacheMap downloaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    // Both the path and the cached flag are set, because the tests expect track 0 to play from
    // song's path rather than from the URL.
    downloaded.setFilePath(TRACK_ONE, song.getPath());
    downloaded.setCached(TRACK_ONE, true);
    // Stored through a static call before any screen opens, so the map is already in place when a
    // screen looks for it.
    AudioCacheService.putCacheMap(CACHE_FILE, downloaded);
  }

  /**
   * Starts and resumes the screen, then idles until the list has rows, because the list fills
   * later and getCount would read 0 right after setup. T is bounded by
   * Audioplayer_1588400425_0fc757e68d, so Audioplayer_1588400419_1dde9e64dd must extend it for the
   * second call in the first test to compile.
   */
  private <T extends Audioplayer_1588400425_0fc757e68d> T open(Class<T> screen) {
    T activity = Robolectric.setupActivity(screen);
    ListView tracks = activity.findViewById(R.id.tracks);
    host.idleUntil(() -> tracks.getCount() > 0);
    return activity;
  }

  /**
   * Stands in for a long-press on a row. getMenuInfo reports the given position as both position
   * and id, so either field identifies the same row, and the target view is null.
   */
  private static MenuItem contextItem(int id, final int position) {
    return new RoboMenuItem(id) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterView.AdapterContextMenuInfo(null, position, position);
      }
    };
  }

  /**
   * Clicks the row through the ListView shadow and returns once now_playing shows expected. There
   * is no assertEquals here: the check is that idleUntil reaches the expected text.
   */
  private void assertTapShows(Audioplayer_1588400425_0fc757e68d activity, int track, String expected) {
    shadowOf((ListView) activity.findViewById(R.id.tracks)).performItemClick(track);
    TextView nowPlaying = activity.findViewById(R.id.now_playing);
    host.idleUntil(() -> nowPlaying.getText().toString().equals(expected));
  }

  /**
   * Selects the info item, waits for infoAvailable, and returns the message of the newest
   * AlertDialog. A caller that asks twice must clear infoAvailable in between, or the wait could
   * pass at once on the earlier value.
   */
  private String infoText(Audioplayer_1588400425_0fc757e68d activity, int track) {
    assertTrue(activity.onContextItemSelected(contextItem(R.id.info, track)));
    host.idleUntil(() -> activity.infoAvailable);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    return shadowOf(dialog).getMessage().toString();
  }

  /**
   * The first screen lists 2 tracks and the second lists 3. Each screen also writes a .playlist
   * file named after its class, and the test waits for that file to exist.
   */
  @Test
  public void eachScreenExpandsSavesAndListsItsTracks() {
    ListView first = open(Audioplayer_1588400425_0fc757e68d.class).findViewById(R.id.tracks);
    assertEquals(2, first.getCount());
    assertEquals("Track One", first.getItemAtPosition(0));
    host.idleUntil(() -> host.app.getFileStreamPath("Audioplayer_1588400425_0fc757e68d.playlist").exists());

    ListView second = open(Audioplayer_1588400419_1dde9e64dd.class).findViewById(R.id.tracks);
    assertEquals(3, second.getCount());
    assertEquals("Track Three", second.getItemAtPosition(2));
    host.idleUntil(() -> host.app.getFileStreamPath("Audioplayer_1588400419_1dde9e64dd.playlist").exists());
  }

  @Test
  public void tapPlaysTheDownloadedFileOrTheUrlAndShowsTheTitle() {
    Audioplayer_1588400425_0fc757e68d activity = open(Audioplayer_1588400425_0fc757e68d.class);
    // Track 0 is cached, so its media info is keyed by song's path, while the remote track 1 is
    // keyed by its URL. Both have a 1000 ms duration and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_TWO), new ShadowMediaPlayer.MediaInfo(1000, 0));

    assertTapShows(activity, 0, "Track One");
    assertTapShows(activity, 1, "Track Two");
  }

  @Test
  public void failuresToOpenOrToPlayShowTheirMessage() {
    Audioplayer_1588400425_0fc757e68d activity = open(Audioplayer_1588400425_0fc757e68d.class);
    // No media info is registered for TRACK_TWO, so the shadow player cannot open it and the
    // screen reports that it is unable to open the track.
    assertTapShows(activity, 1, "Unable to open " + TRACK_TWO);

    ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
    // Schedules an error 100 ms into playback with what 1 and extra -1004; the expected message
    // shows these two values in parentheses.
    broken.scheduleErrorAtOffset(100, 1, -1004);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), broken);
    assertTapShows(activity, 0, "Unable to play " + song.getPath() + " (1, -1004)");
  }

  @Test
  public void infoShowsTheTagsOfADownloadedTrackElseTitleAndPath() {
    // Metadata is registered before the screen opens. The downloaded track 0 shows artist, album
    // and genre from its file while Path still shows the URL, and the remote track 1 shows only
    // title and path.
    ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
    ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
    ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
    Audioplayer_1588400425_0fc757e68d activity = open(Audioplayer_1588400425_0fc757e68d.class);

    assertEquals("Title: Track One\nArtist: Artist A\nAlbum: Album B\nGenre: Genre C\nPath: " + TRACK_ONE,
        infoText(activity, 0));
    // Reset so that the second infoText call waits for the new lookup instead of passing on the
    // first call's flag.
    activity.infoAvailable = false;
    assertEquals("Title: Track Two\nPath: " + TRACK_TWO, infoText(activity, 1));
  }

  @Test
  public void infoOnAnUnreadableFileShowsAToast() {
    // Reading metadata from the cached file throws, so the screen shows a toast rather than a
    // dialog, and the test waits for the toast's text.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.getPath()), new IllegalArgumentException("unreadable"));
    Audioplayer_1588400425_0fc757e68d activity = open(Audioplayer_1588400425_0fc757e68d.class);

    assertTrue(activity.onContextItemSelected(contextItem(R.id.info, 0)));
    host.idleUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void downloadHandsTheTrackToTheCache() {
    Audioplayer_1588400425_0fc757e68d activity = open(Audioplayer_1588400425_0fc757e68d.class);

    assertTrue(activity.onContextItemSelected(contextItem(R.id.download, 1)));
    host.startPending();
    // Only the newest held intent is checked, so intents held earlier do not affect the result.
    Intent download = host.held.get(host.held.size() - 1);
    assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
    assertEquals(TRACK_TWO, download.getStringExtra("com.example.alikibawimbododo.extra.FROM_URI"));
  }
}
