/*
 * The widget's base template version, parsed from a response's config object and parcelled as a
 * single long; a missing or null version becomes 0.
 */
package app.widget

import android.os.Parcel
import android.os.Parcelable
import app.util.JsonUtils
import org.json.JSONObject

/** The "config" of a widget response: the version of the base template its stories need. */
internal data class WidgetBaseTemplate(val version: Long) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(version)
    }

    companion object {
        /**
         * For example, {"version": 12} gives version 12, and {} gives 0.
         */
        fun parse(json: JSONObject) = WidgetBaseTemplate(JsonUtils.optLong(json, "version", 0L))

        @JvmField
        val CREATOR = object : Parcelable.Creator<WidgetBaseTemplate> {
            override fun createFromParcel(parcel: Parcel) = WidgetBaseTemplate(parcel.readLong())

            override fun newArray(size: Int) = arrayOfNulls<WidgetBaseTemplate>(size)
        }
    }
}
