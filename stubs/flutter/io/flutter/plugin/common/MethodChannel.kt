// Stand-in for Flutter's MethodChannel, MethodCall and StandardMessageCodec.
package io.flutter.plugin.common

/**
 * Calls and arguments pass as plain objects, with no codec encoding them as Flutter's channels do.
 */
class MethodChannel(private val messenger: BinaryMessenger, val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.setHandler(name, handler) }

    fun invokeMethod(method: String, arguments: Any?) { messenger.send(name, method, arguments) }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class StandardMessageCodec {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
