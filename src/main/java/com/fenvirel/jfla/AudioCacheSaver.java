/*
 * Persists an already registered cache map on a worker thread while running as a foreground
 * service. Each start first promotes the service with a notification. The queued request then
 * finds the map through AudioCacheService.getCache, writes it with AudioCacheMap.save, broadcasts
 * the result and drops the notification. No map is loaded here, so without a registered one the
 * request ends in ERROR.
 */
package com.fenvirel.jfla;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) holds to that file, one request at a
 * time, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    //----------------------------------------------------------------------------------------------
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    } // constructor


    //----------------------------------------------------------------------------------------------
    static Notification foregroundNotification(Context context) {
        // on the channel that AudioCacheService creates
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    } // foregroundNotification


    //----------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it goes into the foreground at once
        startForeground(1, foregroundNotification(this));
        // super queues the intent for onHandleIntent on the worker thread. Id 1 differs from
        // AudioCacheUpdater's 2, so their notifications don't replace each other.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand


    //----------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
        // Starts as ERROR and becomes SAVED only after save returns, so a missing map and a failed
        // write are reported alike.
        String action = "com.fenvirel.jfla.AudioCacheSaver.broadcast.ERROR";

        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                action = "com.fenvirel.jfla.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } // catch
        } // if

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenvirel.jfla.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // The argument true also removes the notification, once the broadcast has been sent.
        stopForeground(true);
    } // onHandleIntent
} // AudioCacheSaver
