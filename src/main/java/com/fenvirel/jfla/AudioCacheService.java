/*
 * Keeps one active audio cache map, a table from remote URI to local file, item status and
 * downloaded flag, and drives it through other services by local broadcasts. It starts
 * FileDownloader for each download, AudioCacheLoader to read a map from a named file,
 * AudioCacheSaver to write one, and AudioCacheUpdater to mark downloads in a map that is not the
 * active one. Receivers registered in onCreate turn those services' result broadcasts into map
 * changes and into this service's own AudioCache broadcasts. A static table from file name to map
 * is how maps are handed to and taken back from the loader and saver. While downloads run it holds
 * a foreground notification counted by foregroundCount; when that count falls back to zero it
 * saves the map if lastActivityTime has passed lastSaveTime, then removes the notification.
 */
package com.fenvirel.jfla;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action intents in onStartCommand, and as a bound
 * service whose clients call the AudioCacheApi methods directly. Each instance keeps its own
 * state, except cacheMaps, which is static.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the map file that cache was last set up for by loadCacheFor, empty until then. It is
     * the default name for the SAVE_CACHE and LOAD_CACHE actions and is stamped on each download
     * request, so downloader results can be matched to the active map.
     */
    String currentFile;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file a save is running for, or empty. While set, startSaver drops a second
     * request for the same name, and the saver receiver ignores results for any other name.
     */
    private String saveFilename;
    /**
     * Start time of the last save that reported SAVED; isSaveNeeded compares lastActivityTime with
     * it.
     */
    private long lastSaveTime;
    /**
     * Set when a save starts and copied into lastSaveTime only once that save reports SAVED.
     */
    private long saveStartTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file a plain load is running for, or empty; loadCache drops a repeat request for
     * it and the loader receiver matches CANCELLED and ERROR results against it.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to end. Each saver result starts it and then clears it,
     * and loadCache clears it when it loads that same name itself.
     */
    private String pendingFilename;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The active map. The item setters and getters work on it, and it is null after onDestroy,
     * which the item methods check before use.
     */
    AudioCacheMap cache;
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update edits the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener; statusListener forwards each status change to it when it is not
     * null.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Shared by every instance and reached by name through getCache and putCache. It is created on
     * the first put, and as a ConcurrentHashMap it takes neither null keys nor null values, which
     * is why putCache guards both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URIs whose download is under way and not yet ended here. It is set back to null each time it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Stamped on each item status change and on each finished load, so a later isSaveNeeded sees
     * the map as changed.
     */
    private long lastActivityTime;

    /**
     * How many download() calls and started downloads still hold the foreground notification.
     * showForeground raises it, and hideForeground and the download result handlers lower it,
     * clamping at zero.
     */
    private int foregroundCount;

    //----------------------------------------------------------------------------------------------
    public AudioCacheService() {
        super();

        currentFile = "";
        pendingFilename = "";
        listener = null;
        // Field initializers run before this body, so deleteListener is already set here. The
        // status listener is attached later, in onCreate.
        cache = new AudioCacheMap(getCacheSize(), deleteListener);
    } // constructor


    //----------------------------------------------------------------------------------------------
    private void showForeground(Notification notification) {
        // Counts each call even though startForeground below always reuses one notification id, so
        // repeated calls replace one notification while the counter keeps track of how many owners
        // it has.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    } // showForeground


    //----------------------------------------------------------------------------------------------
    private void hideForeground() {
        // Undoes the showForeground of a download() that ends without a download. The last count
        // saves the active map if it changed and removes the notification, as the receivers do.
        --foregroundCount;
        if (foregroundCount <= 0) {
            // Clamping keeps extra decrements from driving the count negative; with a count of 0 a
            // decrement gives -1 and is reset to 0, so the next showForeground starts again at 1.
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        } // if
    } // hideForeground


    //----------------------------------------------------------------------------------------------
    public static void putCache(String filename, AudioCacheMap cache) {
        // An empty or null name is never stored. A null map removes the entry instead, since the
        // table cannot hold null values.
        if ((filename == null) || (filename.length() == 0)) return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cache == null)
            cacheMaps.remove(filename);
        else
            cacheMaps.put(filename, cache);
    } // putCache


    //----------------------------------------------------------------------------------------------
    private static void markNotFound(Context context, String filename) {
        // Records in the private "AudioCacheService" preferences a flag keyed by "notfound_" plus
        // the file name; a file named "lista" gives the key "notfound_lista".
        if ((filename == null) || (filename.length() == 0)) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        // apply queues the write to disk in the background instead of blocking like commit would.
        editor.apply();
    } // markNotFound


    //----------------------------------------------------------------------------------------------
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() == 0)) return;
        if (cache == null) return;

        // A save already running for this name makes a second request a no-op until its result
        // clears saveFilename.
        if (filename.equals(saveFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map is published under the name before the saver starts, because the intent carries
        // only the file name and the saver gets the map through getCache.
        putCache(filename, cache);

        intent.putExtra("com.fenvirel.jfla.extra.FILENAME", filename);

        saveFilename = filename;
        // The save counts as covering only changes stamped up to this moment; see the saver
        // receiver.
        saveStartTime = System.currentTimeMillis();

        // Started as a foreground service, which on Android 8 and later lets it run from the
        // background as long as it promptly posts its own notification.
        ContextCompat.startForegroundService(this, intent);
    } // startSaver


    //----------------------------------------------------------------------------------------------
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, before anything has been stored, or for a name that was
        // never stored or was removed.
        if ((filename == null) || (filename.length() == 0)) return null;
        if (cacheMaps == null) return null;

        return cacheMaps.get(filename);
    } // getCache


    //----------------------------------------------------------------------------------------------
    private void saveCurrentIfChanged() {
        // Saves under currentFile only when some change was stamped after the last confirmed save
        // started; startSaver also returns when currentFile is empty.
        if (isSaveNeeded())
            startSaver(currentFile, cache);
    } // saveCurrentIfChanged


    //----------------------------------------------------------------------------------------------
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by download() when the item is already on disk, with the same extras as the
        // DOWNLOADED broadcast, so listeners can treat both alike.
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.jfla.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvirel.jfla.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    } // broadcastAlreadyInCache


    //----------------------------------------------------------------------------------------------
    private boolean isSaveNeeded() {
        // Strict comparison: a change stamped in the same millisecond as the save's start counts
        // as already saved. lastSaveTime moves only on a SAVED result.
        return lastActivityTime > lastSaveTime;
    } // isSaveNeeded


    //----------------------------------------------------------------------------------------------
    private NotificationCompat.Builder getNotificationBuilder() {
        // Created lazily on the "audio_cache" channel that onCreate sets up. It is ongoing and
        // alerts only once, so later progress updates refresh it quietly.
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);

        return notificationBuilder;
    } // getNotificationBuilder


    //----------------------------------------------------------------------------------------------
    static int getCacheSize() {
        // Fixed capacity passed to every AudioCacheMap created here.
        return 1024;
    } // getCacheSize


    //----------------------------------------------------------------------------------------------
    private AudioCacheMap.CacheDeleteListener deleteListener =
        new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onDeleted(String fromUri, String cachePath, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, cachePath);
                }
                else {
                    broadcastErrorMessage(
                            fromUri,
                            getString(
                                    R.string.unable_to_delete_file,
                                    cachePath
                            )
                    );
                }
            } // onDeleted
        };

    //----------------------------------------------------------------------------------------------
    private AudioCacheApi.StatusListener statusListener =
        new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
                // Every status change marks the map as changed. This stamp is what lets
                // isSaveNeeded start a save when the foreground count drops to zero or in
                // onDestroy.
                lastActivityTime = System.currentTimeMillis();
                broadcastStatusChanged(fromUri, status);
                if (listener != null)
                    listener.onStatusChanged(fromUri, status);
            } // onStatusChanged
        };


    //----------------------------------------------------------------------------------------------
    private void broadcastStatusChanged(String fromUri, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers get a plain string such as "READY" and
        // must map it back to CacheItem.ItemStatus.
        intent.putExtra("com.fenvirel.jfla.extra.STATUS", status.name());
        intent.putExtra("com.fenvirel.jfla.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    } // broadcastStatusChanged


    //----------------------------------------------------------------------------------------------
    final void saveCache(String filename) {
        // Always saves the active map, whatever name is given; an empty name makes startSaver
        // return without doing anything.
        startSaver(filename, cache);
    } // saveCache


    //----------------------------------------------------------------------------------------------
    public final void setItemIndex(String fromUri, int index) {
        // Without an active map, as after onDestroy, this and the setters below do nothing.
        if (cache != null)
            cache.setItemIndex(fromUri, index);
    } // setItemIndex


    //----------------------------------------------------------------------------------------------
    public final void setItemStatusAt(String fromUri, int pos, CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setItemStatusAt(fromUri, pos, status);
    } // setItemStatusAt


    //----------------------------------------------------------------------------------------------
    public final void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setItemStatus(fromUri, status);
    } // setItemStatus


    //----------------------------------------------------------------------------------------------
    final void broadcastDownloaded(
            String fromUri,
            String toPath
    )
    {
        // Carries the remote URI and the local path of the finished file.
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.jfla.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvirel.jfla.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    } // broadcastDownloaded


    //----------------------------------------------------------------------------------------------
    final void loadCacheFor(String filename, boolean merge) {
        // Switches the active map to the one registered under the name. If none is registered, it
        // starts with a fresh empty map, registers it and starts the loader to fill it.
        AudioCacheMap fromCache = getCache(filename);

        if (fromCache == null) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            // Registering the empty map first means a second call before the loader answers takes
            // the other branch and reuses this map instead of starting another load.
            putCache(filename, cache);
            loadCache(filename);
        }
        else {
            fromCache.deleteListener = deleteListener;
            fromCache.statusListener = statusListener;

            // The identity check stops a map from merging with itself. Merging carries the old
            // active map's in-flight item states into the map taking over, so downloads under way
            // keep their status.
            if (merge && (cache != null) && (fromCache != cache))
                // actualizo la copia para no perder más tarde el estado de descagas en curso
                fromCache.mergeFrom(cache);

            cache = fromCache;
        }

        // Set in both branches, so download results stamped with this name are treated as the
        // active map's from now on.
        currentFile = filename;
    } // loadCacheFor


    //----------------------------------------------------------------------------------------------
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI already in flight returns true at once and leaves the
        // foreground count unchanged.
        if (isPending(fromUri))
            return true;

        // muestro el foreground inmediatamente
        // y lo quito al terminar las descargas
        showForeground(getNotificationBuilder().setContentText("").build());

        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            hideForeground();
            return false;
        }

        // With overwrite off, a cached item whose file still exists is only marked READY and
        // reported. If the map lists it but the file is gone, the code falls through and downloads
        // it again.
        if (!overwrite && cache.isCached(fromUri)) {
            String cachePath = cache.getPath(fromUri);
            File f = new File(cachePath);
            if (f.exists()) {
                cache.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(fromUri, cachePath);
                hideForeground();
                return true;
            }
        }

        // No download is queued without a network; the foreground count is undone and false tells
        // the caller nothing started.
        if (!NetworkChecker.isAvailable()) {
            hideForeground();
            return false;
        }

        // marco encolado
        // paso a descargando a penas se reciba señal del filedownloader
        cache.setItemStatus(fromUri, CacheItem.ItemStatus.QUEUED);

        // creo el directorio
        new File(cache.getDirectory()).mkdirs();

        String filename = cache.createFileName(fromUri);
        // The new file name is stored before getPath is read below, so TO_PATH points to the file
        // this download will write.
        cache.setFileName(fromUri, filename);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.fenvirel.jfla.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvirel.jfla.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.fenvirel.jfla.extra.ACCEPT_HEADER", "audio/*");
        // marco si es para reproducir
        intent.putExtra("com.fenvirel.jfla.extra.AUTOPLAY", autoplay);
        // The receiver compares this stamp with currentFile to tell whether the result belongs to
        // the active map or must go to AudioCacheUpdater.
        intent.putExtra("com.fenvirel.jfla.extra.AUDIO_CACHE_FILENAME", currentFile);

        intent.putExtra("com.fenvirel.jfla.extra.TIMESTAMP", System.currentTimeMillis());

        // si es para reproducir, adjunto el intent para enviar
        if (autoplayIntent != null)
            intent.putExtra("com.fenvirel.jfla.extra.AUTOPLAY_INTENT", autoplayIntent);

        intent.putExtra("com.fenvirel.jfla.extra.OVERWRITE", false);

        // A reply of this type is refused, so a server error page is not saved as audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.fenvirel.jfla.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // paso a pending
        startService(intent);

        // Added after the request is sent; from now on a repeat request returns early, and the
        // foreground count stays raised until a DOWNLOADED, CANCELLED or ERROR result lowers it.
        addPendingDownload(fromUri);

        // True means the download was queued, not that it finished; the outcome arrives through
        // the receivers.
        return true;
    } // download


    //----------------------------------------------------------------------------------------------
    public final String getCacheDirectory() {
        // Empty when there is no active map.
        if (cache != null)
            return cache.getDirectory();

        return "";
    } // getCacheDirectory


    //----------------------------------------------------------------------------------------------
    final void loadCache(String filename) {
        if ((filename == null) || (filename.length() == 0)) return;
        // A load already running for this name makes a repeat request a no-op; the loader receiver
        // clears loadingFilename when that load ends.
        if (filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fenvirel.jfla.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(intent);

        // limpio la carga pendiente si es este archivo
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    } // loadCache


    //----------------------------------------------------------------------------------------------
    final void broadcastDeleted(String fromUri, String toPath)
    {
        // Sent for both ways a file leaves the cache: the map's own deletion through
        // deleteListener and deleteItem.
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.jfla.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvirel.jfla.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    } // broadcastDeleted


    //----------------------------------------------------------------------------------------------
    public final void setItemFlag(String fromUri, boolean flag) {
        // The flag is the map's downloaded marker; setting it false makes the item count as not on
        // disk.
        if (cache != null)
            cache.setDownloaded(fromUri, flag);
    } // setItemFlag


    //----------------------------------------------------------------------------------------------
    final void broadcastError() {
        // Same action as broadcastErrorMessage but with an empty FILE and no message, so listeners
        // tell the two apart by their extras.
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.jfla.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    } // broadcastError


    //----------------------------------------------------------------------------------------------
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.jfla.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvirel.jfla.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    } // broadcastErrorMessage


    //----------------------------------------------------------------------------------------------
    final boolean isPending(String fromUri) {
        // False for a null URI and while no download is pending.
        return (pendingDownloads != null) &&
               (fromUri != null) &&
               pendingDownloads.contains(fromUri);
    } // isPending


    //----------------------------------------------------------------------------------------------
    public final boolean downloadIfMissing(String fromUri) {
        // Uses the cached file when it exists, never overwrites and never autoplays.
        return download(fromUri, false, false, null);
    } // downloadIfMissing


    //----------------------------------------------------------------------------------------------
    public final boolean deleteItem(String fromUri) {
        // Returns false when nothing can be done: no map, an empty URI, no network, or an item the
        // map does not list as cached.
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;

        if (!NetworkChecker.isAvailable())
            return false;

        if (!cache.isCached(fromUri))
            return false;

        final String cachePath = cache.getPath(fromUri);
        // An item with no stored path counts as deleted; it returns true without touching the map.
        if ((cachePath == null) || (cachePath.length() <= 0))
            return true;

        File file = new File(cachePath);
        // When the file is already gone the item is reset at once with no DELETED broadcast, since
        // there is nothing to delete.
        if (!file.exists()) {
            // lo marco directamente como no descargado
            cache.setDownloaded(fromUri, false);
            // lo dejo como listo
            cache.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
            return true;
        }

        // The delete runs asynchronously, so true here means it was started. The callback updates
        // the map and broadcasts only once the file is really removed.
        FileDeleter task = new FileDeleter(
                new FileDeleter.FileDeleteCallback() {
                    @Override
                    public void onFinished(boolean ok) {
                        if (ok) {
                            // lo marco directamente como no descargado
                            cache.setDownloaded(fromUri, false);
                            // lo dejo como listo
                            cache.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
                            broadcastDeleted(fromUri, cachePath);
                        } else {
                            broadcastErrorMessage(
                                    fromUri,
                                    getString(R.string.unable_to_delete_file, cachePath)
                            );
                        }
                    } // onFinished
                }
        );

        task.execute(cachePath);

        return true;
    } // deleteItem


    //----------------------------------------------------------------------------------------------
    public final CacheItem getItem(String fromUri) {
        // Without an active map this answers with CacheItem.empty() instead of null.
        if (cache != null)
            return cache.getItem(fromUri);
        else
            return CacheItem.empty();
    } // getItem


    //----------------------------------------------------------------------------------------------
    public final boolean isDownloading(String fromUri) {
        // Answers whether the active map holds the URI, which is the same test the download
        // receiver uses to claim a result.
        if (cache != null)
            return cache.contains(fromUri);
        else
            return false;
    } // isDownloading


    //----------------------------------------------------------------------------------------------
    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        else
            return false;
    } // isCached


    //----------------------------------------------------------------------------------------------
    public final String getItemPath(String fromUri) {
        // Empty when there is no active map, as for getItemFileName below.
        if (cache != null)
            return cache.getPath(fromUri);
        else
            return "";
    } // getItemPath


    //----------------------------------------------------------------------------------------------
    public final String getItemFileName(String fromUri) {
        if (cache != null)
            return cache.getFileName(fromUri);
        else
            return "";
    } // getItemFileName


    //----------------------------------------------------------------------------------------------
    final void broadcastLoaded(String filename)
    {
        // Sent once a plain or merge load has been taken into the active map.
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.jfla.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    } // broadcastLoaded


    //----------------------------------------------------------------------------------------------
    final void broadcastCancelled(String filename)
    {
        // Shared by saver and loader cancellations; the FILENAME extra names the file either way.
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.jfla.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    } // broadcastCancelled


    //----------------------------------------------------------------------------------------------
    private void addPendingDownload(String fromUri) {
        // Created on first use. Being a set, it ignores a URI that is already present, so
        // DOWNLOADING after download() adds nothing.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    } // addPendingDownload



    //----------------------------------------------------------------------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the saver's three outcomes. Each clears saveFilename and starts any load
            // that was waiting, so a waiting load runs whether or not the save succeeded.
            String action = intent.getAction();

            if ("com.fenvirel.jfla.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
                // Results for another name, or arriving when no save is running (saveFilename
                // empty), are ignored.
                if ((filename == null) || !filename.equals(saveFilename)) return;

                // Only a confirmed SAVED moves lastSaveTime, to when that save started, so a change
                // made while it ran still counts as unsaved. After CANCELLED or ERROR,
                // isSaveNeeded stays true.
                lastSaveTime = saveStartTime;

                broadcastSaved(filename);

                // Cleared so a later save of the same name is no longer dropped by startSaver.
                saveFilename = "";

                // si requeria alguna carga pendiente
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    // The waiting load starts only now, after the save has ended.
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } // if
            else
            if ("com.fenvirel.jfla.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
                if ((filename == null) || !filename.equals(saveFilename)) return;

                // Tells listeners the save did not finish; the map stays marked as changed, so the
                // next check saves it again.
                broadcastCancelled(filename);

                saveFilename = "";

                // si requeria alguna carga pendiente
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } // if
            else
            if ("com.fenvirel.jfla.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
                if ((filename == null) || !filename.equals(saveFilename)) return;

                // Sent without a file or message; listeners only learn that an error happened.
                broadcastError();

                saveFilename = "";

                // si requeria alguna carga pendiente
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } // if
        } // onReceive
    } // AudioCacheSaverReceiver


    //----------------------------------------------------------------------------------------------
    void broadcastSaved(String filename)
    {
        // Sent once the saver confirms the file was written.
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.jfla.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.jfla.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    } // broadcastSaved


    //----------------------------------------------------------------------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the loader's outcomes. A LOADED result either folds an old file into the
            // active map (merge) or installs the map loaded for currentFile.
            String action = intent.getAction();

            if ("com.fenvirel.jfla.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
                if ((filename == null) || (filename.length() == 0)) return;

                // With this flag the loaded file is an old map to fold into the active one and
                // then remove.
                boolean merge = intent.getBooleanExtra("com.fenvirel.jfla.extra.MERGE_AND_DELETE", false);

                boolean done = false;

                if (merge) {
                    // A file is never merged into itself.
                    if (filename.equals(currentFile)) return;

                    AudioCacheMap fromCache = getCache(filename);
                    // The loaded map is taken from the shared table under the file's name; without
                    // an entry there is nothing to merge.
                    if (fromCache == null) return;

                    {
                        fromCache.deleteListener = deleteListener;
                        fromCache.statusListener = statusListener;

                        // The active map's in-flight states go into the loaded map, which then
                        // replaces it, so downloads under way keep their status.
                        if ((fromCache != cache) && (cache != null))
                            // actualizo la copia para no perder más tarde al estado de descagas en curso
                            fromCache.mergeFrom(cache);

                        cache = fromCache;

                        // actualizo el bag del archivo actual
                        putCache(currentFile, cache);
                    } // if

                    // The old file lives in the app's private files directory; it is deleted in
                    // the background and the outcome is not checked.
                    File f = getFileStreamPath(filename);
                    final String cachePath = f.getAbsolutePath();
                    if (f.exists()) {
                        FileDeleter task = new FileDeleter(
                            new FileDeleter.FileDeleteCallback() {
                                @Override
                                public void onFinished(boolean ok) {
                                    // nada que hacer
                                } // onFinished
                            }
                        );

                        task.execute(cachePath);
                    } // if

                    // borro la referencia en el bag
                    markNotFound(AudioCacheService.this, filename);
                    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                        cacheMaps.remove(filename);

                    done = true;
                } // if
                else {
                    // A plain load is accepted only for currentFile; a result for another name
                    // returns below without broadcasting.
                    if (filename.equals(currentFile)) {
                        // With merge on, a map the loader registered under this name takes over
                        // from the empty one created by loadCacheFor, keeping any states set in
                        // the meantime.
                        loadCacheFor(filename, true);

                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        done = true;
                    } // if
                } // else

                if (!done) return;

                // A finished load counts as a change, so the next save check writes the merged or
                // loaded map back.
                lastActivityTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                // Only a plain load clears loadingFilename; a merge result leaves a plain load
                // that is still running tracked.
                if (!merge)
                    loadingFilename = "";
            } // if
            else
            if ("com.fenvirel.jfla.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
                // Only the load being tracked is reported as cancelled.
                if ((filename == null) || !filename.equals(loadingFilename)) return;

                broadcastCancelled(filename);
                loadingFilename = "";
            } // if
            else
            if ("com.fenvirel.jfla.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.fenvirel.jfla.extra.MERGE_AND_DELETE", false);

                // A merge source that is missing is only flagged as not found. A missing plain
                // load is reported as an error when it is the one being tracked.
                if (merge) {
                    // si se intento cargar el viejo para pasarlo al nuevo cache
                    // marco que no existe
                    markNotFound(AudioCacheService.this, filename);
                } // if
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    } // if
                } // else
            } // if
            else
            if ("com.fenvirel.jfla.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A merge failure is ignored; a plain failure is reported and clears the tracking
                // when it is the current load.
                String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.fenvirel.jfla.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    // nada que hacer
                } // if
                else {
                    if ((filename == null) || !filename.equals(loadingFilename)) return;

                    broadcastError();
                    loadingFilename = "";
                } // else
            } // if
        } // onReceive
    } // AudioCacheLoaderReceiver


    //----------------------------------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver {
        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles FileDownloader results. Each one applies to the active map when it was
            // stamped with currentFile or when that map holds the URI.
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.fenvirel.jfla.extra.AUDIO_CACHE_FILENAME");
            // True only when the request was stamped with the file that is active now; a null
            // stamp counts as not current.
            boolean audioCacheIsCurrent =
                    (filename != null) && filename.equals(currentFile);

            if ("com.fenvirel.jfla.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) return;
                // si no es el que se tiene cargado, ignoro
                if (!audioCacheIsCurrent && !cache.contains(fromUri)) return;

                String toPath = intent.getStringExtra("com.fenvirel.jfla.extra.TO_PATH");

                cache.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

                // Makes later results for this URI find it pending and remove it from the set,
                // even for a download not started by download() here.
                addPendingDownload(fromUri);

                // Forwarded under this service's own action with the same URI and path, so
                // listeners follow only AudioCache broadcasts.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.fenvirel.jfla.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fenvirel.jfla.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.fenvirel.jfla.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            } // if
            else
            if ("com.fenvirel.jfla.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) return;

                // si es el que se tiene cargado o lo contiene
                if (audioCacheIsCurrent || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.fenvirel.jfla.extra.TO_PATH");

                    // The downloaded flag is set before the status change, so whoever handles the
                    // DOWNLOADED status sees the item as on disk.
                    cache.setDownloaded(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                    // si lo piden reproducir
                    if (intent.getBooleanExtra("com.fenvirel.jfla.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.fenvirel.jfla.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            } // catch
                        } // if
                    } // if

                    // Worked out before the URI leaves the set below, since isPending would be
                    // false afterwards.
                    boolean pending = audioCacheIsCurrent || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if

                    broadcastDownloaded(fromUri, toPath);

                    // Two downloads started raise the count to 2. The first DOWNLOADED brings it
                    // to 1 and the notification stays; the second brings it to 0, saves the map if
                    // changed and removes the notification.
                    if (pending) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        } // if
                    } // if
                } // if

                // Runs whenever the stamp is not the current file, even after the block above
                // updated the active map, and asks AudioCacheUpdater to set the flag in that
                // file's map.
                if (!audioCacheIsCurrent) {
                    // si no es el archivo actual, actualizo su json de descargados

                    String toPath = intent.getStringExtra("com.fenvirel.jfla.extra.TO_PATH");
                    // All three values are needed for the updater; if any is missing, nothing is
                    // sent.
                    if ((filename == null) || (filename.length() == 0)) return;
                    if ((fromUri == null) || (fromUri.length() == 0)) return;
                    if ((toPath == null) || (toPath.length() == 0)) return;

                    Intent intentUpdater = new Intent(
                            "com.fenvirel.jfla.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                    );

                    // Copies every downloader extra first, among them AUTOPLAY and
                    // AUTOPLAY_INTENT, then sets the file, key and path the updater reads.
                    intentUpdater.putExtras(intent.getExtras());

                    intentUpdater.putExtra("com.fenvirel.jfla.extra.AUDIO_CACHE_FILENAME", filename);
                    intentUpdater.putExtra("com.fenvirel.jfla.extra.KEY", fromUri);
                    intentUpdater.putExtra("com.fenvirel.jfla.extra.PATH", toPath);

                    ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                } // if
            } // if
            else
            if ("com.fenvirel.jfla.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only refreshes the notification; it neither changes the map nor sends a
                // broadcast.
                String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) return;

                // si no es el que se tiene cargado, ignoro
                if (!audioCacheIsCurrent && !cache.contains(fromUri)) return;

                long bytesTransfered = intent.getLongExtra("com.fenvirel.jfla.extra.PROGRESS_BYTES", 0L);
                long bytesTotal = intent.getLongExtra("com.fenvirel.jfla.extra.TOTAL_BYTES", 0L);

                String toPath = intent.getStringExtra("com.fenvirel.jfla.extra.TO_PATH");
                // The shown text is the file name after the last '/' or, failing that, the last
                // '\\'; "/cache/a1.mp3" shows "a1.mp3", and a path with neither shows as it is.
                String text = "";
                if (toPath != null) {
                    int pos = toPath.lastIndexOf('/');
                    if (pos < 0)
                        pos = toPath.lastIndexOf('\\');
                    if (pos >= 0)
                        text = toPath.substring(pos + 1);
                    else
                        text = toPath;
                } // if

                Notification notification =
                        getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) bytesTotal, (int) bytesTransfered, false)
                                .build();

                // Reuses the startForeground id, so the foreground notification is updated in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } // if
            else
            if ("com.fenvirel.jfla.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) return;

                // si no es el que se tiene cargado
                if (!audioCacheIsCurrent && !cache.contains(fromUri)) return;

                // The item keeps its CANCELLED status; it is removed from the pending set and
                // releases its foreground count only when pending.
                cache.setItemStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                boolean pending = audioCacheIsCurrent || isPending(fromUri);

                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    } // if
                } // if
            } // if
            else
            if ("com.fenvirel.jfla.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) return;

                // si no es el que se tiene cargado
                if (!audioCacheIsCurrent && !cache.contains(fromUri)) return;

                // The status changes whether or not the error carries a message.
                cache.setItemStatus(fromUri, CacheItem.ItemStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.fenvirel.jfla.extra.ERROR_MESSAGE");
                // A message from the downloader is forwarded with the URI; otherwise the generic
                // error without a file is sent.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.fenvirel.jfla.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.fenvirel.jfla.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.fenvirel.jfla.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } // if
                else
                    broadcastError();

                // Same release as for CANCELLED: the URI leaves the pending set and a count of 0
                // saves if changed and drops the notification.
                boolean pending = audioCacheIsCurrent || isPending(fromUri);

                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    } // if
                } // if
            } // else if
        } // onReceive
    } // FileDownloaderReceiver


    //----------------------------------------------------------------------------------------------
    // se usa para actualizar las descargas de AudioCacheMaps que no sean el activo en el momento
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheUpdater results for downloads stamped with a file that was not
            // active. Only pending URIs lower the foreground count.
            String action = intent.getAction();

            if ("com.fenvirel.jfla.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Results identify the item by the KEY extra that the download receiver set to the
                // URI.
                String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.KEY");
                if ((fromUri == null) || (fromUri.length() == 0)) return;

                String toPath = intent.getStringExtra("com.fenvirel.jfla.extra.PATH");

                // si lo piden reproducir
                if (intent.getBooleanExtra("com.fenvirel.jfla.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.fenvirel.jfla.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        } // catch
                    } // if
                } // if

                // Not pending when the download receiver already released this URI because the
                // active map also held it; that case sends DOWNLOADED again and leaves the count
                // alone.
                boolean pending = isPending(fromUri);

                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if

                    // Sent in both branches, so listeners learn of the file whichever map recorded
                    // it.
                    broadcastDownloaded(fromUri, toPath);

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    } // if
                } // if
                else
                    broadcastDownloaded(fromUri, toPath);
            } // if
            else
            if ("com.fenvirel.jfla.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast; it only releases the URI and its
                // foreground count.
                String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.KEY");
                if ((fromUri == null) || (fromUri.length() == 0)) return;

                boolean pending = isPending(fromUri);

                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    } // if
                } // if
            } // if
            else
            if ("com.fenvirel.jfla.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancellation, with no broadcast.
                String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.KEY");
                if ((fromUri == null) || (fromUri.length() == 0)) return;

                boolean pending = isPending(fromUri);

                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    } // if
                } // if
            } // else if
        } // onReceive
    } // AudioCacheUpdaterReceiver


    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    } // onBind


    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8. This one matches the builder's "audio_cache" id and
        // is kept quiet: low importance, hidden on the lock screen, no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW
                    );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        } // if

        // The constructor normally leaves a map here; it is replaced when missing or when it is
        // the shared EMPTY map, which must not be edited.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(getCacheSize(), deleteListener);

        // Attached only now, so status changes made before onCreate neither broadcast nor stamp
        // activity.
        cache.statusListener = statusListener;

        // Each receiver is registered once, guarded by its null check, and onDestroy unregisters
        // it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.fenvirel.jfla.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.fenvirel.jfla.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvirel.jfla.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvirel.jfla.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.jfla.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        } // if

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.jfla.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvirel.jfla.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.jfla.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh registration starts with no save marked as running, so startSaver is not
            // blocked by an old name.
            saveFilename = "";
        } // if

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.jfla.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvirel.jfla.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvirel.jfla.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.jfla.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise clears any tracked load, so loadCache is not blocked.
            loadingFilename = "";
        } // if

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.jfla.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvirel.jfla.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.jfla.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        } // if
    } // onCreate


    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Receivers go first, so no result reaches the service after the map is dropped below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        } // if

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        } // if

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        } // if

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } // if

        // The final save runs after the saver receiver is gone, so this instance never sees its
        // result.
        saveCurrentIfChanged();

        if (cache != null) {
            // Listeners are detached because the map can live on in the static table after this
            // service ends.
            cache.statusListener = null;
            cache.deleteListener = null;
        } // if

        cache = null;

        super.onDestroy();
    } // onDestroy


    //----------------------------------------------------------------------------------------------
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    } // onLowMemory


    //----------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; unknown actions, START and SET_ITEM do nothing.
        String action = intent.getAction();

        if (action.equals("com.fenvirel.jfla.AudioCache.action.START")) {
            // no hago nada, ya lo inicialice en el oncreate
        } // if
        else
        if (action.equals("com.fenvirel.jfla.AudioCache.action.SAVE_CACHE")) {
            // With no name given, the save falls back to currentFile.
            String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;

            // With ONLY_IF_CHANGED the save runs only if a change was stamped since the last
            // confirmed save started.
            if (intent.getBooleanExtra("com.fenvirel.jfla.extra.ONLY_IF_CHANGED", false)) {
                if (isSaveNeeded())
                    saveCache(filename);

                return START_NOT_STICKY;
            } // if

            saveCache(filename);
        } // else if
        else
        if (action.equals("com.fenvirel.jfla.AudioCache.action.LOAD_CACHE")) {
            // With no name given, the load falls back to currentFile.
            String filename = intent.getStringExtra("com.fenvirel.jfla.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;

            loadCache(filename);
        } // else if
        else
        if (action.equals("com.fenvirel.jfla.AudioCache.action.SET_ITEM")) {
            // no hago nada
        } // else if
        else
        if (action.equals("com.fenvirel.jfla.AudioCache.action.DOWNLOAD")) {
            // Same inputs as the download() call made by a bound client.
            String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenvirel.jfla.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenvirel.jfla.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvirel.jfla.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } // else if
        else
        if (action.equals("com.fenvirel.jfla.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.FROM_URI");

            deleteItem(fromUri);
        } // else if

        // Not sticky: when the system kills the service it is not restarted unless new start
        // intents are waiting.
        return START_NOT_STICKY;
    } // onStartCommand


    //----------------------------------------------------------------------------------------------
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    } // onTaskRemoved


    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    } // onUnbind
} // AudioCacheService
