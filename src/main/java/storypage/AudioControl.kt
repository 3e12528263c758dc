package storypage

import android.webkit.WebView
import models.ChangeMode
import models.DefaultStoryState

/**
 * Keeps the player's sound state across its stories, as the widget's [ChangeMode] says. The page
 * plays its own audio: it is told the state when its story starts playing.
 */
class AudioControl internal constructor(private var state: DefaultStoryState, private val changeMode: ChangeMode? = null) {
    /**
     * Null until the first playAudio, so a single-story change made before any story plays is
     * dropped.
     */
    private var storyId: Long? = null
    private val presented = HashSet<Long>()
    private val storyStates = HashMap<Long, DefaultStoryState>()

    /** Tells the page the sound state when [storyId] starts playing, or again when [force]d. */
    internal fun playAudio(storyId: Long, webView: WebView, force: Boolean = false) {
        // Repeat calls for the current story are ignored unless forced, so the script is not sent
        // again.
        if (storyId == this.storyId && !force) return
        this.storyId = storyId
        presented += storyId
        // A story's own choice beats the shared state; the page gets true only for UNMUTED.
        webView.evaluateJavascript("window.cytezo.helpers.playStorySound(${(storyStates[storyId] ?: state) == DefaultStoryState.UNMUTED})", null)
    }

    /**
     * The viewer's choice: for the stories that play next, only for the current story, or for the
     * stories presented so far, while the others keep the widget's default.
     */
    internal fun setMuteState(state: DefaultStoryState) {
        // Any other mode, or none, changes the shared default used by every story without its own
        // entry.
        when (changeMode) {
            ChangeMode.APPLY_CHANGE_FOR_SINGLE_STORY -> storyId?.let { storyStates[it] = state }
            // Only stories already presented keep the choice; later ones start with the shared
            // state.
            ChangeMode.APPLY_CHANGE_FOR_PRESENTED_STORIES -> presented.forEach { storyStates[it] = state }
            else -> this.state = state
        }
    }
}
