/*
 * A mutable record with public fields. AudioCacheMap creates, changes and serializes these under
 * its own lock, but its getItem returns the live object.
 */
package com.fenvirel.jfla;

/**
 * One cached audio item, keyed by the URI that it is downloaded from. Its file lies in the
 * directory of the AudioCacheMap that holds it, under fileName.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String uri;
    public String fileName;
    public ItemStatus status;
    public int index;
    public boolean downloaded;

    //----------------------------------------------------------------------------------------------
    public CacheItem(String uri) {
        this.uri = uri;
        fileName = "";
        status = ItemStatus.READY;
        index = -1;
        downloaded = false;
    } // constructor


    //----------------------------------------------------------------------------------------------
    public static CacheItem empty() {
        // A new object on each call, never shared, so writes to it affect nothing else.
        return new CacheItem("");
    } // empty
} // CacheItem
