/*
 * Checks three pieces of code directly, outside any DataStore or Flutter engine:
 * CopyPreferencesLambda, CommitFlagLambda and OrdersMethodHandler's reply. The lambdas are invoked
 * with a continuation that does nothing, so each test reads only their return value. The reply
 * test wraps a recording EventResponseHandler and checks the order of the answers it received.
 */
package app

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import app.bridge.OrdersMethodHandler
import app.prefs.CommitFlagLambda
import app.prefs.CopyPreferencesLambda
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/** The calls made for other code: DataStore's edit lambdas and the key-event reply. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val key = stringPreferencesKey("name")
    /**
     * resumeWith ignores its result, so these tests depend on the given blocks returning without
     * suspending.
     */
    private val done = object : Continuation<Any?> {
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) {}
    }

    @Test
    fun copyPreferencesLambdaEditsACopy() {
        val input = mutablePreferencesOf(key to "a")
        // The block edits the preferences it is handed and returns a string. The test shows that
        // the lambda returns the edited preferences and discards that string, while input keeps
        // "a".
        val lambda = CopyPreferencesLambda({ p, _ -> (p as MutablePreferences)[key] = "b"; "ignored" }, null)
        val result = lambda.invoke(input, done) as MutablePreferences
        assertEquals("b", result[key])
        assertEquals("a", input[key])
    }

    @Test
    fun commitFlagLambdaFreezesItsBlocksResult() {
        val edited = mutablePreferencesOf(key to "b")
        val result = CommitFlagLambda({ _, _ -> edited }, null).invoke(mutablePreferencesOf(), done)
        assertSame(edited, result)
        // The message is compared exactly as written, so the thrown text must match character for
        // character.
        assertEquals("Do mutate preferences once returned to DataStore.",
            runCatching { edited[key] = "c" }.exceptionOrNull()?.message)
    }

    @Test
    fun replyHandsHandledToTheResponseHandler() {
        val answers = ArrayList<Boolean>()
        // The response handler is wrapped by one OrdersMethodHandler inside another. The expected
        // list shows that reply passes "handled" through, and gives false for a null object and
        // for an object without that key.
        val handler = OrdersMethodHandler(OrdersMethodHandler(object : KeyEventChannel.EventResponseHandler {
            override fun onFrameworkResponse(isEventHandled: Boolean) { answers.add(isEventHandled) }
        }))
        handler.reply(JSONObject().put("handled", true))
        handler.reply(null)
        handler.reply(JSONObject().put("other", 1))
        assertEquals(listOf(true, false, false), answers)
    }
}
