package models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * Data the app hands to a story's template under an integration id. Two integrations with the
 * same id are equal, so a new one replaces the old.
 */
public class CustomIntegration(public val id: String, public val data: JSONObject) : Parcelable {

    /**
     * Only the id counts: integrations with different data but the same id are equal and hash
     * alike.
     */
    override fun equals(other: Any?): Boolean = other is CustomIntegration && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        // The JSON travels as its string form and is parsed again on reading.
        out.writeString(data.toString())
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<CustomIntegration> = object : Parcelable.Creator<CustomIntegration> {
            override fun createFromParcel(parcel: Parcel) =
                CustomIntegration(parcel.readString()!!, JSONObject(parcel.readString()!!))

            override fun newArray(size: Int) = arrayOfNulls<CustomIntegration>(size)
        }
    }
}
