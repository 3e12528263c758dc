// Stand-in for the Flutter engine's platform views (not the real engine).
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

/** The Dart side creates a registered view with [create], as Flutter does for a platform view widget. */
open class PlatformViewRegistry {
    val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewType: String, factory: PlatformViewFactory) {
        // Overwrites a repeated viewType, while Flutter keeps the first.
        factories[viewType] = factory
    }

    fun create(viewType: String, context: Context, viewId: Int, args: Any?) =
        factories.getValue(viewType).create(context, viewId, args)
}
