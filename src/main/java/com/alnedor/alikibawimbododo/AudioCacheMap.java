/*
 * Items live in an access-ordered LinkedHashMap, so a get or put through it moves the key to the
 * newest end. Outside read, which fills a map no other thread holds yet, each access to items
 * holds this map's lock; listeners are volatile and read once into a local. Setters add absent
 * keys through obtain, so writing any field creates the item. write and read keep iteration order,
 * so recency survives a reload.
 */
package com.alnedor.alikibawimbododo;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache by key (the track URL), least recently used first. Past maxItems
 * the eldest item is evicted, and a downloaded file of it is deleted. A cache file in the app's
 * files dir holds the items between runs.
 */
final class AudioCacheMap {
    interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * With maxItems 0, each newly added item is removed again right after insertion, so this map
     * stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by others; notifyItemStatus is called while
     * setStatus holds this map's lock.
     */
    public volatile AudioCacheCallbacks.ItemStatusListener itemStatusListener;
    public volatile FileDeleteListener fileDeleteListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int maxItems, FileDeleteListener fileDeleteListener) {
        this.maxItems = maxItems;
        this.fileDeleteListener = fileDeleteListener;
        // 16 and 0.75f are the usual capacity and load factor; true selects access order, so even
        // getItem reorders entries.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion; example with maxItems 3: adding a fourth key gives
                // size 4 > 3, so the least recently accessed key is evicted.
                if (size() <= AudioCacheMap.this.maxItems)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Only a downloaded item with a non-empty path has a file; the listener hears the outcome
        // even when delete returns false.
        if (item.cached && item.path.length() > 0) {
            boolean deleted = new File(item.path).delete();
            FileDeleteListener listener = fileDeleteListener;
            if (listener != null)
                listener.onFileDeleted(key, item.path, deleted);
        }
    }

    /**
     * Reads a cache file written by write; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename, int maxItems) throws IOException {
        // The loaded map starts with no file-delete or status listener; callers attach them later.
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        try {
            JSONArray array = new JSONArray(StorageUtils.readFile(context, filename));
            // Entries go in file order, oldest first, so recency is kept; a file longer than
            // maxItems evicts its earliest items, deleting their downloaded files.
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown status name, which the
                // catch below handles with JSONException.
                item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Parse errors become IOException; an IOException from readFile, such as a missing
            // file, is not caught here and passes through unchanged.
            throw new IOException("bad audio cache file " + filename, e);
        }
        return map;
    }

    /**
     * Iterating entrySet is not an access, so writing does not reorder items; the lock is held
     * through the file write too.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("cached", item.cached).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StorageUtils.writeFile(context, filename, array.toString());
    }

    /**
     * Callers hold the lock; get moves an existing key to the newest end, and putting a new key
     * may evict the eldest.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key yields CacheItem.empty() without being added, so reading never creates
        // entries.
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    String getTempPath(String key) {
        // Example: path /x/a.mp3 gives /x/a.mp3.tmp.
        return getFilePath(key) + ".tmp";
    }

    synchronized void setFilePath(String key, String path) {
        obtain(key).path = path;
    }

    synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        // The nested calls re-enter this lock, so progress and status change together with no
        // other thread between them.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * A new item, or one whose status changes, is reported to itemStatusListener.
     */
    synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        // Computed before obtain, since obtain would add the key and hide that it was new.
        boolean changed = !items.containsKey(key) || items.get(key).status != status;
        obtain(key).status = status;
        AudioCacheCallbacks.ItemStatusListener listener = itemStatusListener;
        if (changed && listener != null)
            listener.notifyItemStatus(key, status);
    }

    /**
     * Copies the other map's items into this one; where both hold a key, the other's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        // The copy is taken under other's lock and added under this one, never holding both at
        // once, so merges in opposite directions do not wait on each other.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // putAll shares the same CacheItem objects with other, and adding may evict this map's
            // eldest items and their files.
            items.putAll(copy);
        }
    }

    /**
     * The folder on external storage that holds this app's downloaded audio.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alnedor.alikibawimbododo/files/audio").getAbsolutePath();
    }

    /**
     * A file in getDirectory named from the key, keeping the URL's extension.
     */
    String createFilePath(String key) {
        // A name-based UUID, so the same key always maps to the same file name; example: a key
        // ending in track.mp3 gives the UUID plus ".mp3".
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // getFileExtensionFromUrl returns an empty string when the URL has none; the name is then
        // the UUID alone.
        if (extension != null && extension.length() > 0)
            name += "." + extension;
        return new File(getDirectory(), name).getAbsolutePath();
    }
}
