package storypage

import cytezo.CyteZoListener
import models.PlaybackOptions
import java.util.concurrent.ConcurrentHashMap

/**
 * Where each story stopped, kept in memory, so a new launch starts every story over. A reopened
 * story resumes at its slide unless the last open said RESTART_STORIES_WHEN_OPEN.
 */
internal class WidgetTracker private constructor() {
    private val slides = ConcurrentHashMap<Long, Int>()
    private var playbackOptions: PlaybackOptions? = null

    /** The widget whose player is open, and that widget's own listener. */
    var widgetId: Long? = null
        private set
    var eventHandler: CyteZoListener? = null
        private set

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
    }

    /** The story page's query that resumes at the slide where the story stopped, e.g. "slide=3". */
    fun getParams(storyId: Long): String? =
        if (playbackOptions == PlaybackOptions.RESTART_STORIES_WHEN_OPEN) null else slides[storyId]?.let { "slide=$it" }

    companion object {
        val instance: WidgetTracker by lazy { WidgetTracker() }
    }
}
