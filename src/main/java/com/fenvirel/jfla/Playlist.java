/*
 * Holds playlist metadata and an ordered track list, with two helpers that build one. Expander
 * fills a new playlist track by track and can be cancelled from another thread; it checks its
 * volatile state between tracks. PlaylistFile writes a playlist as one JSON object stamped with
 * its save time and reads it back, also stopping between tracks when cancelled. The
 * package-private constructor copies a PlaylistFile's playlist into a new object.
 */
package com.fenvirel.jfla;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Expander builds one from resource arrays; PlaylistFile stores one in
 * the app's private files directory.
 */
public class Playlist {
  /**
   * Immutable, so several playlists can share the same Track objects, as the copy constructor
   * does.
   */
  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  public final String id;
  public final String title;
  public String directory;
  public String author;
  public String genre;
  public String artwork;
  public final List<Track> tracks = new ArrayList<>();

  private Playlist(String id, String title) {
    this.id = id;
    this.title = title;
  }

  // The playlist that playlist_file loaded; the context is not needed for it.
  Playlist(PlaylistFile playlist_file, Context context) {
    // playlist_file must hold a playlist, from load or its constructor, or this throws
    // NullPointerException. Tracks are shared, not copied.
    this(playlist_file.playlist.id, playlist_file.playlist.title);
    directory = playlist_file.playlist.directory;
    author = playlist_file.playlist.author;
    genre = playlist_file.playlist.genre;
    artwork = playlist_file.playlist.artwork;
    tracks.addAll(playlist_file.playlist.tracks);
  }

  /**
   * Builds a playlist from parallel arrays of track data. cancel() may be called from another
   * thread while it works; build() then gives null.
   */
  public static class Expander {
    public enum State { PREPARING, EXPANDING, EXPANDED, CANCELLED }

    public volatile State state = State.PREPARING;
    public String directory;
    public String author;
    public String genre;
    public String artwork;
    private final Playlist playlist;

    public Expander(String id, String title) {
      playlist = new Playlist(id, title);
    }

    // One track per file, from the same index of each array.
    public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] track_types) {
      if (isCancelled())
        return this;

      state = State.EXPANDING;
      // Every array must be at least as long as files, or ArrayIndexOutOfBoundsException is
      // thrown. Calling again appends more tracks.
      for (int i = 0; i < files.length; i++) {
        // A cancel between tracks stops here, with earlier tracks added and state CANCELLED, so
        // build gives null.
        if (isCancelled())
          return this;
        playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], track_types[i]));
      }

      if (!isCancelled())
        state = State.EXPANDED;
      return this;
    }

    public Playlist build() {
      if (isCancelled())
        return null;

      // Metadata is taken from the Expander's fields at build time, so they can be set at any
      // point before; each call returns the same Playlist.
      playlist.directory = directory;
      playlist.author = author;
      playlist.genre = genre;
      playlist.artwork = artwork;
      return playlist;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }
  }

  /**
   * A playlist stored as JSON in the app's private files directory, with the time it was saved.
   * state may be set to CANCELLED from another thread, which stops a load.
   */
  public static class PlaylistFile {
    public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

    public volatile State state = State.IDLE;
    public long savedTimeMillis;
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    // A missing file throws FileNotFoundException and other read failures IOException; content
    // that can't be read leaves the state ERROR.
    public void load(Context context, String filename) throws IOException {
      state = State.LOADING;
      byte[] bytes = AudioCacheMap.readFile(context, filename);
      try {
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // Set before the tracks are read, so it changes even when the load is then cancelled or
        // ends in ERROR.
        savedTimeMillis = json.getLong("savedTimeMillis");
        // optString with a null fallback gives null for absent keys, which are the ones save
        // leaves out when a field is null.
        Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
        loaded.directory = json.optString("directory", null);
        loaded.author = json.optString("author", null);
        loaded.genre = json.optString("genre", null);
        loaded.artwork = json.optString("artwork", null);

        JSONArray json_tracks = json.getJSONArray("tracks");
        for (int i = 0; i < json_tracks.length(); i++) {
          // Returning on cancel leaves state CANCELLED and the previous playlist in place.
          if (isCancelled())
            return;
          JSONObject track = json_tracks.getJSONObject(i);
          loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null), track.optString("description", null), track.optString("type", null)));
        }

        // A cancel after the loop still replaces the playlist but keeps state CANCELLED.
        playlist = loaded;
        if (!isCancelled())
          state = State.LOADED;
      } catch (JSONException e) {
        // Reached for malformed JSON or a missing savedTimeMillis or tracks key; the state becomes
        // ERROR and nothing is thrown.
        state = State.ERROR;
      }
    }

    // Stamps savedTimeMillis and writes all of the playlist.
    public void save(Context context, String filename) throws IOException {
      // Needs a playlist from the constructor or an earlier load, or this throws
      // NullPointerException. An IOException from the write leaves state SAVING.
      state = State.SAVING;
      savedTimeMillis = System.currentTimeMillis();
      try {
        JSONArray json_tracks = new JSONArray();
        for (Track track : playlist.tracks)
          json_tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));

        // org.json drops a key whose value is null, so null fields are omitted here and load reads
        // them back as null.
        String text = new JSONObject()
            .put("savedTimeMillis", savedTimeMillis)
            .put("id", playlist.id)
            .put("title", playlist.title)
            .put("directory", playlist.directory)
            .put("author", playlist.author)
            .put("genre", playlist.genre)
            .put("artwork", playlist.artwork)
            .put("tracks", json_tracks)
            .toString();

        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(text.getBytes("UTF-8"));
        } finally {
          out.close();
        }
        state = State.SAVED;
      } catch (JSONException e) {
        state = State.ERROR;
        throw new IOException(e);
      }
    }
  }
}
