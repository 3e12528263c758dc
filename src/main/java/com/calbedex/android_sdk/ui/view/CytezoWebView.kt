package com.calbedex.android_sdk.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import storypage.SliderHost
import storypage.StoryPageJavaScriptInterface
import kotlin.math.abs

/**
 * The web view of a story page. A horizontal swipe over a quarter of its width goes to the slider
 * host, when it has one.
 */
internal class CytezoWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {
    private var sliderHost: SliderHost? = null
    private var downX = 0f
    private var downY = 0f

    /** Turns JavaScript on and gives the page [bridge] as `window.CytezoBridge`. */
    @SuppressLint("SetJavaScriptEnabled")
    fun addJavaScriptBridge(bridge: StoryPageJavaScriptInterface) {
        settings.javaScriptEnabled = true
        addJavascriptInterface(bridge, BRIDGE_NAME)
    }

    fun setSliderHost(host: SliderHost) {
        sliderHost = host
    }

    /**
     * Drops the host first, so no late touch reaches it, and detaches the bridge before destroy.
     * The view is unusable afterwards.
     */
    fun release() {
        sliderHost = null
        stopLoading()
        removeJavascriptInterface(BRIDGE_NAME)
        destroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                // This counts only when the swipe is longer than a quarter of the width and more
                // horizontal than vertical. For example, 300 px left on a 1080 px view beats 270
                // and reports dx < 0.
                if (abs(dx) > width / 4 && abs(dx) > abs(event.y - downY)) sliderHost?.onSwipe(dx < 0)
            }
        }
        // The event still reaches the page, so taps and scrolls work during a swipe too.
        return super.onTouchEvent(event)
    }

    companion object {
        const val BRIDGE_NAME = "CytezoBridge"
    }
}
