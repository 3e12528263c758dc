package storypage

import models.DefaultStoryState
import org.json.JSONObject

/**
 * What the player asks of a story page. The calls that take a story index are ignored by the
 * pages of other indexes.
 */
interface StoryPageListener {
    fun setAccessibilityEnabled(enabled: Boolean)

    /** The page's slide changed: [json] holds "story" and "data" with "current" and "total". */
    fun onSlideChanged(json: JSONObject, storyIndex: Int, stories: Int)

    fun onScrollStateChanged(newState: Int, index: Int)

    fun pauseStory(playing: Boolean? = null)

    fun resumeStory(playing: Boolean? = null)

    fun startAudio(storyIndex: Int)

    fun setSoundState(state: DefaultStoryState, storyIndex: Int)

    fun showNotification(storyIndex: Int, title: String, message: String?, duration: Double)

    fun openPreviousSlide(storyIndex: Int)

    fun openNextSlide(storyIndex: Int)

    fun togglePlayback(storyIndex: Int)

    fun setControlsDisabled(enabled: Boolean)
}
