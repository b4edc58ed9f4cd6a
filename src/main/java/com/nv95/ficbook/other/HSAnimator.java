/*
 * Slides a view vertically out of or into sight and sets its visibility to match, using the view's
 * own ViewPropertyAnimator. The TOP and BOTTOM codes pick the slide direction. Any other code
 * gives no translation but still runs the timing and the visibility change. Both animated methods
 * put the view on a hardware layer only while the 200 ms slide runs, and restore the saved layer
 * type when it ends.
 */
package com.nv95.ficbook.other;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

public class HSAnimator {

    public final static int TOP = 1;
    public final static int BOTTOM = 2;

    /**
     * Moves the view one full height up for TOP or down for BOTTOM, then makes it INVISIBLE when
     * the slide ends; a 56 px view under TOP ends at translationY -56.
     */
    @TargetApi(14)
    public static void hideAnimated(final View view, int curPos) {
        ViewPropertyAnimator animator = view.animate();
        switch (curPos) {
            case TOP:
                animator.translationY(-view.getHeight());
                break;
            case BOTTOM:
                animator.translationY(view.getHeight());
                break;
            default:
                break;
        }
        animator.setDuration(200).setInterpolator(new DecelerateInterpolator());
        animator.setListener(new Animator.AnimatorListener() {
            // Keeps the layer type in use before the animation so onAnimationEnd can restore it.
            private int layerType;
            @Override
            public void onAnimationStart(Animator animator) {
                layerType = view.getLayerType();
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.INVISIBLE);
                view.setLayerType(layerType, null);
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    /**
     * Starts the view one height away from rest and animates translationY back to 0: TOP starts
     * below (a 56 px view begins at +56) and BOTTOM above (-56). Visibility is set first so the
     * slide shows from its first frame.
     */
    @TargetApi(14)
    public static void showAnimated(final View view, int curPos) {
        switch (curPos) {
            case TOP:
                view.setTranslationY(view.getHeight());
                break;
            case BOTTOM:
                view.setTranslationY(-view.getHeight());
                break;
            default:
                break;
        }
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0).setDuration(200).setListener(new Animator.AnimatorListener() {
            private int layerType;
            @Override
            public void onAnimationStart(Animator animator) {
                layerType = view.getLayerType();
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                view.setLayerType(layerType, null);
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * A zero-length animation with a 200 ms start delay acts as a timer that hides the view. Since
     * view.animate() returns the view's single animator, this listener replaces any listener an
     * earlier call set on it.
     */
    @TargetApi(14)
    public static void hideDelayed(final View view) {
        view.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).setStartDelay(200).setDuration(0).start();
    }
}
