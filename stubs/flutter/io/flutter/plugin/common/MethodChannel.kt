// Stand-in for the Flutter engine's channels (not the real engine): calls pass as objects, with
// no encoding, between the plugin and the Dart side, which an example or a test plays.
package io.flutter.plugin.common

/**
 * One messenger for both directions: `platform` holds the handler each channel set on the
 * plugin's side, `dart` the handler the Dart side registers per channel to see and answer the
 * plugin's invocations.
 */
open class BinaryMessenger {
    val platform = HashMap<String, MethodChannel.MethodCallHandler>()
    val dart = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart calls [method] on [channel]; the reply comes through [result]. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        platform[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
}

class MethodCall(val method: String, val arguments: Any?)

class StandardMessageCodec {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result gives these methods no default bodies.
     */
    interface Result {
        fun success(result: Any?) {}
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        fun notImplemented() {}
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.platform.remove(name) else messenger.platform[name] = handler
    }

    /** Without a Dart handler on this channel the call answers notImplemented. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        val result = callback ?: object : Result {}
        // Runs the Dart handler before returning, while Flutter replies later.
        messenger.dart[name]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}
