/*
 * A parcelable snapshot of the host activity's bar colours and its light or dark flags, taken from
 * the Activity extensions below and read back by the player to colour its own window. The parcel
 * holds five ints in field order, with each boolean as 1 or 0. writeToParcel and createFromParcel
 * must keep that same order.
 */
package app.util

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.view.View

/**
 * The host screen's bar colours and dark modes, handed to the player so it matches them.
 */
internal data class ThemeConfiguration(
    val navigationBarColor: Int,
    val isDarkTheme: Boolean,
    val statusBarColor: Int,
    val isDarkStatusBarTheme: Boolean,
    val isDarkNavigationBar: Boolean
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(navigationBarColor)
        out.writeInt(if (isDarkTheme) 1 else 0)
        out.writeInt(statusBarColor)
        out.writeInt(if (isDarkStatusBarTheme) 1 else 0)
        out.writeInt(if (isDarkNavigationBar) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ThemeConfiguration> {
            override fun createFromParcel(parcel: Parcel) = ThemeConfiguration(
                parcel.readInt(), parcel.readInt() != 0, parcel.readInt(), parcel.readInt() != 0, parcel.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<ThemeConfiguration>(size)
        }
    }
}

/**
 * True only when the night bits of uiMode equal UI_MODE_NIGHT_YES; an undefined night mode counts
 * as light.
 */
internal val Activity.isDarkTheme: Boolean
    get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/** Dark status bar: its icons are not drawn dark on a light bar. */
@Suppress("DEPRECATION")
internal val Activity.isDarkStatusBarTheme: Boolean
    get() = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == 0

/**
 * Below API 26 there is no light-navigation-bar flag, so the bar always counts as dark there.
 */
@Suppress("DEPRECATION")
internal val Activity.isDarkNavigationBar: Boolean
    get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR == 0
