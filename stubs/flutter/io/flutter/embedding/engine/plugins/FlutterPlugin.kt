// Stand-in for the Flutter engine's plugin interface (not the real engine).
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Lacks Flutter's application context.
     */
    class FlutterPluginBinding(
        val binaryMessenger: BinaryMessenger = BinaryMessenger(),
        val platformViewRegistry: PlatformViewRegistry = PlatformViewRegistry()
    )
}
