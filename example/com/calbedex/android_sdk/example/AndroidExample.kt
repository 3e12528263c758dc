/*
 * Runs ExampleActivity under Robolectric while the SDK talks to the StubServer that useForSdk
 * points it at, and prints what each step puts on screen. The steps are the titles in the widget's
 * list, the URL or template base that the player's web view loads after the first story is opened,
 * and the URL that the preview activity loads for a handle. Each started activity is rebuilt from
 * the intent recorded by the step before it, so the steps must run in this order. The main looper
 * is advanced by hand between steps.
 */
package com.calbedex.android_sdk.example

import android.content.ComponentName
import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.room.MultiInstanceInvalidationService
import com.calbedex.android_sdk.PreviewStoryByHandleLauncher
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/**
 * The Android example: Robolectric hosts [ExampleActivity] against the server stand-in; the example loads the
 * widget, opens its first story in the player and previews a story by handle, printing what is on screen.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidExample {
    /**
     * Advances the paused main looper in 100 ms steps until the condition holds or about 5 seconds
     * of wall time pass. The body runs at least once, so the looper moves even when the condition
     * is already true.
     */
    private fun idle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        do shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)) while (!until() && System.currentTimeMillis() < end)
    }

    @Test
    fun run() {
        val server = StubServer.start().useForSdk()
        val controller = Robolectric.buildActivity(ExampleActivity::class.java)
        // Room's multi-instance invalidation service has no binder under Robolectric.
        shadowOf(controller.get().application)
            .declareComponentUnbindable(ComponentName(controller.get(), MultiInstanceInvalidationService::class.java))
        val activity = controller.setup().get()
        val list = activity.storiesView.findViewById<RecyclerView>(R.id.recycler)
        idle { list.childCount > 0 }
        println("Widget 101 shows ${list.childCount} stories:")
        for (i in 0 until list.childCount) {
            println("  - " + list.getChildAt(i).findViewById<TextView>(R.id.tvStoryTitle).text)
        }

        activity.storiesView.openStoryAtPosition(0) { println("Open the first story: $it") }
        // nextStartedActivity removes the intent it returns, so the preview step further down
        // reads the next intent the activity starts.
        val slider = Robolectric.buildActivity(SliderActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val page = shadowOf(slider.findViewById<CytezoWebView>(R.id.calbedex_me_web_view))
        idle { page.lastLoadedUrl != null || page.lastLoadDataWithBaseURL != null }
        println("The player's page loads: ${page.lastLoadedUrl ?: "the template, on " + page.lastLoadDataWithBaseURL.baseUrl}")

        PreviewStoryByHandleLauncher.INSTANCE.launch(activity, "morning-news")
        val preview = Robolectric.buildActivity(CyteZoHandlerActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()
        println("The preview by handle loads: ${shadowOf(preview.findViewById<CytezoWebView>(R.id.webView)).lastLoadedUrl}")
        server.stop()
    }
}
