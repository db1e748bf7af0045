package com.zaldanor.bhojpurigana;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A customizable layout manager that automatically adjusts for screen size/orientation changes.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * A weak reference keeps a detached RecyclerView from being held. While it is empty,
   * computeSpanCount returns its argument unchanged.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  /**
   * Updated by every setSpanCount, so each recompute starts from the last span count chosen.
   */
  protected int columnCount;

  public ColumnGridLayoutManager(final Context context, final int columnCount) {
    super(context, columnCount);
  }

  /**
   * While the width is 0, this returns the given count and registers a listener to recompute after
   * layout. columnCount must be positive because it is used as a divisor.
   */
  protected final int computeSpanCount(final int columnCount) {
    int spanCount = columnCount;
    final RecyclerView recyclerView = recyclerViewRef.get();

    if (recyclerView == null) {
      return spanCount;
    } else if (recyclerView.getWidth() == 0) {
      // not laid out yet; recompute once the width is known
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeListener(recyclerView));
    } else {
      final Context context = recyclerView.getContext();
      if (ScreenUtils.isLargeScreen(context)) {
        final int width = recyclerView.getWidth();
        // Example: screen width 1200 with 3 columns gives a reference width of 400. A view width
        // of 900 gives 300 at c=3 (diff 100) and 225 at c=4 (diff 175). The diff grew, so the loop
        // stops and keeps 3.
        final int columnWidth = ScreenUtils.getScreenWidth(context) / columnCount;
        int minimumDifference = Integer.MAX_VALUE;

        // pick the column count whose column width is closest to the reference width
        for (int i = 0, c, diff, previousDiff = Integer.MAX_VALUE; i < 9; i++, previousDiff = diff) {
          c = columnCount + i;
          diff = Math.abs((width / c) - columnWidth);

          if (diff < minimumDifference) {
            minimumDifference = diff;
            spanCount = c;
          } else if (diff > previousDiff) {
            break;  // found the best one; stop now
          }
        }
      } else {
        spanCount = columnCount;
      }
    }

    return spanCount;
  }

  @Override
  public void onAttachedToWindow(final RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    setSpanCount(computeSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(final int spanCount) {
    super.setSpanCount(spanCount);
    this.columnCount = spanCount;
  }

  /**
   * A globalLayoutListener that chooses a new span count.
   */
  protected final class ResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView view;

    public ResizeListener(final RecyclerView view) {
      this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first so that it runs once per registration.
      // removeOnGlobalLayoutListener exists only from API 16, so older versions use the earlier
      // name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager)this.view.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
    }
  }
}
