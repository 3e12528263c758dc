package storypage

import cytezo.CyteZo
import cytezo.CyteZoListener
import models.PlaybackOptions
import java.util.concurrent.ConcurrentHashMap

/**
 * Where each story stopped, kept in memory, so a new launch starts every story over, unless the
 * last open said ALWAYS_RESUME_STORY_WHERE_STOPPED, which keeps it in the SDK's preferences. A
 * reopened story resumes at its slide unless the last open said RESTART_STORIES_WHEN_OPEN.
 */
internal class WidgetTracker private constructor() {
    /**
     * Keyed by story id; a concurrent map, so tracking and reading may run on different threads.
     */
    private val slides = ConcurrentHashMap<Long, Int>()
    /**
     * Null until the first trackOpen; while null, slides resume from memory only.
     */
    private var playbackOptions: PlaybackOptions? = null

    /** The widget whose player is open, and that widget's own listener. */
    var widgetId: Long? = null
        private set
    var eventHandler: CyteZoListener? = null
        private set

    /**
     * One widget at a time: registering replaces the previous id and listener.
     */
    fun register(widgetId: Long, eventHandler: CyteZoListener?) {
        this.widgetId = widgetId
        this.eventHandler = eventHandler
    }

    /** The options of the widget or preview that opens a story; they hold for every later open. */
    @Suppress("UNUSED_PARAMETER")
    fun trackOpen(storyId: Long, playbackOptions: PlaybackOptions?) {
        this.playbackOptions = playbackOptions
    }

    fun trackSlide(storyId: Long, slide: Int) {
        slides[storyId] = slide
        // Only this option writes to preferences, so the slide outlives the process.
        if (playbackOptions == PlaybackOptions.ALWAYS_RESUME_STORY_WHERE_STOPPED)
            CyteZo.instance.preferences.edit().putInt(slideKey(storyId), slide).apply()
    }

    /** The story page's query that resumes at the slide where the story stopped, e.g. "slide=3". */
    fun getParams(storyId: Long): String? = when (playbackOptions) {
        // Restarting gives no query even when a slide was tracked.
        PlaybackOptions.RESTART_STORIES_WHEN_OPEN -> null
        // Memory first, then preferences; a stored 0, or no stored slide, gives no query. A
        // tracked slide 3 gives "slide=3".
        PlaybackOptions.ALWAYS_RESUME_STORY_WHERE_STOPPED ->
            slides[storyId] ?: CyteZo.instance.preferences.getInt(slideKey(storyId), 0).takeIf { it > 0 }
        else -> slides[storyId]
    }?.let { "slide=$it" }

    /**
     * Story 42 is stored under "story-42-slide".
     */
    private fun slideKey(storyId: Long) = "story-$storyId-slide"

    companion object {
        val instance: WidgetTracker by lazy { WidgetTracker() }
    }
}
