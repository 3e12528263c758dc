package storypage

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject
import unnamed.Logger

/**
 * What a story page tells the app. The page has one entry point,
 * `window.CytezoBridge.postMessage(name, json)`; each message runs on the main thread as the open
 * method of its name, which a screen overrides for the events it handles.
 */
internal open class StoryPageJavaScriptInterface {
    /**
     * JavaScript calls arrive on a WebView background thread; the handler moves each one to the
     * main thread in order.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(name: String, data: String?) {
        // Null or empty data becomes an empty object; malformed JSON throws here, on the calling
        // thread, and nothing is posted.
        val json = if (data.isNullOrEmpty()) JSONObject() else JSONObject(data)
        handler.post {
            // Missing fields read as defaults: storyStarted without "story" gets 0, and an event
            // without "data" gets an empty object. Unknown names are only logged.
            when (name) {
                "storyStarted" -> storyStarted(json.optLong("story"))
                "storySeen" -> storySeen(json)
                "storyProgress" -> onStoryProgress(json)
                "storyResumed" -> onStoryResumed()
                "storyPaused" -> onStoryPaused()
                "storyNavigated" -> onStoryNavigated(json)
                "storyAction" -> onStoryAction(json)
                "event" -> onEvent(json.optString("name"), json.optJSONObject("data") ?: JSONObject())
                "customEvent" -> onCustomEvent(json.optString("name"), json.optJSONObject("data") ?: JSONObject())
                "close" -> onClose()
                "nextStory" -> onNextStory()
                "previousStory" -> onPreviousStory()
                else -> Logger.log("Unknown page message: $name")
            }
        }
    }

    open fun storyStarted(storyId: Long) {}

    /** [json] holds the seen story's id as "story". */
    open fun storySeen(json: JSONObject) {}

    /** The slide changed: [json] holds "story" and "data" with "current" and "total". */
    open fun onStoryProgress(json: JSONObject) = Logger.log("Story progress: $json")

    open fun onStoryResumed() = Logger.log("Story resumed")

    open fun onStoryPaused() = Logger.log("Story paused")

    open fun onStoryNavigated(json: JSONObject) = Logger.log("Story navigated: $json")

    /** The page asks to present the story whose id is "story". */
    open fun onStoryAction(json: JSONObject) {}

    open fun onEvent(name: String, data: JSONObject) {}

    open fun onCustomEvent(name: String, data: JSONObject) {}

    open fun onClose() {}

    open fun onNextStory() {}

    open fun onPreviousStory() {}
}
