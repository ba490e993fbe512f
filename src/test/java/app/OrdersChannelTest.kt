/*
 * Calls each method of the "orders" channel through Host.orders and checks the reply. The reply
 * carries the value under "success", an "error" code, or a "notImplemented" flag. Rows come from
 * three sources: posted notifications, "inject", which classifies texts and stores them as test
 * rows, and direct writes through CursorUtil.saveOrder. They are read back through "list". Started
 * activities are taken from Robolectric's record, and the alarm state from AlertPlayer.active.
 */
package app

import android.content.Intent
import app.bridge.AlertPlayer
import common.CursorUtil
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Host

/** Each method of the "orders" channel, called as the Dart side calls it. */
@RunWith(RobolectricTestRunner::class)
class OrdersChannelTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        host = freshHost()
    }

    /**
     * "list" answers the stored rows, newest first.
     */
    private fun list(): JSONArray = host.orders("list").getJSONArray("success")
    /**
     * Each pair becomes a {pkg, text} item; the reply holds one kind per item, or null where the
     * item was not stored.
     */
    private fun inject(vararg items: Pair<String, String>) =
        host.orders("inject", mapOf("items" to items.map { mapOf("pkg" to it.first, "text" to it.second) })).getJSONArray("success")
    /**
     * Takes and removes the next activity start from Robolectric's record, so each call sees a
     * later one.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun candidatesAreLauncherAppsOtherThanThisOne() {
        // Only the launcher app is listed; the package without a launcher entry is left out.
        host.install(COUPANG, "Coupang Eats", launcher = true, system = false)
        host.install("com.example.service", "Service", launcher = false, system = false)
        val apps = host.orders("candidates").getJSONArray("success")
        assertEquals(1, apps.length())
        assertEquals(COUPANG, apps.getJSONObject(0).getString("package"))
        assertEquals("Coupang Eats", apps.getJSONObject(0).getString("label"))
    }

    @Test
    fun statusTellsListenerAndRinging() {
        // Compares the whole object as text, so key order matters too; an injected order then
        // turns ringing on.
        assertEquals("""{"listener":true,"ringing":false}""", host.orders("status").getJSONObject("success").toString())
        inject(COUPANG to "새로운 주문이 도착")
        assertTrue(host.orders("status").getJSONObject("success").getBoolean("ringing"))
    }

    @Test
    fun settingsAndPlatformsRoundTrip() {
        // Keys not given keep their value, so vibrate is still true after this call.
        host.orders("setSettings", mapOf("keepDays" to 5, "ringOnCancel" to false, "sound" to false, "maxSeconds" to 30))
        val settings = host.orders("getSettings").getJSONObject("success")
        assertEquals(5, settings.getInt("keepDays"))
        assertFalse(settings.getBoolean("ringOnCancel"))
        assertFalse(settings.getBoolean("sound"))
        assertTrue(settings.getBoolean("vibrate"))
        assertEquals(30, settings.getInt("maxSeconds"))

        // Host.plain turns the JSON into lists and maps, so the edited copy can be compared with
        // equals.
        val platforms = Host.plain(settings.getJSONArray("platforms")) as List<*>
        val edited = platforms.map { p -> (p as Map<*, *>).let { if (it["id"] == "coupang") it + ("enabled" to false) else it } }
        host.orders("setSettings", mapOf("platforms" to edited))
        assertEquals(edited, Host.plain(host.orders("getSettings").getJSONObject("success").getJSONArray("platforms")))
        // With the platform disabled, an injected order is not claimed and its kind comes back
        // null.
        assertTrue(inject(COUPANG to "새로운 주문이 도착").isNull(0))

        // resetPlatforms brings the platforms back to the "defaults" array that getSettings also
        // returns.
        host.orders("setSettings", mapOf("resetPlatforms" to true))
        val reset = host.orders("getSettings").getJSONObject("success")
        assertEquals(reset.getJSONArray("defaults").toString(), reset.getJSONArray("platforms").toString())
    }

    @Test
    fun listPurgesPastKeepDaysAndPutsNewestFirst() {
        val now = System.currentTimeMillis()
        // The list call purges the row four days old; the two posts come newest first, the one at
        // now ahead of the one at now - 1000.
        CursorUtil.saveOrder(host.context, "coupang", COUPANG, "order", now - 4 * 86_400_000L, "old", false)
        host.post(COUPANG, "first", "새 주문", now - 1000)
        host.post(COUPANG, "second", "새 주문", now)
        val rows = list()
        assertEquals(2, rows.length())
        assertEquals("second", rows.getJSONObject(0).getString("key"))
        assertEquals("first", rows.getJSONObject(1).getString("key"))
    }

    @Test
    fun ackAllAcknowledgesAndStops() {
        inject(COUPANG to "새 주문", COUPANG to "새 주문 2")
        assertTrue(AlertPlayer.active)
        host.orders("ackAll")
        assertFalse(AlertPlayer.active)
        assertTrue((0 until 2).all { list().getJSONObject(it).getBoolean("acked") })
    }

    @Test
    fun openSendsTheKeptIntentElseTheLaunchIntent() {
        host.post(COUPANG, "k1", "새 주문")
        val id = list().getJSONObject(0).getLong("id")
        // The row id and notification key pick the kept intent; sending it starts the app's
        // package, acknowledges the row and stops the alarm.
        assertEquals(true, host.orders("open", mapOf("id" to id, "pkg" to COUPANG, "key" to "k1")).get("success"))
        assertEquals(COUPANG, nextStarted()!!.`package`)
        assertTrue(list().getJSONObject(0).getBoolean("acked"))
        assertFalse(AlertPlayer.active)

        // With an empty key and the package not installed there is nothing to start, so the answer
        // is false.
        assertEquals(false, host.orders("open", mapOf("pkg" to COUPANG, "key" to "")).get("success"))
        host.install(COUPANG, "Coupang Eats", launcher = true, system = false)
        // Key "gone" has no kept intent, so the installed app's launcher activity, named
        // <package>.Main by install, is started instead.
        assertEquals(true, host.orders("open", mapOf("pkg" to COUPANG, "key" to "gone")).get("success"))
        assertEquals("$COUPANG.Main", nextStarted()!!.component!!.className)
    }

    @Test
    fun deleteTestKeepsRealOrders() {
        host.post(COUPANG, "real", "새 주문")
        inject(COUPANG to "새 주문")
        // Only injected rows are deleted; the real order stays, and so does its alarm.
        host.orders("deleteTest")
        val rows = list()
        assertEquals(1, rows.length())
        assertFalse(rows.getJSONObject(0).getBoolean("test"))
        assertTrue(AlertPlayer.active)
    }

    @Test
    fun deleteAllEmptiesAndStops() {
        inject(COUPANG to "새 주문")
        host.orders("deleteAll")
        assertEquals(0, list().length())
        assertFalse(AlertPlayer.active)
    }

    @Test
    fun stopAndTestAlarm() {
        host.orders("testAlarm")
        assertTrue(AlertPlayer.active)
        host.orders("stopAlarm")
        assertFalse(AlertPlayer.active)
    }

    @Test
    fun installedTellsWhichPackagesAreThere() {
        host.install(COUPANG, "Coupang Eats", launcher = true, system = false)
        // Answers a map from each asked package to whether it is installed.
        val answer = host.orders("installed", mapOf("packages" to listOf(COUPANG, "kr.co.yogiyo.owner"))).getJSONObject("success")
        assertEquals("""{"$COUPANG":true,"kr.co.yogiyo.owner":false}""", answer.toString())
    }

    @Test
    fun vaultGivesTheStoreStats() {
        // "plain" counts rows kept without encryption, which is zero while the keystore works.
        val stats = host.orders("vault").getJSONObject("success")
        assertEquals("READY", stats.getString("state"))
        assertEquals(0, stats.getInt("plain"))
    }

    @Test
    fun injectAnswersEachItemsKind() {
        // The fourth text holds the order word but is dropped, and the fifth comes from an
        // unclaimed package; only the first three are stored, each flagged as a test row.
        val kinds = inject(COUPANG to "새로운 주문이 도착", COUPANG to "주문 취소", COUPANG to "영업 안내",
            COUPANG to "[광고] 새 주문", "com.example.other" to "새 주문")
        assertEquals("""["order","cancel","other",null,null]""", kinds.toString())
        assertTrue((0 until 3).all { list().getJSONObject(it).getBoolean("test") })
    }

    @Test
    fun openListenerSettingsStartsTheSystemScreen() {
        host.orders("openListenerSettings")
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted()!!.action)
    }

    @Test
    fun unknownMethodAndFailure() {
        // An unknown method answers notImplemented; open without pkg fails with the error code
        // "orders".
        assertTrue(host.orders("nothing").getBoolean("notImplemented"))
        assertEquals("orders", host.orders("open", mapOf("key" to "k")).getString("error"))
    }
}
