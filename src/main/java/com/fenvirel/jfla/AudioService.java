/*
 * Keeps the playlist last handed to either call in a volatile static field, so every thread reads
 * the latest one; the two calls act alike.
 */
package com.fenvirel.jfla;

/**
 * Stand-in for the player's playback service, which is not part of this code: only the two calls
 * that the playlist manager makes, each keeping the playlist that it is handed as the one that
 * playback uses.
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
