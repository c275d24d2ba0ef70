package com.alnedor.alikibawimbododo;

import android.app.PendingIntent;

/**
 * What an audio cache offers its clients: downloads by key (the track URL), the state of each
 * cached item, and the files that hold them.
 */
interface AudioCacheCallbacks {
    interface ItemStatusListener {
        void notifyItemStatus(String key, CacheItem.CacheItemStatus status);
    }

    boolean queueDownload(String key);

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isFileCached(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    String getCacheDirectory();

    void requestMergeAndDelete(String filename);
}
