/*
 * Reads the one preference and the display size that the grid's column count depends on.
 */
package com.fenvirel.jfla;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * The settings and display facts that ColumnGridLayoutManager sizes its columns by.
 */
public final class ScreenUtils {
  // The adaptive grid setting, on unless it is set off.
  public static boolean isAdaptiveGrid( Context context ) {
    return PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( "adaptive_grid", true );
  }

  // The width in pixels that the grid is laid out for: the display's smaller side.
  public static int getGridReferenceWidth( Context context ) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // Taking the smaller side gives the same reference width in portrait and landscape; for
    // example, 1080 by 1920 and 1920 by 1080 both give 1080.
    return Math.min( displayMetrics.widthPixels, displayMetrics.heightPixels );
  }
}
