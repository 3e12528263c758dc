package storiesdata

import app.widget.Presentation
import app.widget.StoriesAdapter
import cytezo.CyteZoError
import models.StoryItem
import org.json.JSONObject

/** A load's state: under way, done with its data, or failed. */
internal sealed class Resource<T>(open val data: T? = null) {
    /**
     * Loading carries no data, so data stays null until Success.
     */
    class Loading<T> : Resource<T>()

    data class Success<T>(override val data: T) : Resource<T>(data)

    /**
     * Error carries no data either; the cause is in error.
     */
    data class Error<T>(val error: CyteZoError) : Resource<T>()
}

/** A widget as loaded: its details and its stories, in the server's order. */
internal data class WidgetData(val details: WidgetDetails?, val stories: List<StoryItem>?)

internal data class WidgetDetails(
    val settings: JSONObject,
    val widget: StoriesAdapter,
    val styles: JSONObject,
    val presentation: Presentation?
)
