/*
 * A host app subclasses this abstract class to receive SDK events as eventListener. Generic and
 * custom events carry JSON data, and story hooks report loading, viewing, actions, page changes
 * and closing. Only onStoriesLoaded, onStoriesShown and onStoryScrolled have empty defaults.
 */
package cytezo

import androidx.core.view.ScrollingView
import models.StoryItem
import org.json.JSONObject
import models.StoryEvent

public abstract class CyteZoListener {
    public abstract fun onEvent(name: String, data: JSONObject)

    public abstract fun onCustomEvent(name: String, data: JSONObject)

    public abstract fun onError(error: CyteZoError)

    // Story callbacks
    public open fun onStoriesLoaded(widgetId: Long, stories: List<StoryItem>) {}
    public open fun onStoriesShown(stories: List<StoryItem>) {}
    public abstract fun onStoryViewed(story: StoryItem)
    public abstract fun onStoryAction(story: StoryItem, action: (action: StoryEvent) -> Unit)
    public abstract fun onStoryPageChanged(story: StoryItem, index: Int)
    public abstract fun onStoryClosed(story: StoryItem)
    public open fun onStoryScrolled(scrollingView: ScrollingView, widgetId: Long, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {}
}
