/*
 * Checks that ColumnGridLayoutManager changes its span count to fit the view's width after layout,
 * and leaves the count alone when the adaptive grid preference is off. The qualifiers fix a 360 by
 * 640 dp display at xxhdpi, which is 1080 by 1920 px, so ScreenUtils reports 1080 as the reference
 * width. Over 3 columns that is 360 px each; 1600 px holds about 4.4 of them, and the test expects
 * 4.
 */
package com.fenvirel.jfla;

import static com.fenvirel.jfla.Hosting.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {
  /** The span count of a 1600 px wide grid of 3 columns before and after the first layout, then attached anew. */
  private static String spanCounts() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
    recyclerView.setLayoutManager(layoutManager);
    activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1600, 1000));
    // The count is read before the looper runs, so it is still the 3 given to the constructor.
    int beforeLayout = layoutManager.getSpanCount();
    idle();
    int afterLayout = layoutManager.getSpanCount();
    // Setting the content view again attaches the view anew; the count must stay at 4.
    activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1600, 1000));
    idle();
    return beforeLayout + " " + afterLayout + " " + layoutManager.getSpanCount();
  }

  @Test
  public void aWideGridGetsTheColumnCountClosestToTheReferenceWidth() {
    assertEquals("3 4 4", spanCounts());
  }

  @Test
  public void withTheAdaptiveGridOffTheCountStays() {
    PreferenceManager.getDefaultSharedPreferences(Hosting.app()).edit().putBoolean("adaptive_grid", false).commit();
    assertEquals("3 3 3", spanCounts());
  }
}
