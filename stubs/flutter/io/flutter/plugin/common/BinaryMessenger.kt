// Stand-in for Flutter's BinaryMessenger: no bytes cross here. It keeps each channel's handler by
// name and lets whoever plays Dart call them (callFromDart) and hear what native code sends
// (toDart).
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart's side: gets each invokeMethod of native code as (channel, method, arguments). */
    var toDart: ((String, String, Any?) -> Unit)? = null

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun send(channel: String, method: String, arguments: Any?) {
        toDart?.invoke(channel, method, arguments)
    }

    /** Calls a channel method as Dart would; a channel with no handler answers notImplemented. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
