package com.fenvirel.jfla;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * When the adaptive grid is on, this picks the column count whose width comes closest to the grid
 * reference width divided by the configured span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  // MEMBER CLASSES
  protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
  {
    // MEMBER FIELDS
    private RecyclerView recyclerView;

    // CONSTRUCTION
    public LayoutListener( RecyclerView recyclerView ) {
      this.recyclerView = recyclerView;
    }

    // IMPLEMENTATION OF ViewTreeObserver.OnGlobalLayoutListener
    @Override
    public final void onGlobalLayout()
    {
      // Before JELLY_BEAN only the older method name exists. The listener removes itself so the
      // recalculation runs once.
      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
      else
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

      // Assumes that the RecyclerView's layout manager is a GridLayoutManager.
      GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
      // Starts from the count given at construction, not from the last chosen one.
      gridLayoutManager.setSpanCount( calculateSpanCount( defaultSpanCount ) );
    }
  }

  // MEMBER FIELDS
  protected WeakReference<RecyclerView> recyclerViewRef;
  protected int spanCount;
  protected final int defaultSpanCount;

  // CONSTRUCTION
  public ColumnGridLayoutManager( Context context, int spanCount ) {
    super( context, spanCount );
    defaultSpanCount = spanCount;
    recyclerViewRef = new WeakReference<RecyclerView>( null );
  }

  // IMPLEMENTATION OF GridLayoutManager
  @Override
  public void onAttachedToWindow( RecyclerView recyclerView ) {
    super.onAttachedToWindow( recyclerView );
    // A weak reference keeps the manager from holding the view alive, and it is cleared again on
    // detach.
    recyclerViewRef = new WeakReference<RecyclerView>( recyclerView );
    setSpanCount( calculateSpanCount( defaultSpanCount ) );
  }

  // IMPLEMENTATION OF GridLayoutManager
  @Override
  public void onDetachedFromWindow( RecyclerView recyclerView, RecyclerView.Recycler recycler ) {
    super.onDetachedFromWindow( recyclerView, recycler );
    recyclerViewRef = new WeakReference<RecyclerView>( null );
  }

  // IMPLEMENTATION OF GridLayoutManager
  @Override
  public void setSpanCount( int spanCount ) {
    super.setSpanCount( spanCount );
    this.spanCount = spanCount;
  }
  
  // PROTECTED METHODS
  // Returns the column span count to be used based on recyclerView width.  If information is missing then returns the given default column span count value.
  protected final int calculateSpanCount( int defaultSpanCount )
  {
    int resultSpanCount = defaultSpanCount;
    RecyclerView recyclerView = recyclerViewRef.get();
    if( recyclerView == null )
      return resultSpanCount;

    // The width is 0 until the first layout pass, so the default is kept for now and the count is
    // recomputed once layout happens.
    if( recyclerView.getWidth() == 0 )
    {
      // Listens until the recycler view layout pass happens so the width is available to calculate the span count.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new LayoutListener( recyclerView ) );
      return resultSpanCount;
    }

    Context context = recyclerView.getContext();
    if( !ScreenUtils.isAdaptiveGrid( context ) )
      return defaultSpanCount;

    int referenceWidthPixel = ScreenUtils.getGridReferenceWidth( context );
    // Example: a reference of 1080 with a default of 3 gives a 360 target. At a width of 1600, 3
    // columns are 533 wide (delta 173), 4 are 400 (40), 5 are 320 (40, a tie, which keeps 4) and 6
    // are 266 (94), so 4 is returned.
    int columnSizePixel = referenceWidthPixel / defaultSpanCount;

    int smallestColumnDelta = Integer.MAX_VALUE;
    int previousColumnDelta = Integer.MAX_VALUE;
    // This tries the default count plus 0 to 8 and stops as soon as the delta grows.
    for( int addSpanCount = 0; addSpanCount < 9; addSpanCount++ )
    {
      int testSpanCount = defaultSpanCount + addSpanCount;
      int columnWidth = recyclerView.getWidth() / testSpanCount;
      int columnDelta = Math.abs( columnWidth - columnSizePixel );
      if( columnDelta < smallestColumnDelta )
      {
        smallestColumnDelta = columnDelta;
        resultSpanCount = testSpanCount;
      }
      else if( columnDelta > previousColumnDelta )
        return resultSpanCount;
      previousColumnDelta = columnDelta;
    }

    return resultSpanCount;
  }

}
