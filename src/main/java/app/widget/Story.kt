/*
 * Represents one story entry. parse maps a JSON object to a Story, passing "" as the fallback for
 * required strings, null for optional ones and false for flags, and it always sets storyType to
 * StoryType.DEFAULT. writeToParcel and CREATOR carry every field through a Parcel in one fixed
 * order: the id, then strings and flags, then the two dates as Serializable, then a presence flag
 * and the enum name of storyType. Adding, removing or reordering a field on one side without the
 * other makes every later field read from the wrong position.
 */
package app.widget

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import app.util.ContextUtils
import app.util.JsonUtils
import app.story.StoryType

import java.util.Date

/**
 * storyType is the only var, so it can be reassigned after construction; all other fields are
 * fixed.
 */
internal data class Story(
    val id: Long,
    val handle: String,
    val name: String,
    val tags: List<String>,
    val contentType: String,
    val url: String,
    val live: Boolean,
    val originalPoster: String?,
    val resizedPoster: String?,
    val thumbnail: String?,
    val posterPortrait: String?,
    val posterLandscape: String?,
    val posterSquare: String?,
    val content: String?,
    val deeplink: String?,
    val published: Boolean,
    val publishedAt: Date?,
    val updatedAt: Date?,
    var storyType: StoryType?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(
        out: Parcel,
        flags: Int
    ) {
        out.writeLong(id)
        out.writeString(handle)
        out.writeString(name)
        // Pairs with createStringArrayList in CREATOR, which rebuilds the tags in the same order.
        out.writeStringList(tags)
        out.writeString(contentType)
        out.writeString(url)
        // live is stored as an int and read back as != 0, so any non-zero value means true;
        // published is stored the same way.
        out.writeInt(if (live) 1 else 0)
        out.writeString(originalPoster)
        out.writeString(resizedPoster)
        out.writeString(thumbnail)
        out.writeString(posterPortrait)
        out.writeString(posterLandscape)
        out.writeString(posterSquare)
        out.writeString(content)
        out.writeString(deeplink)
        out.writeInt(if (published) 1 else 0)

        // Date isn't Parcelable, so it is written as Serializable
        out.writeSerializable(publishedAt)
        // A null Date written here reads back as null, so both dates keep their nullness across
        // the parcel.
        out.writeSerializable(updatedAt)

        // The flag int lets a null storyType be told apart from a set one. The name is read back
        // with StoryType.valueOf, so renaming a constant breaks reading parcels written with the
        // old name.
        if (storyType == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(storyType?.name)
        }
    }

    companion object {

        fun parse(
            json: JSONObject
        ): Story {
            // A missing id falls back to 0L, so several stories without ids would all share id 0.
            val id = JsonUtils.optLong(
                json,
                "id",
                0L
            )

            // The !! assumes optString returns the "" fallback rather than null; if it returns
            // null, parse throws NullPointerException.
            val handle = JsonUtils.optString(
                json,
                "handle",
                ""
            )!!

            val name = JsonUtils.optString(
                json,
                "name",
                ""
            )!!

            // optJSONArray yields null when "tags" is absent or is not an array, which gives an
            // empty list.
            val jsonArrayTags = json.optJSONArray("tags")
            val tags = when (jsonArrayTags) {
                null -> listOf()
                else -> {
                    val tags = ArrayList<String>()

                    for (i in (0..jsonArrayTags.length() - 1)) {
                        // optString by index returns "" for a missing entry and the string form of
                        // other values, so [1, "a"] becomes ["1", "a"].
                        val tag = jsonArrayTags.optString(i)
                        tags.add(tag)
                    }

                    tags
                }
            }

            val url = JsonUtils.optString(
                json,
                "url",
                ""
            )!!

            val contentType = JsonUtils.optString(json, "contentType", "")!!

            val live = JsonUtils.optBoolean(
                json,
                "live",
                false
            )

            val originalPoster = JsonUtils.optString(
                json,
                "original_poster",
                null
            )

            // falls back to the original poster
            val resizedPoster = JsonUtils.optString(
                json,
                "resized_poster",
                originalPoster
            )

            val thumbnail = JsonUtils.optString(
                json,
                "thumbnail",
                null
            )

            val posterPortrait = JsonUtils.optString(
                json,
                "poster_portrait",
                null
            )

            val posterLandscape = JsonUtils.optString(
                json,
                "poster_landscape",
                null
            )

            val posterSquare = JsonUtils.optString(
                json,
                "poster_square",
                null
            )

            val content = JsonUtils.optString(
                json,
                "content",
                null
            )

            val deeplink = JsonUtils.optString(
                json,
                "deeplink",
                null
            )

            val published = JsonUtils.optBoolean(
                json,
                "published",
                false
            )

            // publishedAt stays null when the key gives null; otherwise the text is handed to
            // ContextUtils.parseDate.
            val publishedAt = JsonUtils.optString(
                json,
                "published_at",
                null
            )?.let {
                ContextUtils.parseDate(it)
            }

            // Unlike publishedAt, updatedAt is read as epoch milliseconds and is never null after
            // parse; a missing value gives Date(0), the epoch itself.
            val updatedAt = Date(JsonUtils.optLong(
                json,
                "updated_at",
                0L
            ))

            // Only a parcel whose storyType flag is 0 can give a null storyType; parse always sets
            // it to DEFAULT.
            return Story(
                id = id,
                handle = handle,
                name = name,
                tags = tags,
                contentType = contentType,
                url = url,
                live = live,
                originalPoster = originalPoster,
                resizedPoster = resizedPoster,
                thumbnail = thumbnail,
                posterPortrait = posterPortrait,
                posterLandscape = posterLandscape,
                posterSquare = posterSquare,
                content = content,
                deeplink = deeplink,
                published = published,
                publishedAt = publishedAt,
                updatedAt = updatedAt,
                storyType = StoryType.DEFAULT
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Story> = object : Parcelable.Creator<Story> {
            override fun createFromParcel(
                parcel: Parcel
            ): Story {
                // Reads must mirror writeToParcel field by field; each !! matches a field written
                // from a non-null property.
                val id = parcel.readLong()
                val handle = parcel.readString()!!
                val name = parcel.readString()!!
                val tags = parcel.createStringArrayList()!!
                val contentType = parcel.readString()!!
                val url = parcel.readString()!!
                val live = parcel.readInt() != 0
                val originalPoster = parcel.readString()
                val resizedPoster = parcel.readString()
                val thumbnail = parcel.readString()
                val posterPortrait = parcel.readString()
                val posterLandscape = parcel.readString()
                val posterSquare = parcel.readString()
                val content = parcel.readString()
                val deeplink = parcel.readString()
                val published = parcel.readInt() != 0

                // Date isn't Parcelable, so it is read back as Serializable
                val publishedAt = parcel.readSerializable() as Date?
                val updatedAt = parcel.readSerializable() as Date?

                val hasStoryType = parcel.readInt() != 0
                // valueOf throws IllegalArgumentException if the stored name matches no StoryType
                // constant.
                val storyType = when (hasStoryType) {
                    true -> StoryType.valueOf(parcel.readString()!!)
                    else -> null
                }

                return Story(
                    id = id,
                    handle = handle,
                    name = name,
                    tags = tags,
                    contentType = contentType,
                    url = url,
                    live = live,
                    originalPoster = originalPoster,
                    resizedPoster = resizedPoster,
                    thumbnail = thumbnail,
                    posterPortrait = posterPortrait,
                    posterLandscape = posterLandscape,
                    posterSquare = posterSquare,
                    content = content,
                    deeplink = deeplink,
                    published = published,
                    publishedAt = publishedAt,
                    updatedAt = updatedAt,
                    storyType = storyType
                )
            }

            override fun newArray(
                size: Int
            ): Array<Story?> {
                return arrayOfNulls(size)
            }
        }
    }
}
