// The start command: the app under Robolectric as the device, reading one JSON object a line from
// standard input and printing one JSON line for each (and, before it, what the app sent to Dart).
package start

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class Device {
    @Test
    fun run() {
        val host = Host()
        host.start()
        System.`in`.bufferedReader().forEachLine { text ->
            if (text.isBlank()) return@forEachLine
            val answer = try { host.handle(JSONObject(text)) } catch (e: Exception) { JSONObject().put("error", e.toString()) }
            host.events.forEach { println(it) }
            host.events.clear()
            println(answer)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Device::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // Robolectric leaves a thread running, so the start ends here.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
