/*
 * Keeps one in-memory audio cache map for the cache file currently selected, and drives separate
 * loader, saver, downloader and updater services by sending them intents carrying file names and
 * URIs. Their results come back as local broadcasts to four inner receivers, which update item
 * state, a pending-download set and a count of active downloads, then rebroadcast their own
 * AudioCache events to the rest of the app. A static name-to-map registry hands maps to and from
 * the loader and saver, and it outlives any one instance of the service. A foreground notification
 * stays up while at least one counted download runs. When the count returns to zero, changes are
 * saved if any exist and the notification is removed.
 */
package com.alnedor.alikibawimbododo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheCallbacks methods directly through the binder from onBind,
 * while other callers use onStartCommand actions. Both paths act only on currentCacheMap, so a
 * client must call switchToFile before item calls are meant for a given cache file.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * Created and registered once in onCreate and unregistered in onDestroy; each null check keeps
     * a second registration from happening.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional external listener that statusListener forwards each item status change to, after
     * the local STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheCallbacks.ItemStatusListener listener;

    /**
     * Name of the cache file whose map is currentCacheMap. The empty string means no file has been
     * chosen yet, and switchToFile then merges rather than saves.
     */
    private String currentFileName = "";

    /**
     * A cache file name whose load should start once the running save finishes. The saver receiver
     * starts it, and startLoader clears it when that name is loaded directly.
     */
    private String queuedFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts the downloads begun by downloadItem that have not yet reported an outcome. The
     * foreground notification is dropped when it reaches zero, and each decrement site clamps it
     * at zero.
     */
    private int activeDownloads;

    /**
     * Static, so maps survive service restarts and can be exchanged by name with the loader and
     * saver; created lazily as a ConcurrentHashMap in putCacheMap.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Turns delete results reported by the map into local broadcasts: DELETED on success, or an
     * ERROR carrying a localized message that names the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Starts as an empty default-size map so item calls work before any file is chosen;
     * switchToFile with no current name merges these entries into the first file's map.
     */
    private AudioCacheMap currentCacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteCallback);

    /**
     * Time of the last SAVED reply from the saver; compared with lastChangeTime by
     * hasUnsavedChanges.
     */
    private long lastSaveTime;

    /**
     * Stamped on every item status change and after each load or merge, so the next
     * save-if-changed call writes the cache.
     */
    private long lastChangeTime;

    /**
     * The file a load is running for; startLoader skips a second request for the same name, and
     * loader replies for other names are ignored.
     */
    private String loadingFileName;

    /**
     * The file a save is running for; it plays the same dedupe role for startSaver and the saver
     * replies as loadingFileName does for loads.
     */
    private String savingFileName;

    LocalBroadcastManager broadcastManager;

    /**
     * Keys whose downloads this service started or saw start; set to null when it empties, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Every status change the map reports stamps lastChangeTime, which marks the cache dirty, and
     * is broadcast as STATUS_CHANGE with the status name and key.
     */
    private ItemStatusListener statusListener = new ItemStatusListener() {
        @Override
        public void notifyItemStatus(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.alikibawimbododo.extra.STATUS", status.name());
            intent.putExtra("com.example.alikibawimbododo.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.notifyItemStatus(key, status);
        }
    };

    /**
     * Counts a download and promotes the service to foreground with the shared notification id,
     * which progress updates reuse to refresh the same notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the default cache size.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Stores the AudioCacheMap for the named cache file, or removes it if the map is null
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // A null or empty name is ignored. Passing a null map removes the entry, which is the way
        // a merged-away file leaves the registry.
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null)
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            if (map != null)
                cachesByName.put(filename, map);
            else
                cachesByName.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap ret = null;
        if (filename != null && filename.length() > 0) {
            if (cachesByName != null)
                ret = cachesByName.get(filename);
        }
        return ret;
    }

    /**
     * Records in private preferences that a cache file is gone, under the key prefix "notfound_"
     * plus the name; requestMergeAndDelete reads this to skip the file later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Saves the current file cache (if any) and loads the file cache for the specified file
     */
    public void switchToFile(String filename) {
        // Example: with current "a.cache" and a switch to "b.cache", a's map is registered and a
        // save of it is started, then b's map is activated without merging. Switching to "a.cache"
        // again returns at once. An empty name does nothing.
        if (filename.length() > 0) {
            if (currentCacheMap != null) {
                if (filename.equals(currentFileName))
                    return;
                else {
                    // No file chosen yet: nothing to save, so the items gathered so far are merged
                    // into the new file's map instead of being discarded.
                    if (currentFileName == null || currentFileName.length() <= 0) {
                        activateCache(filename, true);
                        return;
                    }
                    // save the current cache
                    putCacheMap(currentFileName, currentCacheMap);
                    saveCache(currentFileName);
                }
            }
            activateCache(filename, false);
        }
    }

    /**
     * Registers the map under filename before starting the saver, since the intent carries only
     * the name. A save already running for the same name is not started again until its reply
     * clears savingFileName.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFileName)) {
                    Intent startAudioCacheSaver = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, map);
                    startAudioCacheSaver.putExtra("com.example.alikibawimbododo.extra.FILENAME", filename);
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, startAudioCacheSaver);
                }
            }
        }
    }

    /**
     * Only the file name travels in the intent. A repeat request for the name already loading is
     * dropped, and a queued request for this name is satisfied here.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent startAudioCacheLoader = new Intent(this, AudioCacheLoader.class);
                startAudioCacheLoader.putExtra("com.example.alikibawimbododo.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(startAudioCacheLoader);
                if (filename.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }

    /**
     * This makes filename's map current. If no map is registered yet, a placeholder is registered
     * and a load is started: with merge the previous current map itself, else an empty one.
     * Otherwise the registered map is reused, and with merge the previous current map's entries
     * are merged into it.
     */
    private void activateCache(String filename, boolean merge) {
        // The map registered here without a load is what the loader's LOADED reply later finds
        // through activateCache, which merges this placeholder's items into it.
        AudioCacheMap existing = getCacheMap(filename);
        if (existing == null) {
            // create it with default, unless merge keeps the previous map and its items
            if (!merge || currentCacheMap == null)
                currentCacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteCallback);
            // The listener is attached before registering so status changes on the new map reach
            // statusListener at once.
            currentCacheMap.itemStatusListener = statusListener;
            putCacheMap(filename, currentCacheMap);
            startLoader(filename);
        } else {
            // A map found in the registry may come from the loader without listeners, so both are
            // reattached before it becomes current.
            existing.fileDeleteListener = fileDeleteCallback;
            existing.itemStatusListener = statusListener;
            // Skips merging a map into itself. For example, a LOADED reply for the placeholder map
            // that is already current does nothing here.
            if (merge && currentCacheMap != null && existing != currentCacheMap)
                existing.mergeFrom(currentCacheMap);
            currentCacheMap = existing;
        }
        currentFileName = filename;
    }

    /**
     * Example: a change at 2000 ms and a save at 1500 ms gives true; a save reply at 2500 ms makes
     * it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used when the last counted download ends and in onDestroy, so an unchanged cache is not
     * written again.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCacheMap);
        }
    }


    /**
     * Sent when downloadItem finds the file already cached and present on disk, so callers can use
     * the path without a download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alikibawimbododo.extra.FROM_URI", key);
        intent.putExtra("com.example.alikibawimbododo.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built lazily once and shared. The "audio_cache" channel id matches the channel created in
     * onCreate, and setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).
                    setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Takes the text after the last '/' or, failing that, the last '\\'. Example:
     * "/data/x/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives "b.mp3", "plain" stays "plain",
     * and null gives "".
     */
    private static String baseName(String filePath) {
        String ret = "";
        if (filePath != null) {
            int index = filePath.lastIndexOf('/');
            if (index < 0)
                index = filePath.lastIndexOf('\\');
            if (index >= 0)
                ret = filePath.substring(index + 1);
            else
                ret = filePath;
        }
        return ret;
    }


    /**
     * Always saves currentCacheMap, whatever map may already be registered under filename.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCacheMap);
    }

    /**
     * The set is created on first use because every removal site nulls it once it is empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * A plain queued download: no overwrite, no autoplay.
     */
    @Override
    public boolean queueDownload(String key) {
        return downloadItem(key, false, false, null);
    }

    /**
     * Returns true when a download is pending or started, or when the file is already cached.
     * Returns false for a null or empty key, when there is no current map, or when storage is
     * unavailable.
     */
    @Override
    public boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ret = false;

        // A key already pending is reported as accepted without starting a second download or
        // counting it twice.
        if (isPending(key)) {
            ret = true;
        } else {
            if (currentCacheMap != null && key != null && key.length() > 0) {
                // Downloads when overwrite is asked, when the map does not mark the key cached, or
                // when the recorded file is missing from disk.
                if (overwrite || !currentCacheMap.isCached(key) || !(new File(currentCacheMap.getFilePath(key))).exists()) {
                    // When storage is unavailable the item status is left unchanged and false is
                    // returned.
                    if (StorageUtils.isAvailable()) {
                        // Setting QUEUED goes through statusListener, which broadcasts
                        // STATUS_CHANGE and marks the cache dirty.
                        currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
                        // The cache directory is created before the downloader writes into it;
                        // mkdirs returns false harmlessly when it already exists.
                        final File dir = new File(currentCacheMap.getDirectory());
                        dir.mkdirs();
                        // A fresh target path is recorded in the map first, so the TO_PATH extra
                        // below reads it back from the map.
                        String path = currentCacheMap.createFilePath(key);
                        currentCacheMap.setFilePath(key, path);

                        final Intent downloadFile = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloadFile.putExtra("com.example.alikibawimbododo.extra.FROM_URI", key);
                        downloadFile.putExtra("com.example.alikibawimbododo.extra.TO_PATH", currentCacheMap.getFilePath(key));
                        downloadFile.putExtra("com.example.alikibawimbododo.extra.ACCEPT_HEADER", "audio/*");
                        downloadFile.putExtra("com.example.alikibawimbododo.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file that was current when it started;
                        // the receiver compares this with currentFileName to pick the handling
                        // path.
                        downloadFile.putExtra("com.example.alikibawimbododo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadFile.putExtra("com.example.alikibawimbododo.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadFile.putExtra("com.example.alikibawimbododo.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloadFile.putExtra("com.example.alikibawimbododo.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
                        unacceptableMIMETypes.add("text/html");
                        downloadFile.putStringArrayListExtra("com.example.alikibawimbododo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
                        // Only a request that starts a download enters the foreground. Each one
                        // raises activeDownloads by one.
                        startForegroundNotification( getNotificationBuilder().setContentText("").build());
                        startService(downloadFile);
                        // Added after the service is started; the DOWNLOADING broadcast adds it
                        // again, which the set absorbs.
                        addPendingDownload(key);
                        ret = true;
                    }
                } else {
                    // Cached and present on disk: the status is set to READY and the existing path
                    // is reported instead of a download.
                    currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                    String path = currentCacheMap.getFilePath(key);
                    broadcastAlreadyInCache(key, path);
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Only items that are QUEUED or DOWNLOADING get a cancel request. The outcome arrives later as
     * a CANCELLED broadcast, which updates status and the download count.
     */
    @Override
    public void cancelDownload(String key) {
        if (currentCacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheItemStatus status = currentCacheMap.getStatus(key);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.example.alikibawimbododo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.alikibawimbododo.extra.FROM_URI", key);
                cancelIntent.putExtra("com.example.alikibawimbododo.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.alikibawimbododo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached and storage is available, even when no path is
     * recorded or the delete later fails; the outcome is reported by broadcast.
     */
    @Override
    public boolean deleteItem(final String key) {
        boolean ret = false;
        if (currentCacheMap != null && key != null && key.length() > 0 && StorageUtils.isAvailable() && currentCacheMap.isCached(key)) {
            final String path = currentCacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The delete result arrives in this listener. Success clears the cached flag,
                    // sets READY and broadcasts DELETED, while failure only broadcasts an ERROR
                    // and leaves the item marked cached.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                        @Override
                        public void notifyFileDeleteResult(boolean success) {
                            if (success) {
                                currentCacheMap.setCached(key, false);
                                currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(new String[]{path});
                } else {
                    // The file is already gone, so the map is corrected without broadcasting
                    // DELETED.
                    currentCacheMap.setCached(key, false);
                    currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }
            ret = true;
        }
        return ret;
    }


    /**
     * False when no download is pending, because the set is then null, and false for a null key.
     */
    boolean isPending(String key) {
        return (pendingDownloads != null && key != null) ? pendingDownloads.contains(key) : false;
    }

    /**
     * These setters act on the current map only and do nothing when it is null; status changes
     * still go through statusListener.
     */
    @Override
    public void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (currentCacheMap != null)
            currentCacheMap.setStatus(key, status);
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (currentCacheMap != null)
            currentCacheMap.setProgress(key, progress);
    }

    @Override
    public void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (currentCacheMap != null)
            currentCacheMap.setProgressStatus(key, progress, status);
    }

    public void setItemCached(String key, boolean cached) {
        if (currentCacheMap != null)
            currentCacheMap.setCached(key, cached);
    }


    /**
     * Never returns null from this method itself: with no current map it returns
     * CacheItem.empty().
     */
    @Override
    public CacheItem getItem(String key) {
        if (currentCacheMap != null)
            return currentCacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        return (currentCacheMap != null) ? currentCacheMap.hasItem(key) : false;
    }

    @Override
    public boolean isFileCached(String key) {
        return (currentCacheMap != null) ? currentCacheMap.isCached(key) : false;
    }

    @Override
    public String getFilePath(String key) {
        return (currentCacheMap != null) ? currentCacheMap.getFilePath(key) : "";
    }

    @Override
    public String getTempPath(String key) {
        return (currentCacheMap != null) ? currentCacheMap.getTempPath(key) : "";
    }

    /**
     * Returns the directory containing the current audio cache
     *
     * @return A file system directory
     */
    @Override
    public String getCacheDirectory() {
        return (currentCacheMap != null) ? currentCacheMap.getDirectory() : "";
    }

    /**
     * The broadcast helpers below all use LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process that include that category see them.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alikibawimbododo.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alikibawimbododo.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alikibawimbododo.extra.FROM_URI", key);
        intent.putExtra("com.example.alikibawimbododo.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alikibawimbododo.extra.FROM_URI", key);
        intent.putExtra("com.example.alikibawimbododo.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used where the failure is not tied
     * to one item key.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.alikibawimbododo.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastErrorMessage(String key, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.alikibawimbododo.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.example.alikibawimbododo.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Queues a request to merge the named cache file into the current audio cache, and delete it
     */
    @Override
    public void requestMergeAndDelete(String filename) {
        // Skips files already marked not found by an earlier merge or load, and the current file,
        // which cannot be merged into itself.
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null)
                notfound = sharedPref.getBoolean("notfound_" + filename, false);
            // The MERGE_AND_DELETE flag is echoed back in the loader's replies, which is how
            // AudioCacheLoaderReceiver tells a merge apart from a normal load.
            if (!notfound && !filename.equals(currentFileName)) {
                Intent startAudioCacheLoader = new Intent(this, AudioCacheLoader.class);
                startAudioCacheLoader.putExtra("com.example.alikibawimbododo.extra.FILENAME", filename);
                startAudioCacheLoader.putExtra("com.example.alikibawimbododo.extra.MERGE_AND_DELETE", true);
                startService(startAudioCacheLoader);
            }
        }
    }

    /**
     * A new binder is returned on each bind and wraps this instance, so clients call the interface
     * methods on the service itself.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Handles downloader broadcasts. An event is applied when its tagged cache file is current, or
     * when the current map already holds the key, as after a switch that merged items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.AUDIO_CACHE_FILENAME");
            boolean onCurrentFile = (filename != null && filename.equals(currentFileName));

            if ("com.example.alikibawimbododo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.alikibawimbododo.extra.FROM_URI");
                // A DOWNLOADING event also marks the key pending, so a download the service did
                // not start from this instance is still tracked.
                if (key != null && key.length() > 0 && (onCurrentFile || currentCacheMap.hasItem(key))) {
                    String filePath = intent.getStringExtra("com.example.alikibawimbododo.extra.TO_PATH");
                    currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, filePath);
                }
            }

            // A separate if from the DOWNLOADING check; since an intent carries one action, at
            // most one branch runs.
            if ("com.example.alikibawimbododo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.alikibawimbododo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (onCurrentFile || currentCacheMap.hasItem(key)) {
                        String filePath = intent.getStringExtra("com.example.alikibawimbododo.extra.TO_PATH");
                        currentCacheMap.setCached(key, true);
                        currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.alikibawimbododo.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay intent is sent as soon as the file is marked cached; a
                            // cancelled PendingIntent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.alikibawimbododo.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Read before the key is removed below, so it still shows whether this
                        // download was counted in activeDownloads.
                        boolean pendingRemoved = (onCurrentFile || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        if (pendingRemoved) {
                            activeDownloads--;
                            // Example: two counted downloads give a count of 2. The first reply
                            // lowers it to 1 and the notification stays; the second reaches 0,
                            // saves if changed and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was tagged for another cache file, so AudioCacheUpdater is
                    // asked to record it in that file's stored cache. Its SAVED reply then goes to
                    // AudioCacheUpdaterReceiver.
                    if (!onCurrentFile) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.example.alikibawimbododo.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent setDownloadedIntent = new Intent("com.example.alikibawimbododo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied before the explicit file name, key and path are added.
                            setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.example.alikibawimbododo.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadedIntent.putExtra("com.example.alikibawimbododo.extra.KEY", key);
                            setDownloadedIntent.putExtra("com.example.alikibawimbododo.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if ("com.example.alikibawimbododo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.alikibawimbododo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (onCurrentFile || currentCacheMap.hasItem(key)) {
                        // Example: 1250000 of 5000000 bytes shows a bar a quarter full. A total of
                        // 0, the default when the extra is absent, gives a zero maximum.
                        long progressBytes = intent.getLongExtra("com.example.alikibawimbododo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.alikibawimbododo.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.example.alikibawimbododo.extra.TO_PATH");
                        if (filePath != null) {
                            filePath = baseName(filePath);
                        } else {
                            filePath = "";
                        }
                        // Reuses the shared builder and the same notification id as
                        // startForeground, so each update replaces the foreground notification
                        // text and progress.
                        Notification notification = getNotificationBuilder().
                                setContentText(filePath).setProgress(((int) totalBytes), (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.alikibawimbododo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.alikibawimbododo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (onCurrentFile || currentCacheMap.hasItem(key)) {
                        currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                        // Only downloads this service counted lower activeDownloads, which keeps
                        // the count matched with the increments in downloadItem.
                        if (onCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.alikibawimbododo.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.alikibawimbododo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (onCurrentFile || currentCacheMap.hasItem(key)) {
                        currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.ERROR);
                        String error = intent.getStringExtra("com.example.alikibawimbododo.extra.ERROR_MESSAGE");
                        // A downloader error message is passed on as is. Otherwise the generic
                        // ERROR without a message or key is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.alikibawimbododo.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.example.alikibawimbododo.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        if (onCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. MERGE_AND_DELETE marks a reply to requestMergeAndDelete; without it
     * the reply concerns a load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.alikibawimbododo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.alikibawimbododo.extra.MERGE_AND_DELETE", false);
                    // The loaded map for filename absorbs the current entries, becomes current
                    // under the current file name, and its own file is deleted and marked not
                    // found.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap requestedCacheMap = getCacheMap(filename);
                            if (requestedCacheMap != null) {
                                requestedCacheMap.fileDeleteListener = fileDeleteCallback;
                                requestedCacheMap.itemStatusListener = statusListener;
                                // Merges current items into the loaded map rather than the
                                // reverse, then the merged map replaces the current one.
                                if (requestedCacheMap != currentCacheMap && currentCacheMap != null)
                                    requestedCacheMap.mergeFrom(currentCacheMap);
                                currentCacheMap = requestedCacheMap;
                                // Registered under the current file name, not filename, because
                                // filename's entry is removed from the registry below.
                                putCacheMap(currentFileName, currentCacheMap);
                                // delete the file - it is no longer needed
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                                        @Override
                                        public void notifyFileDeleteResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(new String[]{path});
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // remove the cacheMap from our storage
                                if (cachesByName != null)
                                    cachesByName.remove(filename);
                                // Stamping a change means the merged result is written by the next
                                // save-if-changed call.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load that finishes after the user switched away is ignored, so a stale
                        // map never replaces the current one.
                        if (filename.equals(currentFileName)) {
                            // With merge set, items gathered in the placeholder map while loading
                            // are kept in the loaded map.
                            activateCache(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so a new startLoader for the same name is accepted
                            // from now on.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.alikibawimbododo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
                // Replies for any name other than the one loading are ignored, and clearing the
                // name lets a retry start.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.alikibawimbododo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.alikibawimbododo.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so later merge requests skip it. A missing
                // normal load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.alikibawimbododo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.alikibawimbododo.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped with no broadcast, and the not-found mark is
                // not set.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles saver replies for the name being saved. Each outcome clears savingFileName and then
     * starts any queued load, so a queued load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.alikibawimbododo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save stamps lastSaveTime; a cancel or error leaves the
                    // cache counted as changed.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.alikibawimbododo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.alikibawimbododo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alikibawimbododo.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.alikibawimbododo.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alikibawimbododo.extra.FROM_URI", key);
        intent.putExtra("com.example.alikibawimbododo.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles replies from AudioCacheUpdater for downloads recorded into another cache file, and
     * finishes their pending and foreground bookkeeping here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.alikibawimbododo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.alikibawimbododo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.alikibawimbododo.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.alikibawimbododo.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.alikibawimbododo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // isPending being true means the set is non-null, so the removal below cannot
                    // hit a null set.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.alikibawimbododo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.alikibawimbododo.extra.KEY");
                // Cancel and error replies only release bookkeeping for pending keys, with no
                // broadcast of their own.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.alikibawimbododo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.alikibawimbododo.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Command actions mirror the bound interface for callers that start the service with intents
     * instead of binding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.alikibawimbododo.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.example.alikibawimbododo.AudioCache.action.SAVE_CACHE")) {
            // Save to the cache file, optionally only if anything's changed
            String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
            // A missing FILENAME extra falls back to the current file; with no current file the
            // empty name makes the saver or loader do nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, a save without any change since the last SAVED reply is
            // skipped.
            boolean ifChanged = intent.getBooleanExtra("com.example.alikibawimbododo.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.example.alikibawimbododo.AudioCache.action.LOAD_CACHE")) {
            // Load the cache file for this filename
            String filename = intent.getStringExtra("com.example.alikibawimbododo.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.example.alikibawimbododo.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.example.alikibawimbododo.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.alikibawimbododo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.alikibawimbododo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.alikibawimbododo.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.alikibawimbododo.extra.AUTOPLAY_INTENT");
            downloadItem(key, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.example.alikibawimbododo.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.alikibawimbododo.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY asks the system not to restart the service with a null intent after it
        // is killed.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        // If the service is in the started state, then it continues to run until it stops itself with stopSelf() or is stopped with stopService()

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the id must match "audio_cache" used by
        // getNotificationBuilder, and low importance keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with a private one before the listener is
        // attached, so the shared instance is never given listeners.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
            currentCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), fileDeleteCallback);
        currentCacheMap.itemStatusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.alikibawimbododo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.alikibawimbododo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.alikibawimbododo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.alikibawimbododo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.alikibawimbododo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.alikibawimbododo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.alikibawimbododo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.alikibawimbododo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clearing the loading and saving names on registration means no stale dedupe state
            // blocks the first save or load.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.alikibawimbododo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.alikibawimbododo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.alikibawimbododo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.alikibawimbododo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }


        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.alikibawimbododo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.alikibawimbododo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.alikibawimbododo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no reply reaches this instance during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved change is handed to the saver. The map stays in the static registry for the
        // saver to read after this service is gone.
        saveCacheIfChanged();

        if (currentCacheMap != null) {
            // The map lives on in the static registry, so its listeners are detached to stop
            // callbacks into this destroyed service.
            currentCacheMap.itemStatusListener = null;
            currentCacheMap.fileDeleteListener = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }


}
