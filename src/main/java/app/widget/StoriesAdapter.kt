/*
 * Describes a widget; it is parsed from the server's JSON and passed between components as a
 * Parcelable. parse fills in defaults, so a sparse response still yields an object. writeToParcel
 * and CREATOR must keep the same field order: id, experience name, settings and styles as JSON
 * text, the presentation flag and type name, then the ad list.
 */
package app.widget

import android.os.Parcel
import android.os.Parcelable
import app.util.JsonUtils
import l7.StoryEntity
import models.ExperienceType
import models.PresentationType
import models.StoryOrigin
import org.json.JSONObject

/** How the widget marks stories that were presented. */
internal data class Presentation(val isEnabled: Boolean, val type: PresentationType)

/**
 * The widget as the server describes it: its id, experience, the settings and styles its theme
 * reads, and the ad configurations its player hands the ad pages.
 */
internal data class StoriesAdapter(
    val id: Long,
    val experienceType: ExperienceType,
    val settings: JSONObject,
    val styles: JSONObject,
    val presentation: Presentation?,
    val adsConfig: AdsConfig? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(experienceType.name)
        out.writeString(settings.toString())
        out.writeString(styles.toString())
        // A null presentation is written as type "", the name of no PresentationType.
        out.writeInt(if (presentation?.isEnabled == true) 1 else 0)
        out.writeString(presentation?.type?.name ?: "")
        // A null ad list is written as a null marker, and createTypedArrayList reads it back as
        // null, so a missing AdsConfig survives the round trip.
        out.writeTypedList(adsConfig?.ads)
    }

    companion object {
        /** Missing settings or styles become empty objects; unknown names give the defaults. */
        fun parse(json: JSONObject) = StoriesAdapter(
            id = JsonUtils.optLong(json, "id", 0L),
            experienceType = enumValueOrNull<ExperienceType>(json.optString("experienceType")) ?: ExperienceType.STORY,
            settings = JsonUtils.optObject(json, "settings") ?: JSONObject(),
            styles = JsonUtils.optObject(json, "styles") ?: JSONObject(),
            presentation = JsonUtils.optObject(json, "presentation") { it?.let { presentation ->
                Presentation(
                    JsonUtils.optBoolean(presentation, "isEnabled", false),
                    enumValueOrNull<PresentationType>(presentation.optString("type")) ?: PresentationType.DEFAULT
                )
            } },
            adsConfig = json.optJSONArray("ads")?.let { ads -> AdsConfig(List(ads.length()) { ads.getJSONObject(it).let { ad ->
                StoryEntity(JsonUtils.optBoolean(ad, "isEnabled", false), StoryOrigin.valueOf(ad.getString("origin")), ad.optString("config"))
            } }) }
        )

        /**
         * Upper-cases the given name and compares it with the constant names, so "story" finds
         * STORY; no match gives null.
         */
        private inline fun <reified T : Enum<T>> enumValueOrNull(name: String) =
            enumValues<T>().firstOrNull { it.name == name.uppercase() }

        @JvmField
        val CREATOR = object : Parcelable.Creator<StoriesAdapter> {
            override fun createFromParcel(parcel: Parcel): StoriesAdapter {
                val id = parcel.readLong()
                val experienceType = ExperienceType.valueOf(parcel.readString()!!)
                val settings = JSONObject(parcel.readString()!!)
                val styles = JSONObject(parcel.readString()!!)
                val isEnabled = parcel.readInt() != 0
                // An empty type name matches no constant, so a null presentation reads back as
                // null and the flag read just before it is dropped.
                val presentation = enumValueOrNull<PresentationType>(parcel.readString()!!)?.let { Presentation(isEnabled, it) }
                val adsConfig = parcel.createTypedArrayList(StoryEntity.CREATOR)?.let { AdsConfig(it) }
                return StoriesAdapter(id, experienceType, settings, styles, presentation, adsConfig)
            }

            override fun newArray(size: Int) = arrayOfNulls<StoriesAdapter>(size)
        }
    }
}
