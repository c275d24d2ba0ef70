/*
 * Starts an animation on a view when run, for example after being posted for later execution, but
 * only if the view still exists and is not gone.
 */
package com.alnedor.alikibawimbododo;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    /**
     * The weak reference lets the view be garbage collected before this runs; run then does
     * nothing.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();

        if (view != null && animation != null) {

            // Gone views are skipped, so hidden views never animate.
            if (view.getVisibility() == View.GONE) {
                return;
            }

            view.startAnimation(animation);
        }
    }
}
