package base

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.calbedex.android_sdk.R

/**
 * A full-screen story screen.
 */
internal open class BaseActivity : AppCompatActivity() {
    /**
     * Lazy, so it is created on first use, once the activity has a window.
     */
    val presenter by lazy { Presenter(this) }

    /** Closes the screen, sliding it down. */
    fun finishActivity() {
        finish()
        // Right after finish(), the slide-down replaces the default exit animation.
        @Suppress("DEPRECATION")
        overridePendingTransition(R.anim.nothing, R.anim.sliderExit)
    }

    class Presenter(private val activity: Activity) {
        /** Hides the system bars again, e.g. after the page's own events brought them back. */
        @Suppress("DEPRECATION")
        fun refresh() {
            // Assigns rather than adds flags, so any light-bar flags set earlier are cleared.
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
