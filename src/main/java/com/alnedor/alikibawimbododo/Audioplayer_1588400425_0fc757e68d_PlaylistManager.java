package com.alnedor.alikibawimbododo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand and save requests one at a time on a worker thread. Each
 * step's status is also stored in SharedPreferences, so the static isLoading/isSaving checks work
 * without a service instance. Results go out as local broadcasts.
 */
public class Audioplayer_1588400425_0fc757e68d_PlaylistManager
  extends IntentService
{
  // broadcast schema
  // --- ERROR
  //      * STATUS, plus FILENAME and/or PLAYLIST_ID where known
  // --- PLAYLIST_LOADED
  //      * FILENAME, PLAYLIST_ID
  // --- PLAYLIST_NOT_LOADED
  //      * STATUS, FILENAME
  // --- PLAYLIST_SAVED
  //      * FILENAME
  // --- PLAYLIST_EXPANDED
  //      * PLAYLIST_ID
  public final static String ACTION_CANCEL = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.action.CANCEL";
  public final static String ACTION_EXPAND = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.action.EXPAND";
  public final static String ACTION_LOAD = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.action.LOAD";
  public final static String ACTION_SAVE = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.action.SAVE";
  public final static String BROADCAST_ERROR = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.broadcast.ERROR";
  public final static String BROADCAST_PLAYLIST_EXPANDED = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public final static String BROADCAST_PLAYLIST_LOADED = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public final static String BROADCAST_PLAYLIST_SAVED = "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplepub.alikibawimbododo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  static final String EXTRA_FILENAME = "com.examplepub.alikibawimbododo.PlaylistManager.extra.FILENAME";
  
  static final String EXTRA_FILES_RES_ID = "com.examplepub.alikibawimbododo.PlaylistManager.extra.FILES_RES_ID";
  
  static final String EXTRA_MAX_AGE_MILLISECS = "com.examplepub.alikibawimbododo.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  static final String EXTRA_PLAYLIST_ID = "com.examplepub.alikibawimbododo.PlaylistManager.extra.PLAYLIST_ID";
  
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplepub.alikibawimbododo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  static final String EXTRA_STATUS = "com.examplepub.alikibawimbododo.PlaylistManager.extra.STATUS";
  
  static final String EXTRA_TITLES_RES_ID = "com.examplepub.alikibawimbododo.PlaylistManager.extra.TITLES_RES_ID";
  
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplepub.alikibawimbododo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  // storage status entries
  private final static String STATUS = "STATUS";
  // default max age of a Playlist file
  private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
  // Playlist currently in memory, or null
  private static Playlist currentPlaylist;
  
  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, because that check only runs
   * when the max age is above 0.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588400425_0fc757e68d_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // no maximum age
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  // set when a cancel request arrives
  private volatile boolean cancelled;
  // last playlist expansion, or null
  private volatile Playlist.PlaylistExpander expandTask;
  
  private LocalBroadcastManager broadcastManager;
  // last playlist file accessed, or null
  private volatile Playlist.PlaylistFile playlistFile;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker. broadcastError reads this field for EXTRA_STATUS, so set the status before
   * broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1588400425_0fc757e68d_PlaylistManager()
  {
    super("Audioplayer_1588400425_0fc757e68d_PlaylistManager");
  }
  
  // Tries to load a playlist file. Returns null if the file can't be
  // loaded, or if it is older than the given maximum age.
  // If the file doesn't exist, the status is set to NOT_FOUND.
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    
    // Kept in a field so that ACTION_CANCEL, handled on the main thread, can mark this read as
    // cancelled.
    playlistFile = new Playlist.PlaylistFile();
    
    try
    {
      // The time is taken before the read, so a slow read does not add to the file's measured age.
      long currentTimeMilliSecs = System.currentTimeMillis();
      playlistFile.read(this, filename);
      // On cancel or read error this returns null; a read error sets ERROR_LOADING.
      if (playlistFile.hasError())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if (playlistFile.isCancelled() || playlistFile.hasError())
        return playlist;
      // A timestamp 1000 ms ahead of now gives an age of -1000. That counts as stale when a max
      // age is set.
      long fileAgeMilliSecs = currentTimeMilliSecs - playlistFile.timestamp;
      if (maxAgeMilliSecs > 0L && // requiring freshness
          (fileAgeMilliSecs < 0L || // from the future
          fileAgeMilliSecs > maxAgeMilliSecs)) // too old
      {
        setStatus(PlaylistStatus.STALE);        
        return playlist;
      }
      playlist = playlistFile.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } 
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it must be caught before it.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  // Returns the current status of the PlaylistManager
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences state = context.getSharedPreferences(
        "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager", Context.MODE_PRIVATE);
    if (state != null && state.contains(STATUS))
      status = PlaylistStatus.valueOf(
          state.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  public static String getActionPrefix() {
    return "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager.";
  }
  
  // Returns the current Playlist.
  // Returns null if no Playlist is currently loaded.
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  // Sets the current Playlist.
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  // Returns true if the PlaylistManager is expanding a Playlist
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  // Returns true if the PlaylistManager is loading or expanding playlist files
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  // Returns true if the PlaylistManager is saving or expanding a playlist file
  static boolean isSaving(ContextWrapper context) {
    // EXPANDING counts as saving here and as loading in isLoading, since an expand may end with a
    // save.
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  // Saves the given Playlist object to the given filename (storage), or
  // broadcasts an error message if unable to do so. If the Playlist object
  // is null, the filename is invalid or writing to that filename
  // fails, it is an error and a broadcast is sent with a null playlist ID!
  // Otherwise, a broadcast is sent with the filename when saved ok.
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null filename is left out of the error broadcast. An empty one is sent as is.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
          
    setStatus(PlaylistStatus.SAVING);
    
    // Reuses playlistFile so that onDestroy sees the write. onDestroy does not cancel it while
    // the status is SAVING.
    playlistFile = new Playlist.PlaylistFile(playlist);
    try
    {
      playlistFile.write(this, filename);
      setStatus(PlaylistStatus.SAVED);            
      broadcastPlaylistSaved(filename);              
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit() writes synchronously, so the stored status is current once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(STATUS, status);
  }

  // Creates and sends an error broadcast for the given filename
  // and/or playlist ID.
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  // Creates and sends a broadcast for the given Playlist file.
  // Note: does not send any playlist ID.
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  // Stores the given name/value setting
  private void storeStatus(String name, PlaylistStatus status)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(
        "com.examplepub.alikibawimbododo.Audioplayer_1588400425_0fc757e68d.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A write in progress is not cancelled while saving. Only reads are stopped here.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) { 
      playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
      expandTask.cancel(); // do not continue expanding playlist
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // nothing to do without an intent
    if (intent == null) {
      return;
    }
  
    String action = intent.getAction();
    
    if (ACTION_LOAD.equals(action)) {
  
      setStatus(PlaylistStatus.LOADING);
      
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no extra the default is 24*60*60*1000 = 86,400,000 ms, one day.
      long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
      // playlist load was cancelled?
      if (cancelled || 
         (playlistFile != null && playlistFile.isCancelled()) ||
         (expandTask != null && expandTask.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);          
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending the broadcast so that receivers calling getCurrentPlaylist see the
        // new playlist.
        currentPlaylist = playlist; 
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
      }
      else {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      }   
    }
    
    else if (ACTION_EXPAND.equals(action)) {

      setStatus(PlaylistStatus.EXPANDING);
      
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      String playlistId = playlist.id;
      
      // 0 is never a valid resource id, so getStringArray throws Resources.NotFoundException
      // unless all four extras are given.
      int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
      boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      
      Resources resources = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null && (resources = getResources()) != null) {
        // Held in a field so ACTION_CANCEL can stop it mid-expansion. Artist, artwork, album and
        // genre are copied from the source.
        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] trackTypes = resources.getStringArray(trackTypesId);
        expandTask.artist = playlist.artist;
        expandTask.artwork = playlist.artwork;
        expandTask.album = playlist.album;
        expandTask.genre = playlist.genre;
        playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
      }
      else {
        playlist = null;
      }
      // playlist expand was cancelled?
      if ((expandTask != null && expandTask.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      
      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
  
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);          
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before the save below, so the expanded playlist is what gets written.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
        if (save) {
          savePlaylist(playlist, filename);
        }
      }
      else { 
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    
    else if (ACTION_SAVE.equals(action)) {
  
      setStatus(PlaylistStatus.SAVING);
      
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // currentPlaylist is null if nothing has been loaded, which gives ERROR_SAVING.
      savePlaylist(playlist, filename);
    }
    
    else if (ACTION_CANCEL.equals(action)) {
      // handled in onStartCommand
    }
  }

  // Cancellation is handled here so that it takes effect while an
  // earlier intent is still being handled.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The cancel intent is still passed to super, so it is also queued and then ignored by
    // onHandleIntent.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) { 
          playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expandTask != null) {
          expandTask.cancel(); // do not continue expanding playlist
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
