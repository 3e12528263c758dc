package repository

import app.story.StoryType
import app.widget.Presentation
import app.widget.StoriesResponse
import com.calbedex.android_sdk.db.CytezoDatabase
import config.StoriesConfig
import cytezo.ApiService
import cytezo.CyteZo
import cytezo.CyteZoError
import entity.PresentationEntity
import entity.SeenEntity
import entity.StoryProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import models.StoryItem
import org.json.JSONException
import registry.WidgetRegistry
import storiesdata.Resource
import storiesdata.WidgetData
import storiesdata.WidgetDetails

/**
 * A widget's stories from the server, and what the viewer presented and saw, kept in Room.
 */
internal class StoryRepository(
    private val widgetId: Long?,
    private val config: StoriesConfig? = null,
    private val apiService: ApiService = CyteZo.instance.apiService,
    private val database: CytezoDatabase = CyteZo.instance.database
) {
    /**
     * Emits Loading, then the widget filtered by [config], or an Error that is also handed to the
     * SDK's event listener. Blocking: collect it on an IO dispatcher.
     */
    fun loadStories(): Flow<Resource<WidgetData>> = flow {
        emit(Resource.Loading())
        val result: Resource<WidgetData> = try {
            // A null widgetId throws inside the try and is reported as a NETWORK_ERROR.
            val response = StoriesResponse.parse(apiService.fetchWidget(widgetId!!, config))
            val stories = response.stories?.map { dto ->
                if (dto.contentType == "ad" || dto.contentType == "top_ad") dto.storyType = StoryType.AD
                StoryItem(dto, widgetId)
            }
            // A response without a widget gives null details.
            val details = response.widget?.let { WidgetDetails(it.settings, it, it.styles, it.presentation) }
            Resource.Success(WidgetData(details, stories))
        } catch (e: Exception) {
            // HttpError means the server answered with a status other than 200. JSONException
            // means the body was not the expected JSON. Anything else, including no answer, counts
            // as a network error.
            val type = when (e) {
                is ApiService.HttpError -> CyteZoError.ErrorType.STORY_LOAD_FAILED
                is JSONException -> CyteZoError.ErrorType.REMOTE_DECODE_FAILURE
                else -> CyteZoError.ErrorType.NETWORK_ERROR
            }
            val error = CyteZoError(type, CyteZoError.ObjectType.WIDGET, widgetId, e.message ?: "Widget load failed", e)
            // The listener hears the error before it is emitted; with no listener it is only
            // emitted.
            CyteZo.instance.eventListener?.onError(error)
            Resource.Error(error)
        }
        emit(result)
    }

    /**
     * The presented and seen stories, again on every change; the same for every presentation. Each
     * row reaches the widgets' marks, as the player's announcements do.
     */
    @Suppress("UNUSED_PARAMETER")
    fun presentationUpdates(presentation: Presentation): Flow<List<StoryProgress>> =
        database.storyProgressDao().progress().onEach { rows ->
            rows.forEach {
                // A story in both tables is announced as both started and seen. Every emission
                // announces every row again.
                if (it.seen) WidgetRegistry.notifySeen(SeenEntity(it.storyId))
                else WidgetRegistry.notifyStarted(PresentationEntity(it.storyId))
            }
        }

    /**
     * REPLACE makes inserting the same story again harmless.
     */
    suspend fun insertPresentation(presentation: PresentationEntity) = database.storyDao().insert(presentation)

    suspend fun insertSeen(seen: SeenEntity) = database.storyViewDao().insert(seen)
}
