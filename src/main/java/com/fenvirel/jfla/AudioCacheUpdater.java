/*
 * Records a finished download in a cache map and saves it, on a worker thread in the foreground.
 * The map comes from AudioCacheService.getCache when one is registered, so that map's listeners
 * see the change. Otherwise it is loaded from the file, updated and saved without being
 * registered.
 */
package com.fenvirel.jfla;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded, with status DOWNLOADED, under PATH's file name, in the
 * map of the cache file AUDIO_CACHE_FILENAME (the registered one, else the one in the file), saves
 * that file, and broadcasts SAVED or ERROR with the request's extras. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    //----------------------------------------------------------------------------------------------
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    } // constructor


    //----------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it goes into the foreground at once
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand


    //----------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvirel.jfla.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvirel.jfla.extra.KEY");
        String path = intent.getStringExtra("com.fenvirel.jfla.extra.PATH");
        String action = "com.fenvirel.jfla.AudioCacheUpdater.broadcast.SAVED";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // With no registered map the file must exist: a missing one throws
            // FileNotFoundException and the request ends in ERROR.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                cache.load(this, filename);
            } // if

            // Only the last path component is stored, since the map resolves names against its own
            // directory: /a/b/x_track.mp3 becomes x_track.mp3. An unknown KEY gets a new record
            // here, which can evict the eldest.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // Done last, so a status listener on a registered map sees the file name and
            // downloaded flag already set.
            cache.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.fenvirel.jfla.AudioCacheUpdater.broadcast.ERROR";
        } // catch

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers get KEY, PATH and the file name back.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        stopForeground(true);
    } // onHandleIntent
} // AudioCacheUpdater
