/*
 * Carries a story page's ad settings across a Parcel; writeToParcel and CREATOR must keep the same
 * field order.
 */
package l7

import android.os.Parcel
import android.os.Parcelable
import models.StoryOrigin

/** The ad configuration a story page gets: whether ads show, where they come from, and their config. */
public data class StoryEntity(
    public val isEnabled: Boolean,
    public val origin: StoryOrigin,
    public val config: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The flag travels as an Int, 1 for true, and any non-zero value reads back as true.
        out.writeInt(if (isEnabled) 1 else 0)
        // The origin travels by its constant name and is read with valueOf, so renaming a constant
        // fails to read Parcels written earlier.
        out.writeString(origin.name)
        out.writeString(config)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<StoryEntity> = object : Parcelable.Creator<StoryEntity> {
            override fun createFromParcel(parcel: Parcel) =
                StoryEntity(parcel.readInt() != 0, StoryOrigin.valueOf(parcel.readString()!!), parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<StoryEntity>(size)
        }
    }
}
