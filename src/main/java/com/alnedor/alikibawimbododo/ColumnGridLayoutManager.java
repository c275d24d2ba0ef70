package com.alnedor.alikibawimbododo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * GridLayoutManager that attempts a best estimate at the correct number of columns
   */

  protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
  protected int columns;

  /**
   * One-shot listener: it removes itself on the first layout, then recomputes the span count once
   * the width is known.
   */
  protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    public final void onGlobalLayout() {
      // Remove the old listener
      // Before API 16 only the deprecated removeGlobalOnLayoutListener exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      // Set the correct span count now we've laid out the view
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
    }
  }

  public ColumnGridLayoutManager(Context context, int columns) {
    super(context, columns);
  }

  /**
   * @param columns the requested number of columns
   * @return The number of columns to display, given the current RecyclerView width
   */
  protected final int computeSpanCount(int columns) {
    RecyclerView rv = recyclerView.get();
    if (rv == null)
      return columns;

    // Width is 0 before the first layout. Keep the requested count for now and recompute after
    // layout.
    if (rv.getWidth() == 0) {
      rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
      return columns;
    }

    Context context = rv.getContext();
    if (DisplayUtils.shouldFitColumns(context)) {

      int recyclerViewWidth = rv.getWidth(); // view width
      // Example: reference width 1200 with 3 columns gives a target of 400. In a 1000 px view, 3
      // columns give 333 (delta 67) and 4 give 250 (delta 150). The delta grew, so 3 is returned.
      int columnWidth = DisplayUtils.getReferenceWidth(context) / columns; // optimal column width

      int bestColumns = columns;
      int bestDelta = Integer.MAX_VALUE;
      int prevDelta = Integer.MAX_VALUE;

      // Tries only counts from columns to columns+8, stopping once the delta starts to grow.
      for (int i = 0; i < 9; i++) {
        int currentColumns = columns + i;
        int currentColumnWidth = recyclerViewWidth / currentColumns;
        int delta = Math.abs(currentColumnWidth - columnWidth);

        if (delta < bestDelta) {
          bestColumns = currentColumns;
          bestDelta = delta;
        } else if (delta > prevDelta) {
          return bestColumns;
        }

        prevDelta = delta;
      }

      return bestColumns;
    } else {
      return columns;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // A weak reference, so the layout manager does not keep the view alive. It is cleared on
    // detach.
    recyclerView = new WeakReference<RecyclerView>(view);
    super.setSpanCount(computeSpanCount(columns));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerView = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // A count set from outside is the requested one. The recomputes set the fitted count through
    // super, so each starts its search from the requested count.
    this.columns = spanCount;
  }
}
