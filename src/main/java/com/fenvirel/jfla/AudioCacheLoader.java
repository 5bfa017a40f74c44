/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome as a local
 * broadcast. A fresh map, sized by AudioCacheService.getCacheSize and with no delete listener, is
 * filled from the file. It is handed to AudioCacheService.putCache only when the whole load
 * succeeds, so a missing or unreadable file leaves nothing registered. MERGE_AND_DELETE is not
 * acted on here; it is echoed back, defaulting to false, for the receiver.
 */
package com.fenvirel.jfla;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, one request at a time, registers it
 * with AudioCacheService.putCache, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    //----------------------------------------------------------------------------------------------
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    } // constructor


    //----------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
        // Starts as LOADED and is replaced only in a catch, so success needs no assignment of its
        // own.
        String action = "com.fenvirel.jfla.AudioCacheLoader.broadcast.LOADED";

        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            cache.load(this, filename);
            AudioCacheService.putCache(filename, cache);
        } catch (FileNotFoundException e) {
            action = "com.fenvirel.jfla.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.fenvirel.jfla.AudioCacheLoader.broadcast.ERROR";
        } // catch

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenvirel.jfla.extra.FILENAME", filename);
        result.putExtra(
                "com.fenvirel.jfla.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fenvirel.jfla.extra.MERGE_AND_DELETE", false)
        );
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    } // onHandleIntent
} // AudioCacheLoader
