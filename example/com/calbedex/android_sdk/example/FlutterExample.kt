package com.calbedex.android_sdk.example

import android.content.ComponentName
import android.os.Looper.getMainLooper
import androidx.appcompat.app.AppCompatActivity
import androidx.room.MultiInstanceInvalidationService
import braronor.BraroNorPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/**
 * The Flutter example. The engine stand-in attaches [BraroNorPlugin] to an activity (a Flutter app's plain host), the
 * server stand-in serves the SDK, and Dart's part is played here: `initialize`, `getPlatformVersion`, `getWidgetHeight`,
 * the grid platform view with creation arguments, its `load` and `openStoryByHandle`. It prints every reply and every
 * call the plugin makes back to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterExample {
    @Test
    fun run() {
        val server = StubServer.start().useForSdk()
        // A plain AppCompatActivity hosts the plugin, as a Flutter app's activity would.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Room's multi-instance invalidation service has no binder under Robolectric.
        shadowOf(activity.application).declareComponentUnbindable(ComponentName(activity, MultiInstanceInvalidationService::class.java))
        // The binding built here carries the messenger that routes calls between this test,
        // playing Dart, and the plugin.
        val engine = FlutterPlugin.FlutterPluginBinding()
        // Attached to the engine before the activity, the order a Flutter host uses.
        BraroNorPlugin().run { onAttachedToEngine(engine); onAttachedToActivity(ActivityPluginBinding(activity)) }

        // The prefix plus "-" and the platform view id; view id 1 gives this name, so it must
        // match the id passed to create.
        val grid = "braronor/story_grid-1"
        var loaded = false
        // Dart-side handlers on both channels print and answer every call the plugin sends back.
        for (channel in listOf("braronor", grid)) engine.binaryMessenger.dart[channel] = MethodChannel.MethodCallHandler { call, result ->
            println("Plugin -> Dart on $channel: ${call.method} ${call.arguments}")
            // Once set, this stays true; onStoriesLoaded ends the wait below.
            loaded = loaded || call.method == "onStoriesLoaded"
            result.success(0) // to onStoryAction: 0 opens the story as usual
        }
        // Sends one call as Dart would and prints the reply or the error code.
        fun dart(method: String, args: Map<String, Any?>? = null, channel: String = "braronor") =
            engine.binaryMessenger.send(channel, method, args, object : MethodChannel.Result {
                override fun success(result: Any?) = println("Dart -> $channel: $method $args replies $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("Dart -> $channel: $method $args fails: $errorCode")
            })

        dart("initialize", mapOf("domain" to "example-account", "publicKey" to "example-key"))
        dart("getPlatformVersion")
        // Asked before the view exists and again after load, so the two replies can be compared.
        dart("getWidgetHeight", mapOf("viewId" to 202, "widgetType" to 3))
        // View id 1 must equal the suffix of the grid channel above.
        val view = engine.platformViewRegistry.create("braronor/story_grid", activity, 1,
            mapOf("layoutMode" to 3, "widgetId" to 202, "tags" to listOf("travel")))
        activity.setContentView(view.getView())
        dart("load", channel = grid)
        // At most 50 rounds of 100 ms looper time plus 100 ms real sleep, so work on other threads
        // can finish. Once onStoriesLoaded arrives, the remaining rounds do nothing.
        repeat(50) { if (!loaded) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) } }
        // One more second of looper time for work posted after the load.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        dart("getWidgetHeight", mapOf("viewId" to 202, "widgetType" to 3))
        dart("openStoryByHandle", mapOf("handle" to "city-walk"), grid)
        // Prints null when no activity was started.
        println("The player starts: ${shadowOf(activity).nextStartedActivity?.component?.shortClassName}")
        server.stop()
    }
}
