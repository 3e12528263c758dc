/*
 * Builds and immediately starts a ValueAnimator that moves a view's translationX, routing the
 * animator's lifecycle to optional callbacks and returning it so the caller can cancel or reverse
 * it.
 */
package storypage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View

/**
 * Slides a story's view in sideways, from [end] pixels back to [start]. A cancelled run reports
 * only its cancel; a reversed one its reverse end.
 */
internal class StoryPageAnimator {
    fun animate(
        view: View,
        start: Int,
        end: Float,
        height: Int,
        onAnimationStart: (() -> Unit)?,
        onAnimationEnd: (() -> Unit)?,
        onAnimationCancel: (() -> Unit)?,
        onAnimationReverseEnd: (() -> Unit)?
    ): ValueAnimator = ValueAnimator.ofFloat(end, start.toFloat()).apply {
        // Each frame sets translationX directly, e.g. end 300 and start 0 move the view from 300px
        // to the right back to its resting place.
        addUpdateListener { view.translationX = it.animatedValue as Float }
        addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationStart(animation: Animator) {
                onAnimationStart?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                onAnimationCancel?.invoke()
            }

            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                // The platform calls onAnimationEnd after a cancel as well, so this flag keeps the
                // end callbacks from running after a cancelled run.
                if (cancelled) return
                if (isReverse) onAnimationReverseEnd?.invoke() else onAnimationEnd?.invoke()
            }
        })
        // Started inside apply, so the returned animator is already running.
        start()
    }
}
