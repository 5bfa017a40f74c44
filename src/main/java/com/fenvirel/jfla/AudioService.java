package com.fenvirel.jfla;

/**
 * The playback side's entry points that the playlist manager calls: each keeps the playlist that
 * it is handed as the one that playback uses.
 */
public class AudioService {
  static volatile Playlist playlist = null;

  static void onPlaylistLoaded(Playlist playlist) {
    AudioService.playlist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist) {
    AudioService.playlist = playlist;
  }
}
