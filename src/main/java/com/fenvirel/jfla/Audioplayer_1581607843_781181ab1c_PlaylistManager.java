/*
 * Loads, expands and saves a playlist on a worker thread, and keeps the latest result in a static
 * field that other components share. onHandleIntent picks a branch by action: LOAD reads a file
 * and checks its age, EXPAND builds a larger playlist from four string-array resources and can
 * save it afterwards, and SAVE writes the current playlist. Every stage goes through setStatus,
 * which sets a volatile field and also writes private SharedPreferences, so readStatus and the
 * is... helpers can poll progress from outside. Each outcome is announced with a local broadcast,
 * and a CANCEL intent is seen in onStartCommand, so it can flag work that is already running.
 */
package com.fenvirel.jfla;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581607843_781181ab1c_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives service instances; successful LOAD and EXPAND runs and
   * setCurrentPlaylist write it, while EXPAND and SAVE read it.
   */
  private static Playlist current_playlist = null;

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.action.LOAD", null, context, Audioplayer_1581607843_781181ab1c_PlaylistManager.class);
    intent.putExtra("com.fenvirel.jfla.PlaylistManager.extra.FILENAME", filename);
    // loadPlaylist treats a max age of 0 as no limit, so these intents accept a file of any age;
    // an intent without this extra gets the one-day default (86,400,000 ms) in onHandleIntent.
    intent.putExtra("com.fenvirel.jfla.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return current_playlist;
  }

  static PlaylistManagerStatus readStatus(ContextWrapper context_wrapper) {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    // This is the same preferences file that putPreference writes, so the stored status persists
    // after a run ends and is still returned here until the next setStatus.
    SharedPreferences preferences = context_wrapper.getSharedPreferences("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && preferences.contains("STATUS"))
      status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context_wrapper) {
    return readStatus(context_wrapper) == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
    PlaylistManagerStatus status = readStatus(context_wrapper);
    return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
    PlaylistManagerStatus status = readStatus(context_wrapper);
    return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    current_playlist = playlist;
  }

  public static String getPreferencePrefix() {
    return "com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.";
  }

  /**
   * These volatile fields are written on the worker thread in onHandleIntent and read on the main
   * thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.Expander expander;
  private LocalBroadcastManager broadcastManager;

  private volatile Playlist.PlaylistFile   playlistFile;
  private volatile boolean cancelled;
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  public Audioplayer_1581607843_781181ab1c_PlaylistManager() {
    super("Audioplayer_1581607843_781181ab1c_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread while onHandleIntent may still be busy, so the cancel
    // flags take effect at once. super still queues the CANCEL intent, and onHandleIntent then
    // does nothing with it.
    if ((intent != null) && "com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null)
        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      if (expander != null)
        expander.cancel();
      // Stopping leads to onDestroy, which cancels any file load or expansion that is still in
      // progress.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the file's state is left alone, so a write under way is not
    // marked cancelled.
    if (status != PlaylistManagerStatus.SAVING) {
      if ((playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.State.LOADING) || (playlistFile.state == Playlist.PlaylistFile.State.SAVING)))
        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    if ((expander != null) && ((expander.state == Playlist.Expander.State.PREPARING) || (expander.state == Playlist.Expander.State.EXPANDING)))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);

        final String filename = intent.getStringExtra("com.fenvirel.jfla.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always
        // passes 0.
        final long max_age_millisecs = intent.getLongExtra("com.fenvirel.jfla.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, max_age_millisecs);
          // Three separate checks are made: the flag set by CANCEL, the file's own state, and an
          // expander left by an earlier EXPAND in this instance.
          if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
            if (playlist != null) {
              Intent loaded_intent = new Intent();
              loaded_intent.setAction("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
              current_playlist = playlist;
              loaded_intent.putExtra("com.fenvirel.jfla.PlaylistManager.extra.FILENAME", filename);
              loaded_intent.putExtra("com.fenvirel.jfla.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loaded_intent);
            } else {
              // The STATUS extra carries the reason that loadPlaylist recorded, such as NOT_FOUND,
              // STALE or ERROR_LOADING.
              Intent intent_not_loaded = new Intent();
              intent_not_loaded.setAction("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intent_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
              intent_not_loaded.putExtra("com.fenvirel.jfla.PlaylistManager.extra.STATUS", status.name());
              intent_not_loaded.putExtra("com.fenvirel.jfla.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(intent_not_loaded);
            }
          } else {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);

        // The static is copied into a local, so a concurrent setCurrentPlaylist cannot swap the
        // playlist during expansion.
        Playlist current_playlist = Audioplayer_1581607843_781181ab1c_PlaylistManager.current_playlist;
        if (current_playlist != null) {
          String playlist_id = current_playlist.id;
          // Each missing resource id defaults to 0.
          int files_res_id = intent.getIntExtra("com.fenvirel.jfla.PlaylistManager.extra.FILES_RES_ID", 0);
          int titles_res_id = intent.getIntExtra("com.fenvirel.jfla.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptions_res_id = intent.getIntExtra("com.fenvirel.jfla.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int track_types_res_id = intent.getIntExtra("com.fenvirel.jfla.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filename = intent.getStringExtra("com.fenvirel.jfla.PlaylistManager.extra.FILENAME");
          // Saving needs both the flag and a non-empty filename. A null filename passes this test,
          // but savePlaylist then rejects it and reports ERROR_SAVING.
          boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvirel.jfla.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expanded_playlist = null;

          if (cancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, current_playlist.id);
          } else {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.Expander(current_playlist.id, current_playlist.title);
              String[] files = resources.getStringArray(files_res_id);
              String[] titles = resources.getStringArray(titles_res_id);
              String[] descriptions = resources.getStringArray(descriptions_res_id);
              String[] track_types = resources.getStringArray(track_types_res_id);
              expander.directory = current_playlist.directory;
              expander.author = current_playlist.author;
              expander.genre = current_playlist.genre;
              expander.artwork = current_playlist.artwork;
              expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
            }
          }

          // This check runs after build(), so a cancel that arrives during addTracks or build is
          // reported instead of the result.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
          } else if (expanded_playlist != null) {
            setStatus(PlaylistManagerStatus.EXPANDED);
            // AudioService receives the expanded playlist before the static is replaced and before
            // the broadcast goes out.
            AudioService.onPlaylistExpanded(expanded_playlist);

            Intent expanded_intent = new Intent();
            expanded_intent.setAction("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1581607843_781181ab1c_PlaylistManager.current_playlist = expanded_playlist;
            expanded_intent.putExtra("com.fenvirel.jfla.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
            broadcastManager.sendBroadcast(expanded_intent);

            if (save_after_expanding)
              savePlaylist(expanded_playlist, filename);
          } else if (!cancelled) {
            // The !cancelled guard skips this when the cancelled branch above has already sent its
            // error broadcast.
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistManagerStatus.SAVING);
        // savePlaylist sets SAVING again. A null current playlist or a null or empty filename ends
        // in ERROR_SAVING.
        savePlaylist(current_playlist, intent.getStringExtra("com.fenvirel.jfla.PlaylistManager.extra.FILENAME"));
      } else if ("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private void broadcastError(String filename, String playlist_id) {
    Intent intent_error = new Intent();
    intent_error.setAction("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.broadcast.ERROR");
    intent_error.addCategory(Intent.CATEGORY_DEFAULT);
    // status holds the last value given to setStatus, so receivers get the reason for the failure.
    intent_error.putExtra("com.fenvirel.jfla.PlaylistManager.extra.STATUS", status.name());

    if (filename != null)
      intent_error.putExtra("com.fenvirel.jfla.PlaylistManager.extra.FILENAME", filename);

    if (playlist_id != null)
      intent_error.putExtra("com.fenvirel.jfla.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

    broadcastManager.sendBroadcast(intent_error);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent_saved = new Intent();
    intent_saved.setAction("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent_saved.addCategory(Intent.CATEGORY_DEFAULT);
    intent_saved.putExtra("com.fenvirel.jfla.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent_saved);
  }

  private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    try {
      // The time is taken before reading, so the age is measured from when the load started.
      long current_time_millis = System.currentTimeMillis();
      playlistFile.load(this, filename);
      // A cancelled file leaves the status as LOADING and one in the ERROR state sets
      // ERROR_LOADING; both return null.
      if (!playlistFile.isCancelled() && !(playlistFile.state == Playlist.PlaylistFile.State.ERROR)) {
        long playlist_age = current_time_millis - playlistFile.savedTimeMillis;
        // Example: with a one-day limit and a file saved 2 hours earlier, the age is 7,200,000 ≤
        // 86,400,000, so the result is FRESH. A negative age, meaning a saved time after now,
        // gives STALE unless the limit is ≤ 0.
        if ((max_age_millisecs <= 0) || ((playlist_age >= 0) && (playlist_age <= max_age_millisecs))) {
          playlist = new Playlist(playlistFile, this);
          setStatus(PlaylistManagerStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else
          setStatus(PlaylistManagerStatus.STALE);
      } else if (playlistFile.state == Playlist.PlaylistFile.State.ERROR)
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
    } catch(FileNotFoundException e) {
      // On NOT_FOUND the method returns null, and onHandleIntent broadcasts PLAYLIST_NOT_LOADED.
      setStatus(PlaylistManagerStatus.NOT_FOUND);
    } catch(IOException e) {
      e.printStackTrace();
      setStatus(PlaylistManagerStatus.ERROR_LOADING);
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistManagerStatus.SAVING);

      // Replacing playlistFile lets onStartCommand and onDestroy act on the file that is being
      // written.
      playlistFile = new Playlist.PlaylistFile(playlist);
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistManagerStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch(IOException e) {
        e.printStackTrace();
      }
    }

    // This is reached both for rejected arguments and after an IOException; the return on success
    // skips it.
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistManagerStatus status) {
    // The field is set first, so broadcastError and the PLAYLIST_NOT_LOADED extra read the new
    // value.
    this.status = status;
    putPreference("STATUS", status);
  }

  private void putPreference(String key, PlaylistManagerStatus value) {
    SharedPreferences preferences = getSharedPreferences("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously, so a readStatus call made right afterwards sees this
        // status.
        editor.commit();
      }
    }
  }
}
