/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued intent at a time. Each step writes its progress as a PlaylistStatus into private shared
 * preferences through setStatus, so other components can poll it with readStatus and the isXxx
 * helpers, and each outcome is reported by a local broadcast. The loaded or expanded playlist is
 * kept in a static field that expand and save both read, so a successful load or a
 * setCurrentPlaylist call must come before either. Cancel intents are handled in onStartCommand on
 * the main thread, so they can reach a job the worker is already running.
 */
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

public class Audioplayer_1588400419_1dde9e64dd_PlaylistManager extends IntentService {
	
    /**
     * Actions and broadcast names use this prefix, but extras use EXTRA_PREFIX, which differs, so
     * receivers should use the constants rather than rebuild the strings.
     */
    public static final String ACTION_PREFIX = "com.exampledev.alikibawimbododo." + 
													    "Audioplayer_1588400419_1dde9e64dd" + 
													    ".PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.exampledev.alikibawimbododo.PlaylistManager.";

    private static final String SHARED_PREFS_NAME = "com.exampledev.alikibawimbododo." + 
													    "Audioplayer_1588400419_1dde9e64dd" + 
													    ".PlaylistManager";

    private static final String STATUS_SHARED_PREF_KEY = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + 
    																"broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + 
													"broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
												"broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + 
											"broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
    															"extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
    															"extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
    															"extra.TRACK_TYPES_RES_ID";    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
    																"extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives any one service instance and stays shared with callers for as long as
     * the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These three are also touched from onStartCommand and onDestroy on the main thread while the
     * worker uses them, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

	/**
	 * A max age of 0 switches the age check off in loadPlaylist, so the file is accepted however
	 * old. Intents without the extra fall back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
													Audioplayer_1588400419_1dde9e64dd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, finds no file or finds a stale file; the
	 * reason is left in status. Example: with a max age of 86400000 and a file stamped two days
	 * ago, age is 172800000, greater than the limit, so STALE and null. A cancel without an error
	 * leaves status at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist result = null;
		try {
			// Taken before the read, so age is measured from the start of the request and not from
			// after a slow read.
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			if(playlistFile.isCancelled() || playlistFile.hasError()) {
				if(playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long age = now - playlistFile.timestamp;
				if(maxAgeMillisecs > 0L && 
								(age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
		}
		catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return result;
	}    

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
	 * error broadcast whose filename may be null. On success the status becomes SAVED and
	 * PLAYLIST_SAVED is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;
		if(null != playlist &&
				null != filename &&	!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy can see the writer; because status is SAVING,
			// onDestroy leaves it uncancelled.
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
				catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				} 
		}
		else {errorSaving = true;}
		
		if(errorSaving == true) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Send ERROR broadcast
			broadcastError(filename, null);
		}

	}    
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries the current status name, so setStatus must run first for receivers to
	 * learn which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every change is persisted at once, so readStatus in other components sees the newest step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_SHARED_PREF_KEY, status);
	}
    
	/**
	 * Gives UNKNOWN when nothing was stored yet. saveStatus only writes enum names, so valueOf
	 * turns them back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.
				getSharedPreferences(SHARED_PREFS_NAME, 
												Context.MODE_PRIVATE);
		if(null != sharedPreferences && sharedPreferences.contains(STATUS_SHARED_PREF_KEY)) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_SHARED_PREF_KEY, 
																PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist( Playlist currentPlaylist) {
		Audioplayer_1588400419_1dde9e64dd_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status on each call rather than any cached value.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = 
				Audioplayer_1588400419_1dde9e64dd_PlaylistManager.readStatus(context);
		if(status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}	

	/**
	 * EXPANDING counts as busy here and in isSavingOrExpanding, since an expansion may go on to
	 * save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = 
				Audioplayer_1588400419_1dde9e64dd_PlaylistManager.readStatus(context);
		if(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = 
				Audioplayer_1588400419_1dde9e64dd_PlaylistManager.readStatus(context);
		if(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}	    
    
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences sharedPreferences = 
				getSharedPreferences(SHARED_PREFS_NAME, 
										Context.MODE_PRIVATE);

		if(null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously; every caller of setStatus runs inside
				// onHandleIntent on the worker thread, not the main thread.
				editor.commit();
			}
		}
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because every broadcast helper depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// While saving, the playlist file is not marked cancelled, so the write can finish.
		// Expansion is cancelled either way.
		if(status != PlaylistStatus.SAVING && 
				null != playlistFile && 
					(playlistFile.isRunning() || playlistFile.isPending())) {
	        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		// The expander is cancelled whatever the status, so an expansion still running when the
		// service is destroyed ends as CANCELLED_EXPANDING.
		if(null != playlistExpander && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
	        playlistExpander.cancel();
		}
        super.onDestroy();
    }
    
    public Audioplayer_1588400419_1dde9e64dd_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audioplayer_1588400419_1dde9e64dd_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
        	if(ACTION_LOAD.equals(action)) {
    			// LOADING is stored before the filename is checked, so bad input still replaces
    			// the previous status with ERROR_LOADING.
    			setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
        														DEFAULT_MAX_AGE_MILLISECS);
            	if(null == filename || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
            		// Send ERROR broadcast
        			broadcastError(filename, null);
            		return;            		
            	}

            	Playlist playlist = loadPlaylist(filename, maxAge);
        		// The expander may remain from an earlier expand handled by this instance; any
        		// cancelled flag here turns the result into CANCELLED_LOADING and an error
        		// broadcast.
        		if(cancelled == true || 
        				(null != playlistFile && playlistFile.isCancelled()) ||
        						(null != playlistExpander  && playlistExpander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			// Send ERROR broadcast
        			broadcastError(filename, null);
            		return;            		        			
        		}
            	// status already holds NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, and
            	// that value goes in the broadcast.
            	if(null == playlist) {
	        		// Send broadcast to whom it may concern
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
    				return;            		        			            		
            	}
            	else {
	        		// Send broadcast to whom it may concern
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Store loaded playlist for future reference
					currentPlaylist = playlist;
					
					// The playlist id is sent instead of the playlist; receivers fetch it with
					// getCurrentPlaylist.
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
        	}
        	else if(ACTION_EXPAND.equals(action)) {        		
    			// Expansion works on currentPlaylist, so without an earlier load or
    			// setCurrentPlaylist it ends at once in ERROR_EXPANDING.
    			setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist workingPlaylist = currentPlaylist;
        		String playlistId = null;
        		
        		if(null != workingPlaylist) {
        			playlistId = workingPlaylist.id;
        		}
        		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		// Send ERROR broadcast
	        		broadcastError(null, null);
	        		return;            		        			            		
        		}

        		// A missing extra leaves 0, which is not a valid resource id, so getStringArray
        		// would throw Resources.NotFoundException.
        		int filesResId = intent.getIntExtra(
										        		EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(
										        		EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(
											        		EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(
											        		EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);

        		// An empty filename turns the save off; a null filename still reads the flag, and
        		// savePlaylist then reports ERROR_SAVING.
        		boolean saveAfterExpanding = "".equals(filename) ? 
						false :
							intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, 
													false);

        		
        		String[] files = null;
        		String[] titles = null;
        		String[] descriptions = null;
        		String[] trackTypes = null;

        		Playlist playlist = null;
        		// This flag is set by a cancel intent in onStartCommand.
        		if(cancelled == true) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, workingPlaylist.id);
	        		return;
        		}
    			else if(null != workingPlaylist) {
	        		Resources resources = getResources();

	        		if(null != resources) {
		        		// The expander goes into the field before the arrays are read and the
		        		// build runs, so a cancel arriving meanwhile can reach it.
		        		playlistExpander = new Playlist.PlaylistExpander(workingPlaylist.id,
    																workingPlaylist.title);

	        			files = resources.getStringArray(filesResId);
	        			titles = resources.getStringArray(titlesResId);
	        			descriptions = resources.getStringArray(descriptionsResId);
	        			trackTypes = resources.getStringArray(trackTypesResId);
	        			playlistExpander.description = workingPlaylist.description;
	        			playlistExpander.artwork = workingPlaylist.artwork;
	        			playlistExpander.author = workingPlaylist.author;
	        			playlistExpander.category = workingPlaylist.category;
	        			playlist = playlistExpander.
	        						expand(files,
	        							titles, 
	        							descriptions, 
	        							trackTypes).build();
	        		}
    			}
    			
        		// Checked after the build because a cancel may arrive while it runs; a cancelled
        		// result is thrown away and never stored.
        		if(null != playlistExpander && playlistExpander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		// Send ERROR broadcast
	        		broadcastError(null, workingPlaylist.id);
	        		return;            		        			            		
        		}

    			if(null != playlist) {
		    			// Order: EXPANDED is stored, AudioService is told, currentPlaylist is
		    			// replaced, the broadcast goes out, and only then the optional save moves
		    			// status on to SAVING and SAVED or ERROR_SAVING.
		    			setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

		        		// Send broadcast to whom it may concern
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Store expanded playlist for future reference
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					
		    			if(saveAfterExpanding) {
		    				savePlaylist(playlist, filename);
		    			}
    			}
    			else {
	    			// Also reached when getResources returned null and nothing was built.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		// Send ERROR broadcast
	        		broadcastError(null, playlistId);
		    			return;            		
    			}
        	}	
        	else if(ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again and checks the playlist and filename itself.
    			setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	}
        	else if(ACTION_CANCEL.equals(action)) {
        	}
         }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent is still passed to super and later reaches onHandleIntent,
     * which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
        	final String action = intent.getAction();
        	if(ACTION_CANCEL.equals(action)) {
            	cancelled = true;
    			if(null != playlistFile) {
    				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    			}
    			if(null != playlistExpander) {
    				playlistExpander.cancel();
    			}
    			// Stops the service, so onDestroy then runs its own cancel checks.
    			stopSelf();
        	}
        }
    	return super.onStartCommand(intent, flags, startId);
    }

}
