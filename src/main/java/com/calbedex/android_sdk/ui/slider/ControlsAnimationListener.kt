package com.calbedex.android_sdk.ui.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.View
import com.calbedex.android_sdk.R

/**
 * Once the placeholder image has faded out over the loaded page, takes it off the screen.
 */
internal class ControlsAnimationListener(private val activity: Activity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Null-safe: a layout without this view makes this a no-op. GONE also frees the view's
        // space.
        activity.findViewById<View>(R.id.imageView)?.visibility = View.GONE
    }
}
