/*
 * Declares the cache operations a bound client can call, each keyed by the URI an item is
 * downloaded from, plus a listener for status changes.
 */
package com.fenvirel.jfla;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap.setItemStatus calls this while it holds the map's lock, so an
         * implementation runs inside that lock.
         */
        void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
    } // StatusListener

    void setItemIndex(String fromUri, int index);
    void setItemStatusAt(String fromUri, int pos, CacheItem.ItemStatus status);
    void setItemStatus(String fromUri, CacheItem.ItemStatus status);
    void setItemFlag(String fromUri, boolean flag);
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean downloadIfMissing(String fromUri);
    boolean deleteItem(String fromUri);
    String getCacheDirectory();
    CacheItem getItem(String fromUri);
    boolean isDownloading(String fromUri);
    boolean isCached(String fromUri);
    String getItemPath(String fromUri);
    String getItemFileName(String fromUri);
} // AudioCacheApi
