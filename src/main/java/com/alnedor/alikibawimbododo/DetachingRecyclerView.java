/*
 * A RecyclerView that drops its adapter when it leaves the window, passing true so swapAdapter
 * also removes and recycles the views already shown.
 */
package com.alnedor.alikibawimbododo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its adapter when it's detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Called after super, so the detach itself still runs with the adapter set.
    swapAdapter(null, true);
  }
}
