/*
 * Builds a StoryGridView for each platform view Flutter asks for, passing on the shared messenger,
 * the view id and the creation arguments that the standard codec decodes as a map.
 */
package app.braronor

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class StoryGridViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val arguments = args as Map<String, Any>
        return StoryGridView(context!!, messenger, viewId, arguments)
    }
}
