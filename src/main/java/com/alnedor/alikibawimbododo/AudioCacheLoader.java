/*
 * Each request runs on the IntentService worker thread, one at a time, so loads never overlap. The
 * map is sized by AudioCacheService.defaultCacheSize, and the MERGE_AND_DELETE flag is passed
 * through unchanged (false when absent) for the receiver to act on.
 */
package com.alnedor.alikibawimbododo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService.putCacheMap, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.alikibawimbododo.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.alikibawimbododo.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file to load, and no broadcast is sent.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // putCacheMap runs only after read returns, so a failed read registers nothing.
            AudioCacheService.putCacheMap(filename,
                    AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.alikibawimbododo.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
