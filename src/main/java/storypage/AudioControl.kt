package storypage

import android.webkit.WebView
import models.DefaultStoryState

/**
 * Keeps the player's sound state across its stories. The page plays its own audio: it is told the
 * state when its story starts playing.
 */
class AudioControl internal constructor(private var state: DefaultStoryState) {
    private var storyId: Long? = null

    /** Tells the page the sound state when [storyId] starts playing, or again when [force]d. */
    internal fun playAudio(storyId: Long, webView: WebView, force: Boolean = false) {
        if (storyId == this.storyId && !force) return
        this.storyId = storyId
        webView.evaluateJavascript("window.cytezo.helpers.playStorySound(${state == DefaultStoryState.UNMUTED})", null)
    }

    /** The viewer's choice, kept for the stories that play next. */
    internal fun setMuteState(state: DefaultStoryState) {
        this.state = state
    }
}
