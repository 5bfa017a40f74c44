/*
 * Keeps per-URI cache records in a LinkedHashMap ordered by access, so each lookup through get
 * moves an item to the most-recent end, and iteration starts at the least recently used. Public
 * methods lock on the map. item() creates records on demand and evicts the eldest, deleting their
 * files, whenever the count passes capacity. Status changes go to statusListener and evictions to
 * deleteListener. save and load write and read the whole map as one JSON document in iteration
 * order, so recency survives a round trip.
 */
package com.fenvirel.jfla;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The cached items by URI, least recently used first, with a capacity and the directory where
 * their files lie, the same for every map. It is saved to, and loaded from, a JSON file in the
 * app's private files directory; AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater all go
 * through save and load.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String cachePath, boolean success);
    } // CacheDeleteListener

    /**
     * With capacity 0, each record that item() adds is evicted at once, so setters on EMPTY leave
     * nothing behind and its lookups always miss.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    /**
     * Called from item() for each evicted record that had a file name, always with this map's lock
     * held.
     */
    public CacheDeleteListener deleteListener;

    private final int capacity;
    private final String directory;
    /**
     * The third argument true makes the order access order: get, and put on an existing key, move
     * that entry to the end; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    //----------------------------------------------------------------------------------------------
    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // every map's files lie in one folder, so items merged from one map into another are found
        directory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "audiocache"
        ).getAbsolutePath();
    } // constructor


    //----------------------------------------------------------------------------------------------
    public synchronized String getDirectory() {
        return directory;
    } // getDirectory


    //----------------------------------------------------------------------------------------------
    public synchronized boolean contains(String uri) {
        // Unlike the other lookups, this one leaves the item's recency alone.
        return items.containsKey(uri);
    } // contains


    //----------------------------------------------------------------------------------------------
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    } // isCached


    //----------------------------------------------------------------------------------------------
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gives a new detached CacheItem, never null, and changes to it are lost; a
        // known one is the live record shared with the map.
        return (item != null) ? item : CacheItem.empty();
    } // getItem


    //----------------------------------------------------------------------------------------------
    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.fileName : "";
    } // getFileName


    //----------------------------------------------------------------------------------------------
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // Without the length check, an item with no file name would yield the directory itself as
        // its path.
        if ((item == null) || (item.fileName.length() == 0)) return "";

        return new File(directory, item.fileName).getAbsolutePath();
    } // getPath


    //----------------------------------------------------------------------------------------------
    public String createFileName(String uri) {
        // Example: a URI whose path ends in /track.mp3 gives a random UUID followed by _track.mp3;
        // a URI with no path segment gives the UUID alone. It reads no map state, so it takes no
        // lock.
        String segment = Uri.parse(uri).getLastPathSegment();
        return UUID.randomUUID() + ((segment != null) ? "_" + segment : "");
    } // createFileName


    //----------------------------------------------------------------------------------------------
    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    } // setFileName


    //----------------------------------------------------------------------------------------------
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    } // setDownloaded


    //----------------------------------------------------------------------------------------------
    public synchronized void setItemIndex(String uri, int index) {
        item(uri).index = index;
    } // setItemIndex


    //----------------------------------------------------------------------------------------------
    public synchronized void setItemStatus(String uri, CacheItem.ItemStatus status) {
        // The status is stored before the listener runs, so a listener that reads the item back
        // sees the new value.
        item(uri).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    } // setItemStatus


    //----------------------------------------------------------------------------------------------
    public synchronized void setItemStatusAt(String uri, int pos, CacheItem.ItemStatus status) {
        item(uri).index = pos;
        setItemStatus(uri, status);
    } // setItemStatusAt


    //----------------------------------------------------------------------------------------------
    public void mergeFrom(AudioCacheMap other) {
        // the other map holds the newer state, so its items replace ours; one that it knows only
        // by a status change (no file name) keeps our file name and downloaded flag
        List<CacheItem> newer;
        // A snapshot is taken under the other map's lock and applied under ours afterwards, so the
        // two locks are never held together.
        synchronized (other) {
            newer = new ArrayList<>(other.items.values());
        }

        synchronized (this) {
            // item() moves each record to the most-recent end, so merged records end up in the
            // other map's order, after our records that it lacks; new records can evict our eldest
            // and delete their files.
            for (CacheItem from : newer) {
                CacheItem item = item(from.uri);
                if (from.fileName.length() > 0) {
                    item.fileName = from.fileName;
                    item.downloaded = from.downloaded;
                }
                // Assigned directly, so statusListener is not told of merged status changes.
                item.status = from.status;
                item.index = from.index;
            } // for
        }
    } // mergeFrom


    //----------------------------------------------------------------------------------------------
    private CacheItem item(String uri) {
        // The item for uri, added when unknown; an addition past the capacity takes the least
        // recently used item and its file out of the cache.
        CacheItem item = items.get(uri);
        if (item != null) return item;

        item = new CacheItem(uri);
        items.put(uri, item);

        // The iterator starts at the eldest entry, and the new record was put last. Example: with
        // capacity 2 holding a and b, adding c makes the size 3, so a is removed and its file
        // deleted.
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity) {
            CacheItem removed = eldest.next();
            eldest.remove();

            // A record with no file name has nothing on disk, so there is neither a deletion nor a
            // listener call.
            if (removed.fileName.length() == 0) continue;

            File file = new File(directory, removed.fileName);
            // A file that is already gone counts as success; delete is tried only when the file
            // exists.
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null)
                deleteListener.onDeleted(removed.uri, file.getAbsolutePath(), success);
        } // while

        return item;
    } // item


    //----------------------------------------------------------------------------------------------
    public synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iteration runs eldest first, and load puts items in sequence, so the array keeps the
            // recency order.
            for (CacheItem item : items.values())
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("file", item.fileName)
                        .put("status", item.status.name())
                        .put("index", item.index)
                        .put("downloaded", item.downloaded));

            String text = new JSONObject().put("items", array).toString();

            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } // catch
    } // save


    //----------------------------------------------------------------------------------------------
    static byte[] readFile(Context context, String filename) throws IOException {
        // The whole of a file in the app's private files directory; FileNotFoundException if none.
        InputStream in = context.openFileInput(filename);
        // openFileInput runs first, so a missing file throws FileNotFoundException before the
        // length is read.
        byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try {
            // readFully fills the whole buffer or throws EOFException, so a short read is never
            // returned as data.
            new DataInputStream(in).readFully(bytes);
        } finally {
            in.close();
        } // finally

        return bytes;
    } // readFile


    //----------------------------------------------------------------------------------------------
    public synchronized void load(Context context, String filename) throws IOException {
        // A missing file throws FileNotFoundException; content that can't be read, IOException.
        byte[] bytes = readFile(context, filename);
        try {
            // A missing key or wrong type throws JSONException, and an unknown status name makes
            // valueOf throw IllegalArgumentException; both become IOException. Items read before
            // the failure stay in the map.
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("uri"));
                item.fileName = o.getString("file");
                item.status = CacheItem.ItemStatus.valueOf(o.getString("status"));
                item.index = o.getInt("index");
                item.downloaded = o.getBoolean("downloaded");
                // Adds to, or replaces, what the map already holds; nothing is cleared first, and
                // item()'s capacity check is not applied.
                items.put(item.uri, item);
            } // for
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } // catch
    } // load
} // AudioCacheMap
