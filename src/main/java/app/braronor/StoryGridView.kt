/*
 * Hosts a StoriesView as a Flutter platform view and links it to Dart through a method channel of
 * its own. The constructor turns the creation arguments into a StoriesConfig plus direct view
 * settings, then registers this class as the handler; Dart later sends load, updateConfig or one
 * of the open calls, which are passed to the view. For dynamic layouts the inner RecyclerView
 * stays transparent until GridSizeListener gets a height. It reports that height to Dart as
 * "size", stores it per widget id, and then rebuilds or relays out the list before showing it.
 */
package app.braronor

import models.CustomAd
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import config.StoriesConfig
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import cytezo.SizeChangeListener
import models.ChangeMode
import models.CreativeType
import models.DefaultStoryState
import models.GridBehaviour
import models.OperationResult
import models.PlaybackOptions
import models.UrlPresentation
import org.json.JSONObject
import ixvanex.StoriesView
import ixvanex.WidgetLayout

class StoryGridView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    private val arguments: Map<String, Any?>?
) : PlatformView, MethodChannel.MethodCallHandler {

    private val storyView: StoriesView
    private val channel: MethodChannel

    init {
        storyView = StoriesView(context)
        if (arguments != null) {
            configure(context, arguments)
        }
        // The view id is part of the name, so each platform view instance gets its own channel;
        // viewId 3 gives "<prefix>-3".
        channel = MethodChannel(messenger, "${ArgKeys.channelPrefix}-${viewId}")
        channel.setMethodCallHandler(this)
    }

    private fun configure(context: Context, args: Map<String, Any?>) {
        val builder = StoriesConfig.ConfigBuilder()
        storyView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // An absent layout mode counts as 0. Modes 2 to 5 are dynamic, and 3 and 5 also take an
        // aspect behaviour: mode 3 gives DYNAMIC with aspect, while mode 1 gives FIXED.
        val layoutMode = args[ArgKeys.layoutMode] ?: 0
        val isDynamic = layoutMode == 2 || layoutMode == 3 || layoutMode == 4 || layoutMode == 5

        if (layoutMode == 3 || layoutMode == 5) {
            val aspectValue = args[ArgKeys.gridBehaviour]
            // The aspect value is only applied when it arrives as a Double, so an integer value is
            // ignored.
            if (aspectValue != null && aspectValue is Double) {
                storyView.setGridCollectionViewBehavior(GridBehaviour.AspectGridBehaviour(aspectValue.toFloat()))
            }
        }

        storyView.widgetLayout = if (isDynamic) WidgetLayout.DYNAMIC else WidgetLayout.FIXED

        if (isDynamic) {
            // This hides the list with alpha 0 so it is still measured; it only takes effect if a
            // RecyclerView child already exists.
            setViewAlpha(storyView, View.INVISIBLE)
        }

        storyView.sizeListener = GridSizeListener(isDynamic, this, context, storyView)

        // The widget id arrives as an Int and is widened to Long; GridSizeListener also uses it in
        // the shared-preferences key.
        args[ArgKeys.widgetId]?.let { storyView.widgetId = (it as Int).toLong() }
        args[ArgKeys.titlePadding]?.let { storyView.setStoryTitleHorizontalPadding(it as Int) }
        args[ArgKeys.autoPlay]?.let { storyView.setAutoPlay(it as Boolean) }
        args[ArgKeys.tags]?.let { builder.tags(it as List<String>) }

        args[ArgKeys.customParams]?.let {
            val params = it as Map<String, String>
            for ((k, v) in params) {
                builder.param(k, v)
            }
        }

        args[ArgKeys.handle]?.let { builder.handle(it as String) }
        // The config is built once tags, custom params and handle have been added; every setting
        // after this goes to the view directly.
        storyView.config = builder.build()

        args[ArgKeys.playback]?.let {
            val playback = it as Int
            // 0 restarts stories on app launch, 1 restarts them when opened, and any other value
            // resumes where the story stopped.
            storyView.setPlaybackOptions(when (playback) {
                0 -> PlaybackOptions.RESTART_STORIES_ON_APP_LAUNCH
                1 -> PlaybackOptions.RESTART_STORIES_WHEN_OPEN
                else -> PlaybackOptions.ALWAYS_RESUME_STORY_WHERE_STOPPED
            })
        }

        args[ArgKeys.urlPresentation]?.let {
            val urlPresentation = it as Int
            // Only 0 gives the in-app browser; every other value opens the external browser.
            storyView.setURLPresentationBehaviour(if (urlPresentation == 0) {
                UrlPresentation.IN_APP_BROWSER
            } else {
                UrlPresentation.EXTERNAL_BROWSER
            })
        }

        args[ArgKeys.changeMode]?.let {
            val mode = it as Int
            val changeMode = when (mode) {
                0 -> ChangeMode.APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES
                1 -> ChangeMode.APPLY_CHANGE_FOR_SINGLE_STORY
                else -> ChangeMode.APPLY_CHANGE_FOR_PRESENTED_STORIES
            }
            // Mute is only read when a change mode is given. 0 means muted, while any other value
            // or no value means unmuted.
            val muteRaw = args[ArgKeys.mute]
            val muteState = if (muteRaw != null) {
                if (muteRaw as Int == 0) DefaultStoryState.MUTED else DefaultStoryState.UNMUTED
            } else {
                DefaultStoryState.UNMUTED
            }
            storyView.setPlaybackBehaviour(changeMode, muteState)
        }

        try {
            // Each integration's map is copied into a JSONObject under its name. A cast failure
            // ends the loop, the integrations already added stay set, and the error is swallowed.
            args[ArgKeys.customIntegrations]?.let { integ ->
                @Suppress("UNCHECKED_CAST")
                val integrations = integ as Map<String, Map<String, Any?>>
                for ((k, v) in integrations) {
                    val json = JSONObject()
                    for ((k2, v2) in v) {
                        json.put(k2, v2)
                    }
                    storyView.putCustomIntegration(k, json)
                }
            }
        } catch (ex: Exception) { }

        try {
            args[ArgKeys.customAds]?.let { ads ->
                @Suppress("UNCHECKED_CAST")
                val adsList = ads as Iterable<Map<String, Any?>>
                // mapNotNull drops entries that parseCustomAd rejects, so one malformed ad does
                // not remove the others.
                val customAds = adsList.mapNotNull { parseCustomAd(it) }
                storyView.setCustomAds(customAds.toTypedArray())
            }
        } catch (ex: Exception) {
            print(ex)
        }
    }

    /**
     * Returns null when id is not an Int or advertiserName is not a String. creativeType "video"
     * maps to VIDEO and anything else to DISPLAY. Missing optional fields fall back to "", true or
     * 5.0; a whole-number duration is not a Double, so it also becomes 5.0.
     */
    private fun parseCustomAd(map: Map<String, Any?>): CustomAd? {
        return try {
            CustomAd(
                id = (map["id"] as Int).toLong(),
                advertiserName = map["advertiserName"] as String,
                creativeType = if (map["creativeType"] == "video") CreativeType.VIDEO else CreativeType.DISPLAY,
                videoUrl = map["videoURL"] as String?,
                imageUrl = map["imageURL"] as String?,
                trackingUrl = map["trackingURL"] as String?,
                clickUrl = map["clickURL"] as? String ?: "",
                clickThroughCta = map["clickThroughCTA"] as? String ?: "",
                fullScreenCta = map["fullScreenCTA"] as? Boolean ?: true,
                adDuration = map["adDuration"] as? Double ?: 5.0
            )
        } catch (ex: Exception) {
            print(ex)
            null
        }
    }

    override fun getView(): View = storyView

    /**
     * Only the channel handler is detached, so Dart calls stop reaching this view; the StoriesView
     * itself is left as it is.
     */
    override fun dispose() {
        channel.setMethodCallHandler(null)
    }

    /**
     * A fixed layout reports every resize, while a dynamic layout reports only height changes and
     * handles revealing the list.
     */
    private class GridSizeListener(
        private val isDynamic: Boolean,
        private val owner: StoryGridView,
        private val context: Context,
        private val storyView: StoriesView
    ) : SizeChangeListener() {
        override fun onResize(width: Int, height: Int) {
            if (!isDynamic) {
                // Only the height is sent, as a Double, under "size", so Dart can size the
                // platform view.
                val data = mapOf("size" to height.toDouble())
                owner.channel.invokeMethod("size", data)
            }
        }

        override fun onHeightChange(height: Int) {
            if (isDynamic) {
                val data = mapOf("size" to height.toDouble())
                owner.channel.invokeMethod("size", data)

                // The saved height is keyed by widget id, so each widget keeps its own record
                // across launches.
                val prefs = context.getSharedPreferences("cytezo-settings", Context.MODE_PRIVATE)
                val key = "flutter_grid_widget_height_${storyView.widgetId}"
                // This is checked before putInt, so the first height ever seen for a widget takes
                // the rebuild path.
                val alreadySaved = prefs.contains(key)
                prefs.edit().putInt(key, height).apply()

                // Without a stored height yet the list is rebuilt, otherwise it is only laid out again
                if (!alreadySaved) {
                    // The adapter is reset at 300 ms and the list is shown at 900 ms, leaving time
                    // for the rebuilt list to lay out before alpha returns to 1.
                    Handler(Looper.getMainLooper()).postDelayed({
                        owner.resetAdapter(storyView)
                    }, 300)
                    Handler(Looper.getMainLooper()).postDelayed({
                        owner.setViewAlpha(storyView, View.VISIBLE)
                    }, 900)
                } else {
                    // A relayout is enough here, and the list becomes visible after 200 ms.
                    owner.invalidateView(storyView)
                    Handler(Looper.getMainLooper()).postDelayed({
                        owner.setViewAlpha(storyView, View.VISIBLE)
                    }, 200)
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun resetAdapter(storyView: StoriesView) {
        val recyclerView = findRecyclerView(storyView) ?: return
        val adapter = recyclerView.adapter
        val layoutManager = recyclerView.layoutManager
        recyclerView.adapter = null
        recyclerView.layoutManager = null
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        adapter?.notifyDataSetChanged()
    }

    private fun invalidateView(storyView: StoriesView) {
        val recyclerView = findRecyclerView(storyView) ?: return
        recyclerView.invalidate()
        recyclerView.requestLayout()
    }

    // VISIBLE shows the list, any other value hides it
    private fun setViewAlpha(storyView: StoriesView, visibility: Int) {
        // Alpha is used instead of visibility, so the list keeps being laid out and size callbacks
        // keep coming while it is hidden.
        findRecyclerView(storyView)?.alpha = if (visibility == View.VISIBLE) 1f else 0f
    }

    /**
     * Searches depth-first in child order and returns the first RecyclerView found, so one nested
     * in an earlier child wins over a later sibling.
     */
    private fun findRecyclerView(group: ViewGroup): RecyclerView? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is RecyclerView) return child
            if (child is ViewGroup) {
                val found = findRecyclerView(child)
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * The open calls answer later through WidgetResultReply; load and updateConfig answer at once,
     * and unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            CallNames.load -> {
                storyView.load()
                result.success(null)
            }
            CallNames.updateConfig -> updateConfig(call, result)
            CallNames.openStoryByHandle -> {
                @Suppress("UNCHECKED_CAST")
                val handle = (call.arguments as Map<String, Any?>)["handle"] as? String
                if (handle == null) {
                    result.error("HANDLE_UNDEFINED", "Handle is not defined", "")
                } else {
                    storyView.openStoryByHandle(handle, WidgetResultReply(result))
                }
            }
            CallNames.openStoryById -> {
                @Suppress("UNCHECKED_CAST")
                val id = ((call.arguments as Map<String, Any?>)["id"] as? Number)?.toLong()
                if (id != null) {
                    storyView.openStoryById(id, WidgetResultReply(result))
                } else {
                    result.error("ID_NOT_DEFINED", "ID is not defined or not the number", "")
                }
            }
            CallNames.openStoryAt -> {
                @Suppress("UNCHECKED_CAST")
                val pos = (call.arguments as Map<String, Any?>)["position"] as? Int
                if (pos != null) {
                    storyView.openStoryAtPosition(pos, WidgetResultReply(result))
                } else {
                    result.error("POSITION_NOT_DEFINED", "Position is not defined or not the number", "")
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun updateConfig(call: MethodCall, result: MethodChannel.Result) {
        // A fresh builder is used, so the handle and params from creation are not kept. Every key
        // except tags becomes a param with a String value: {tags: ["a"], lang: "en"} gives tags
        // ["a"] and param lang=en.
        val builder = StoriesConfig.ConfigBuilder()
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as Map<String, Any>
        val keys = args.keys
        builder.tags(args[ArgKeys.tags] as List<String>)
        for (key in keys) {
            if (key != ArgKeys.tags) {
                builder.param(key, args[key] as String)
            }
        }
        storyView.config = builder.build()
        result.success(null)
    }

    /**
     * Completes an open call from Dart once with the operation result as text.
     */
    private class WidgetResultReply(private val result: MethodChannel.Result) : (OperationResult) -> Unit {
        override fun invoke(widgetResult: OperationResult) {
            result.success(widgetResult.toString())
        }
    }
}
