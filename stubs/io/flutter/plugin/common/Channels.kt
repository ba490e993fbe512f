// Stand-in for the Flutter engine, which can't run here: Flutter's channel classes under their own
// names, carrying calls in memory between the Dart side's place (the start command, tests) and
// the handlers, with no codec.
package io.flutter.plugin.common

/** Holds the handlers by channel name; [dart] is whatever listens on the Dart side. */
open class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var dart: ((channel: String, call: MethodCall) -> Unit)? = null

    /** A call from the Dart side to the handler of [channel]. */
    fun call(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.dart?.invoke(name, MethodCall(method, arguments))
    }
}

class BasicMessageChannel {
    interface Reply<T> {
        fun reply(reply: T?)
    }
}
