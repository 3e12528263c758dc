/*
 * Opens the full-screen story page for a story handle. It records an open through WidgetTracker,
 * then starts CyteZoHandlerActivity with the handle and the optional config query string as
 * extras. INSTANCE is the single lazily built instance, because the constructor is private.
 */
package com.calbedex.android_sdk

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity
import config.StoriesConfig
import models.PlaybackOptions
import cytezo.CyteZo
import storypage.WidgetTracker
import app.util.BundleKeys

@Keep
class PreviewStoryByHandleLauncher private constructor() {
    companion object {
        val INSTANCE: PreviewStoryByHandleLauncher by lazy { PreviewStoryByHandleLauncher() }
    }

    fun launch(context: Context, handle: String, config: StoriesConfig? = null, playbackOptions: PlaybackOptions? = null, flags: Int? = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) {
        // Does nothing, not even the open tracking, until the SDK is configured; the activity
        // checks the same flag again when it starts.
        if (!CyteZo.isConfigured) return
        WidgetTracker.instance.trackOpen(0L, playbackOptions)

        val intent = Intent(context, CyteZoHandlerActivity::class.java).apply {
            // A null flags argument adds no flags at all, while the default keeps the story screen
            // out of the back stack history and the recents list.
            flags?.let { addFlags(it) }
            putExtra("handle", handle)
            putExtra(BundleKeys.extraParamsKey, config?.toQueryString())
        }
        val options = ActivityOptions.makeCustomAnimation(
            context,
            R.anim.enterAnim,
            R.anim.nothing
        )
        context.startActivity(intent, options.toBundle())
    }
}
