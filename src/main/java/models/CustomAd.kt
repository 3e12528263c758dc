/*
 * Carries an app-supplied ad across a Parcel. Its ten fields are written and read back in the same
 * order; the enum travels by name and the flag as an Int.
 */
package models

import android.os.Parcel
import android.os.Parcelable

/**
 * An ad the app supplies; the player shows each one as a page of its own.
 */
public data class CustomAd(
    public val id: Long,
    public val advertiserName: String,
    public val creativeType: CreativeType,
    public val videoUrl: String?,
    public val imageUrl: String?,
    public val trackingUrl: String?,
    public val clickUrl: String,
    public val clickThroughCta: String,
    public val fullScreenCta: Boolean,
    public val adDuration: Double
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The order here must match the constructor arguments read in createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(advertiserName)
        // The creative type is read back with valueOf, so the name must still match a constant.
        out.writeString(creativeType.name)
        // These three may be null; writeString keeps the null, and they are read without !!.
        out.writeString(videoUrl)
        out.writeString(imageUrl)
        out.writeString(trackingUrl)
        out.writeString(clickUrl)
        out.writeString(clickThroughCta)
        // Written as 1 or 0, and any non-zero value reads back as true.
        out.writeInt(if (fullScreenCta) 1 else 0)
        out.writeDouble(adDuration)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<CustomAd> = object : Parcelable.Creator<CustomAd> {
            // The fields declared non-null are read with !!, which throws if the Parcel holds null
            // there.
            override fun createFromParcel(parcel: Parcel) = CustomAd(
                parcel.readLong(), parcel.readString()!!, CreativeType.valueOf(parcel.readString()!!),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()!!,
                parcel.readString()!!, parcel.readInt() != 0, parcel.readDouble()
            )

            override fun newArray(size: Int) = arrayOfNulls<CustomAd>(size)
        }
    }
}
