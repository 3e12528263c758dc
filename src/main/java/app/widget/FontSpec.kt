/*
 * Holds a font description made of a family, a type and an optional id. parse builds it from JSON,
 * and toString turns it back into JSON text. writeToParcel and CREATOR pass it through a Parcel in
 * the fixed order family, type, id.
 */
package app.widget

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import app.util.JsonUtils

internal data class FontSpec(
    val family: String,
    val type: String,
    val id: String?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(
        out: Parcel,
        flags: Int
    ) {
        out.writeString(family)
        out.writeString(type)
        out.writeString(id)
    }

    /**
     * With org.json, putting a null value removes the key, so a null id leaves no "id" entry in
     * the text.
     */
    override fun toString() = JSONObject().apply {
        put("family", family)
        put("type", type)
        put("id", id)
    }.toString()

    companion object {

        // Returns null for a null object, or when optString gives null for family or type; a null
        // id is kept, so only family and type decide whether a FontSpec is built.
        fun parse(
            json: JSONObject?
        ): FontSpec? {
            if (json == null) {
                return null
            }

            val family = JsonUtils.optString(json, "family")
            val type = JsonUtils.optString(json, "type")

            val id = JsonUtils.optString(json, "id")

            return if (family != null && type != null) {
                FontSpec(
                    family = family,
                    type = type,
                    id = id
                )
            } else {
                null
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<FontSpec> {

            // Reads in the order writeToParcel wrote; the !! on family and type holds because both
            // are non-null constructor properties.
            override fun createFromParcel(
                parcel: Parcel
            ) = FontSpec(
                family = parcel.readString()!!,
                type = parcel.readString()!!,
                id = parcel.readString()
            )

            override fun newArray(
                size: Int
            ) = arrayOfNulls<FontSpec>(size)
        }
    }
}
