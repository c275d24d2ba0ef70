/*
 * Binds AudioCacheService, registers for the playlist manager's broadcasts, then asks that manager
 * to load this screen's playlist file. A LOADED or EXPANDED broadcast fills the list from the
 * manager's current playlist; NOT_LOADED creates a new playlist and asks for it to be expanded
 * from this screen's string arrays and saved. A tapped track goes to AudioService with a
 * PlayCallback, which stores a failure message in errorMessage before showPlayResult reads it. For
 * track info, the info fields are filled (from tags read on a background task, or from the item
 * alone), turned into infoText by buildInfoText, and shown in a freshly built DIALOG_INFO.
 */
package com.alnedor.alikibawimbododo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * An audio player screen: lists the tracks of its playlist, plays a tapped track, and offers
 * track info, download and delete on a long press. The playlist comes through its own
 * PlaylistManager; the protected methods pick that manager and the screen's arrays.
 */
public class Audioplayer_1588400425_0fc757e68d extends AppCompatActivity {
  /**
   * Ids of the managed dialogs that showDialog passes to onCreateDialog; the info dialog takes its
   * message when it is built, which is why it is removed before each showing.
   */
  private static final int DIALOG_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  // message of the last failed play
  String errorMessage;
  // shown in the info dialog
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoPath;
  boolean infoAvailable;
  /**
   * Read by onCreateDialog when the info dialog is built; buildInfoText replaces it before each
   * showing.
   */
  private String infoText = "";
  // reading the tags of a downloaded track, or null
  private AsyncTask<Void, Void, TrackInfo> infoTask;

  /**
   * Runs the info runnables on the main thread; onDestroy drops any still pending.
   */
  private final Handler handler = new Handler();
  private TextView nowPlaying;
  private ArrayAdapter<String> trackAdapter;
  /**
   * The playlist on screen; taps and the context menu use the list position as an index into its
   * items.
   */
  private Playlist playlist;
  /**
   * Null until the bind completes and after a disconnect; each use checks for null, so play falls
   * back to the URL and download or delete fall through to super.
   */
  private AudioCacheService cacheService;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Requires the service to return a ServiceBinder from the same process, or this cast fails.
      cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
      // Points the cache at a file named after this screen, e.g.
      // "Audioplayer_1588400425_0fc757e68d.audiocache".
      cacheService.switchToFile(getPlaylistId() + ".audiocache");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Matched by suffix because the registered actions carry the manager's prefix; LOADED and
      // EXPANDED both take the else branch.
      if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
        // no saved playlist: expand this screen's tracks into one and save it
        setCurrentPlaylist(new Playlist(getPlaylistId(), getTitle().toString()));
        startService(createExpandIntent(getPlaylistFilename()));
      } else {
        showPlaylist(getCurrentPlaylist());
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_player);
    nowPlaying = findViewById(R.id.now_playing);
    ListView tracks = findViewById(R.id.tracks);
    trackAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    tracks.setAdapter(trackAdapter);
    tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Valid because showPlaylist adds one title per item, in item order.
        play(playlist.items.get(position));
      }
    });
    // Long presses on the list open the context menu built in onCreateContextMenu.
    registerForContextMenu(tracks);

    // The receiver is registered before the load intent is started, so the manager's reply cannot
    // arrive unheard.
    String prefix = getPlaylistActionPrefix();
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
    // The filter requires category DEFAULT, which the app's local broadcasts add.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    // Asks the manager to load "<class simple name>.playlist"; the outcome comes back as one of
    // the three broadcasts above.
    startService(createLoadIntent(getPlaylistFilename()));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    unbindService(cacheConnection);
    // Pending ShowTitleAndPath or ShowTrackInfoError runnables would otherwise run on a destroyed
    // screen.
    handler.removeCallbacksAndMessages(null);
    if (infoTask != null)
      infoTask.cancel(false);
    super.onDestroy();
  }

  /**
   * Hook for the manager that loads this screen's playlist file.
   */
  protected Intent createLoadIntent(String filename) {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.createLoadIntent(this, filename);
  }

  /**
   * Expands the current playlist from this screen's string arrays, then saves it to filename.
   */
  protected Intent createExpandIntent(String filename) {
    // An explicit intent: the action picks the step, the component picks this screen's manager.
    Intent intent = new Intent(Audioplayer_1588400425_0fc757e68d_PlaylistManager.ACTION_EXPAND, null,
        this, Audioplayer_1588400425_0fc757e68d_PlaylistManager.class);
    intent.putExtra(Audioplayer_1588400425_0fc757e68d_PlaylistManager.EXTRA_FILES_RES_ID,
        R.array.Audioplayer_1588400425_0fc757e68d_files);
    intent.putExtra(Audioplayer_1588400425_0fc757e68d_PlaylistManager.EXTRA_TITLES_RES_ID,
        R.array.Audioplayer_1588400425_0fc757e68d_titles);
    intent.putExtra(Audioplayer_1588400425_0fc757e68d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
        R.array.Audioplayer_1588400425_0fc757e68d_descriptions);
    intent.putExtra(Audioplayer_1588400425_0fc757e68d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
        R.array.Audioplayer_1588400425_0fc757e68d_track_types);
    intent.putExtra(Audioplayer_1588400425_0fc757e68d_PlaylistManager.EXTRA_FILENAME, filename);
    // Saves the playlist to filename once the expand step has built it.
    intent.putExtra(Audioplayer_1588400425_0fc757e68d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    return intent;
  }

  protected String getPlaylistActionPrefix() {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.getActionPrefix();
  }

  protected Playlist getCurrentPlaylist() {
    return Audioplayer_1588400425_0fc757e68d_PlaylistManager.getCurrentPlaylist();
  }

  protected void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1588400425_0fc757e68d_PlaylistManager.setCurrentPlaylist(playlist);
  }

  /**
   * Uses the runtime class, so ids and filenames follow the subclass name.
   */
  private String getPlaylistId() {
    return getClass().getSimpleName();
  }

  private String getPlaylistFilename() {
    return getClass().getSimpleName() + ".playlist";
  }

  private void showPlaylist(Playlist shown) {
    playlist = shown;
    // Cleared first, since both a LOADED and an EXPANDED broadcast can arrive; without it titles
    // would repeat and positions would no longer match items.
    trackAdapter.clear();
    for (AudioItem item : shown.items) {
      trackAdapter.add(item.title);
    }
  }

  /**
   * Plays the downloaded file when the cache holds the track, else its URL.
   */
  private void play(AudioItem item) {
    String source = item.path;
    // The cache is keyed by the track URL, the same key used for download and delete.
    if (cacheService != null && cacheService.isFileCached(item.path))
      source = cacheService.getFilePath(item.path);
    // Cleared so no message from an earlier failure is shown; AudioService's fail calls onStatus
    // before onResult, so a failure stores its message before it is read.
    errorMessage = null;
    AudioService.play(new AudioRequest(item, source, new PlayCallback(this, item)));
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    getMenuInflater().inflate(R.menu.audio_player_context_menu, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The long-pressed row's position, which indexes playlist.items as in the tap handler.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
    AudioItem item = playlist.items.get(info.position);
    int id = menuItem.getItemId();
    if (id == R.id.info) {
      showTrackInfo(item);
      return true;
    }
    // The cache's boolean result becomes whether the menu item was handled.
    if (cacheService != null && id == R.id.download)
      return cacheService.queueDownload(item.path);
    if (cacheService != null && id == R.id.delete_download)
      return cacheService.deleteItem(item.path);
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Shows the progress dialog, then the info dialog: with the tags of a downloaded track, or
   * title and path only for a track that is not downloaded.
   */
  private void showTrackInfo(final AudioItem item) {
    // Shown first; every branch below removes it again.
    showDialog(DIALOG_PROGRESS);
    if (cacheService == null || !cacheService.isFileCached(item.path)) {
      // Run from the handler after this menu callback returns, not inside it.
      handler.post(new ShowTitleAndPath(this, item));
      return;
    }
    // The file path is looked up on the main thread, before the task starts.
    final String path = cacheService.getFilePath(item.path);
    infoTask = new AsyncTask<Void, Void, TrackInfo>() {
      @Override
      protected TrackInfo doInBackground(Void... params) {
        // TrackInfo.read throws a RuntimeException for an unreadable file; it becomes null here.
        try {
          return TrackInfo.read(path);
        } catch (RuntimeException e) {
          return null;
        }
      }

      @Override
      protected void onPostExecute(TrackInfo trackInfo) {
        Audioplayer_1588400425_0fc757e68d activity = Audioplayer_1588400425_0fc757e68d.this;
        // Null means the tags could not be read, so only the error toast follows.
        if (trackInfo != null)
          new ShowTrackInfo(activity, item).onTrackInfo(trackInfo);
        else
          handler.post(new ShowTrackInfoError(activity));
      }
    }.execute();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_PROGRESS) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setIndeterminate(true);
      dialog.setMessage(getString(R.string.reading_track_info));
      return dialog;
    }
    if (id == DIALOG_INFO) {
      // The message is fixed at build time; later infoText changes need removeDialog before
      // showDialog.
      return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
          .setPositiveButton(android.R.string.ok, null).create();
    }
    return super.onCreateDialog(id);
  }

  /**
   * Shows the played item's title, or the message of a failure.
   */
  static void showPlayResult(Audioplayer_1588400425_0fc757e68d activity, AudioItem item, AudioResult result) {
    activity.nowPlaying.setText(result.playing ? item.title : activity.errorMessage);
  }

  /**
   * Builds the info dialog's text from the info fields, leaving out empty ones.
   */
  static void buildInfoText(Audioplayer_1588400425_0fc757e68d activity) {
    // Labels are matched by index to title, artist, album, genre, comment and path, so the array
    // needs at least six entries. E.g. title "Intro", path "/x/intro.mp3" and all else empty give
    // two lines: "<label 0>: Intro" and "<label 5>: /x/intro.mp3".
    String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
    String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
        activity.infoGenre, activity.infoComment, activity.infoPath};
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null && values[i].length() > 0)
        text.append(labels[i]).append(": ").append(values[i]).append('\n');
    }
    // trim drops the last newline.
    activity.infoText = text.toString().trim();
  }

  /**
   * The info request has ended.
   */
  static void endInfoRequest(Audioplayer_1588400425_0fc757e68d activity) {
    activity.infoTask = null;
  }

  /**
   * Drops the info dialog, so that the next showDialog builds it with the new text.
   */
  static void removeInfoDialog(Audioplayer_1588400425_0fc757e68d activity) {
    activity.removeDialog(DIALOG_INFO);
  }

  /**
   * Routes AudioService's result for one request to this screen; it holds the activity it was
   * built for.
   */
  static final class PlayCallback implements AudioRequest.Callback
  {
    final Audioplayer_1588400425_0fc757e68d activity;
    final AudioItem item;

    PlayCallback(Audioplayer_1588400425_0fc757e68d activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onResult(AudioResult result)
    {
      Audioplayer_1588400425_0fc757e68d.showPlayResult(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
      // Only OPEN_FAILED and PLAYBACK_FAILED store the message in errorMessage. Other codes are
      // ignored.
      if ((code == AudioService.OPEN_FAILED) || (code == AudioService.PLAYBACK_FAILED)) {
        this.activity.errorMessage = message;
      }
    }
  }

  static final class ShowTrackInfo implements TrackInfoCallback
  {
    final Audioplayer_1588400425_0fc757e68d activity;
    final AudioItem item;

    ShowTrackInfo(Audioplayer_1588400425_0fc757e68d activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    /**
     * Title and path always come from the item. A null trackInfo blanks artist, album and genre, so
     * no values from an earlier item remain. The progress dialog is removed before the info dialog
     * is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // The progress dialog goes and the running request is cleared before the info dialog is
      // built.
      this.activity.removeDialog(DIALOG_PROGRESS);
      Audioplayer_1588400425_0fc757e68d.endInfoRequest(this.activity);
      this.activity.infoTitle = this.item.title;
      if (trackInfo != null)
      {
        this.activity.infoArtist = trackInfo.artist;
        this.activity.infoAlbum = trackInfo.album;
        this.activity.infoGenre = trackInfo.genre;
      }
      else
      {
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
      }
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      Audioplayer_1588400425_0fc757e68d.buildInfoText(this.activity);
      this.activity.infoAvailable = true;
      // Without this, showDialog would reuse an info dialog holding the previous track's text.
      Audioplayer_1588400425_0fc757e68d.removeInfoDialog(this.activity);
      this.activity.showDialog(DIALOG_INFO);
    }
  }

  /**
   * Used when the track is not downloaded or the cache service is not bound, so no tags can be
   * read.
   */
  static final class ShowTitleAndPath
    implements Runnable
  {
    final Audioplayer_1588400425_0fc757e68d activity;
    final AudioItem item;

    ShowTitleAndPath(Audioplayer_1588400425_0fc757e68d activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    /**
     * Like the track-info callback but with no track data: only title and path are filled and the
     * rest are blanked. Here removeInfoDialog runs before the fields are set, not after.
     */
    @Override
    public final void run()
    {
      this.activity.removeDialog(DIALOG_PROGRESS);
      Audioplayer_1588400425_0fc757e68d.endInfoRequest(this.activity);
      // Safe before the fields are set, as the dialog is only rebuilt by showDialog below.
      Audioplayer_1588400425_0fc757e68d.removeInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      Audioplayer_1588400425_0fc757e68d.buildInfoText(this.activity);
      this.activity.infoAvailable = true;
      this.activity.showDialog(DIALOG_INFO);
    }
  }

  static final class ShowTrackInfoError
    implements Runnable
  {
    final Audioplayer_1588400425_0fc757e68d activity;

    ShowTrackInfoError(Audioplayer_1588400425_0fc757e68d activity)
    {
      this.activity = activity;
    }

    /**
     * Removes the progress dialog, then shows a toast.
     */
    @Override
    public final void run()
    {
      // Ends the request started by showTrackInfo, whose tag read failed.
      this.activity.removeDialog(DIALOG_PROGRESS);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
