package app.alerts

import io.flutter.plugin.common.MethodChannel

/** Answers a plugin call on the main thread: mode 5 with the value, mode 6 with the exception's message. */
class ResultPost(private val mode: Int, private val result: MethodChannel.Result, private val value: Any?) : Runnable {
    override fun run() {
        if (mode == 5) result.success(value)
        else result.error("error", (value as Exception).message, null)
    }
}
