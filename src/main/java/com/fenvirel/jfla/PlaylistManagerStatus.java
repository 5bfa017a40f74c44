/*
 * Names the states that a playlist load, expansion and save each pass through, including their
 * cancel and error outcomes.
 */
package com.fenvirel.jfla;

/**
 * The statuses of Audioplayer_1581607843_781181ab1c_PlaylistManager, stored by name.
 */
public enum PlaylistManagerStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
