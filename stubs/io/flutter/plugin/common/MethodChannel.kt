// A plain stand-in for the Flutter engine's method channels, which no registry here serves: only
// the members that the plugin calls, and the messenger's delivery of a call, which the engine does
// for the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Hands the call to the handler of the channel; false when the channel has none.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // Unlike Flutter, which encodes a call through a codec and delivers bytes, this passes the
        // MethodCall straight to the handler, at once on the caller's thread.
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /** The value of a key in map arguments, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
