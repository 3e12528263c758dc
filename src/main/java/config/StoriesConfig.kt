/*
 * Holds what a widget asks the server for and carries it between components as a Parcel. The
 * builder collects tags, params and a handle; build() copies them into a config whose apiKey stays
 * null, so an apiKey only comes from the constructor default or from a Parcel. toQueryString()
 * turns the fields into one URL-encoded query. writeToParcel and CREATOR must keep the same field
 * order, or values are read into the wrong fields.
 */
package config

import android.os.Parcel
import android.os.Parcelable
import java.net.URLEncoder

/**
 * What a widget asks the server for: its tags, a story handle and extra parameters.
 */
public class StoriesConfig internal constructor(
    public val tags: List<String>,
    public val params: Map<String, String>,
    public val handle: String?,
    public val apiKey: String? = null
) : Parcelable {

    /** The query the server reads, e.g. `tags=news,sport&handle=h1&lang=en`. */
    public fun toQueryString(): String {
        // With no tags, handle or params the result is the empty string.
        val query = ArrayList<String>()
        // The tags are joined before encoding, so the commas between them are encoded too:
        // ["news", "sport"] becomes tags=news%2Csport.
        if (tags.isNotEmpty()) query.add("tags=" + encode(tags.joinToString(",")))
        handle?.let { query.add("handle=" + encode(it)) }
        // Params follow the map's order, which for a built config is the order param() was first
        // called with each key.
        params.forEach { (key, value) -> query.add(encode(key) + "=" + encode(value)) }
        return query.joinToString("&")
    }

    /**
     * Uses form encoding, so a space becomes "+".
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeStringList(tags)
        // Keys and values go as two lists in the same iteration order; createFromParcel zips them
        // back by index.
        out.writeStringList(params.keys.toList())
        out.writeStringList(params.values.toList())
        out.writeString(handle)
        out.writeString(apiKey)
    }

    public class ConfigBuilder {
        private val tags = ArrayList<String>()
        private val params = LinkedHashMap<String, String>()
        private var handle: String? = null

        /**
         * Calls add to the tags already given, and duplicates are kept.
         */
        public fun tags(tags: List<String>): ConfigBuilder = apply { this.tags.addAll(tags) }

        /**
         * A repeated key replaces the earlier value but keeps its first position.
         */
        public fun param(key: String, value: String): ConfigBuilder = apply { params[key] = value }

        public fun handle(handle: String): ConfigBuilder = apply { this.handle = handle }

        /**
         * Copies the lists, so later builder calls do not change a config already built.
         */
        public fun build(): StoriesConfig = StoriesConfig(tags.toList(), params.toMap(), handle)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<StoriesConfig> = object : Parcelable.Creator<StoriesConfig> {
            override fun createFromParcel(parcel: Parcel): StoriesConfig {
                val tags = parcel.createStringArrayList()!!
                val params = parcel.createStringArrayList()!!.zip(parcel.createStringArrayList()!!).toMap()
                return StoriesConfig(tags, params, parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int) = arrayOfNulls<StoriesConfig>(size)
        }
    }
}
