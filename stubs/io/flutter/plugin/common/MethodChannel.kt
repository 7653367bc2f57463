// Stand-in for the Flutter engine's io.flutter.plugin.common (not served by the reachable registries):
// channels by name, Dart -> platform calls delivered to handlers, platform -> Dart calls handed to a listener.
package io.flutter.plugin.common

/** Keeps each channel's handler by name and hands platform -> Dart calls to the Dart side's listener. */
open class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var dartListener: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    /** A call from the Dart side; notImplemented when the channel has no handler. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListener?.invoke(name, method, arguments)
    }
}

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
