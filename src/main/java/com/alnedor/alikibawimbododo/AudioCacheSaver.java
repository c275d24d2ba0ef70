/*
 * Each request runs on the IntentService worker thread. The service enters the foreground as soon
 * as it is created, before any request is handled, which a start through startForegroundService
 * requires. Only maps already registered with AudioCacheService are saved; an unregistered file
 * name reports ERROR without touching the file. AudioCacheUpdater reuses startInForeground.
 */
package com.alnedor.alikibawimbododo;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that cache
 * file, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.alikibawimbododo.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService enters the foreground.
     */
    static void startInForeground(Service service) {
        // A resource id serves as the notification id; on Android 8 and later the audio_cache
        // channel must already exist.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starting at ERROR means both a missing map and a failed write report ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                // write holds the map's lock, so other threads' updates wait until the file is
                // written.
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.alikibawimbododo.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
