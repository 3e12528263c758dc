/*
 * Converts stories between the widget model and the plugin's Story type. toJson writes every field
 * under snake_case keys such as original_poster and updated_at, and fromStory fills missing values
 * with defaults.
 */
package app.braronor

import org.json.JSONArray
import org.json.JSONObject
import app.widget.Story
import braronor.Story as StoryDto

fun StoryDto.toJson(): JSONObject {
    val json = JSONObject()
    json.put("handle", handle)
    json.put("name", name)
    json.put("thumbnail", thumbnail)
    // Wrapping the tags in a JSONArray makes them serialize as a JSON list.
    json.put("tags", JSONArray(tags))
    json.put("original_poster", originalPoster)
    json.put("live", live)
    json.put("resized_poster", resizedPoster)
    json.put("id", id)
    json.put("updated_at", updatedAt)
    json.put("url", url)
    return json
}

/**
 * Empty strings, false and 0 stand in for missing values. updatedAt is in epoch milliseconds;
 * id is narrowed to Int.
 */
internal fun Story.fromStory(): StoryDto =
    StoryDto(
        id = id.toInt(),
        name = name ?: "",
        handle = handle ?: "",
        updatedAt = updatedAt?.time ?: 0,
        url = url ?: "",
        live = live ?: false,
        originalPoster = originalPoster ?: "",
        thumbnail = thumbnail ?: "",
        resizedPoster = resizedPoster ?: "",
        tags = tags,
    )
