// Stand-in for the Flutter engine's BinaryMessenger: the engine is a host that can't run here.
// No codec: it keeps the handler set for each channel name, lets the Dart side send a MethodCall
// to a channel, and hands every call the app makes to the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    private val waiting = mutableListOf<Pair<String, MethodCall>>()

    /** The Dart side: gets every call the app sends; those sent before it listens wait for it. */
    var dart: ((channel: String, call: MethodCall) -> Unit)? = null
        set(value) {
            field = value
            value?.let { dart -> waiting.forEach { dart(it.first, it.second) } }
            waiting.clear()
        }

    fun invokeMethod(channel: String, call: MethodCall) {
        dart?.invoke(channel, call) ?: waiting.add(channel to call)
    }

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart calls a method on a channel; a channel that nothing handles answers not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
