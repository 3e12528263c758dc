/*
 * Bundles the result of one stories request: an optional adapter, a list of stories and an
 * optional base template. parse builds it from a JSON object, taking the adapter from "widget",
 * each story from "stories" and the template from "config". writeToParcel and CREATOR carry it
 * through a Parcel. Before each of the three parts they write a 0 or 1 presence flag, so a null
 * part costs one int. The reader must consume those ints and the nested payloads in exactly the
 * order they were written.
 */
package app.widget

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import app.util.JsonUtils

/**
 * widget and stories are var, so they cannot be smart-cast, and writeToParcel reads them through
 * ?. even inside the non-null branch.
 */
internal data class StoriesResponse(
    var widget: StoriesAdapter?,
    var stories: List<Story>?,
    val widgetBaseTemplate: WidgetBaseTemplate?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(
        out: Parcel,
        flags: Int
    ) {
        if (widget == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)

            // The nested writer appends its fields directly after the flag, so
            // StoriesAdapter.CREATOR must read that same layout back at this position.
            widget?.writeToParcel(
                out,
                flags
            )
        }

        if (stories == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The count comes before the items so the reader knows how many Story blocks follow;
            // for example, two stories give 1, 2 and then two story blocks.
            out.writeInt(stories?.size ?: 0)

            stories?.forEach { story: Story ->
                story.writeToParcel(
                    out,
                    flags
                )
            }
        }

        if (widgetBaseTemplate == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)

            widgetBaseTemplate.writeToParcel(
                out,
                flags
            )
        }
    }

    companion object {

        fun parse(
            json: JSONObject
        ): StoriesResponse {
            val widget = JsonUtils.optObject(
                json,
                name = "widget",
                method = { widgetJson: JSONObject? ->
                    widgetJson?.let { StoriesAdapter.parse(it) }
                }
            )

            // getJSONArray throws JSONException when "stories" is missing or is not an array, so
            // the whole parse fails rather than yielding an empty list.
            val jsonArrayStories = json.getJSONArray("stories")

            val stories = ArrayList<Story>()

            if (jsonArrayStories != null) {
                // An empty array makes 0..-1 an empty range, so zero stories give an empty list,
                // never null.
                for (i in (0..jsonArrayStories.length() - 1)) {
                    val storyJson = jsonArrayStories.getJSONObject(i)
                    val story = Story.parse(
                        json = storyJson
                    )

                    stories.add(story)
                }
            }

            // The template is read from the "config" key, not from a key named after the field.
            val widgetBaseTemplate = JsonUtils.optObject(
                json,
                name = "config",
                method = { configJson: JSONObject? ->
                    configJson?.let { WidgetBaseTemplate.parse(it) }
                }
            )

            // stories is always a non-null list after parse; only a parcel with a 0 flag produces
            // null stories.
            return StoriesResponse(
                widget = widget,
                stories = stories,
                widgetBaseTemplate = widgetBaseTemplate
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<StoriesResponse> = object : Parcelable.Creator<StoriesResponse> {
            override fun createFromParcel(
                parcel: Parcel
            ): StoriesResponse {
                // Each flag is read before its payload, and the nested CREATORs advance the same
                // parcel, so widget, stories and template must be read in this order.
                val hasWidget = parcel.readInt() != 0
                val widget = when (hasWidget) {
                    true -> StoriesAdapter.CREATOR.createFromParcel(parcel)
                    else -> null
                }

                val hasStories = parcel.readInt() != 0
                val stories = when (hasStories) {
                    true -> {
                        val storyCount = parcel.readInt()
                        val stories = ArrayList<Story>(storyCount)

                        // A count of 0 gives an empty, non-null list, so after a round trip an
                        // empty list stays distinct from a null one.
                        for (i in (0..storyCount - 1)) {
                            val story = Story.CREATOR.createFromParcel(parcel)
                            stories.add(story)
                        }

                        stories
                    }
                    else -> null
                }

                val hasWidgetBaseTemplate = parcel.readInt() != 0
                val widgetBaseTemplate = when (hasWidgetBaseTemplate) {
                    true -> WidgetBaseTemplate.CREATOR.createFromParcel(parcel)
                    else -> null
                }

                return StoriesResponse(
                    widget = widget,
                    stories = stories,
                    widgetBaseTemplate = widgetBaseTemplate
                )
            }

            override fun newArray(
                size: Int
            ): Array<StoriesResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
