/*
 * Attaches touch handling to a story page's web view in one of two forms chosen by subclass: a
 * long press pauses and releasing resumes, or a quick tap opens a short. Both listeners read the
 * shared active flag set through setEnabled and return false, so the web view still receives every
 * touch.
 */
package storypage

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.calbedex.android_sdk.ui.view.CytezoWebView
import java.lang.ref.WeakReference

/**
 * The native controls over a story page's web view.
 */
internal abstract class ControlsOverlay {
    /**
     * Read at touch time, so setEnabled affects later touches without binding again.
     */
    protected var active = true

    fun setEnabled(enabled: Boolean) {
        active = enabled
    }

    abstract fun bind(
        webView: CytezoWebView,
        storyIndex: Int,
        width: Int,
        height: Int,
        parentRef: WeakReference<StoryPlayer?>?,
        onPause: () -> Unit,
        onResume: () -> Unit,
        onOpen: () -> Unit
    )
}

/** A story pauses while it is held down and resumes when let go. */
internal class StoryControlsOverlay : ControlsOverlay() {
    @SuppressLint("ClickableViewAccessibility")
    override fun bind(
        webView: CytezoWebView, storyIndex: Int, width: Int, height: Int, parentRef: WeakReference<StoryPlayer?>?,
        onPause: () -> Unit, onResume: () -> Unit, onOpen: () -> Unit
    ) {
        var held = false
        // held records that the long-press delay actually fired, so releasing after a quick tap
        // neither pauses nor resumes.
        val hold = Runnable { held = true; onPause() }
        webView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // The pause is posted after the platform's long-press timeout, so shorter touches
                // never pause the story.
                MotionEvent.ACTION_DOWN -> if (active) webView.postDelayed(hold, ViewConfiguration.getLongPressTimeout().toLong())
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Removing the pending runnable cancels a pause that has not fired yet;
                    // ACTION_CANCEL resumes too, so an interrupted hold does not leave the story
                    // paused.
                    webView.removeCallbacks(hold)
                    if (held) {
                        held = false
                        onResume()
                    }
                }
            }
            false
        }
    }
}

/** A short waits paused until it is tapped, which opens it. */
internal class ShortsControlsOverlay : ControlsOverlay() {
    @SuppressLint("ClickableViewAccessibility")
    override fun bind(
        webView: CytezoWebView, storyIndex: Int, width: Int, height: Int, parentRef: WeakReference<StoryPlayer?>?,
        onPause: () -> Unit, onResume: () -> Unit, onOpen: () -> Unit
    ) {
        // A tap counts only when released within the platform tap timeout after its down event;
        // longer presses never open the short.
        webView.setOnTouchListener { _, event ->
            if (active && event.actionMasked == MotionEvent.ACTION_UP &&
                event.eventTime - event.downTime < ViewConfiguration.getTapTimeout()
            ) onOpen()
            false
        }
    }
}
