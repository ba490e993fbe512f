/*
 * Drives the notification listener through Host, posting and removing notifications as the system
 * would. After each step it checks the rows OrderDatabase holds, the notification keys in
 * OrderListener.cache and the AlertPlayer alarm together with the shadowed vibrator. Where a case
 * needs settings, it changes them first through the "orders" channel, so each case shows how one
 * setting decides which notifications are stored and which ring. setUp takes a new Host from
 * freshHost() for every test.
 */
package app

import android.content.Context
import android.os.Vibrator
import app.bridge.AlertPlayer
import app.bridge.OrderDatabase
import com.vitar.freeware.orders.OrderListener
import common.CursorUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.Host

/** Notifications posted to and removed from OrderListener, and the alarm they ring. */
@RunWith(RobolectricTestRunner::class)
class IntakeTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        host = freshHost()
    }

    /**
     * Reads rows straight from the database rather than through the channel, so the assertions see
     * what the listener itself stored; rows come newest first.
     */
    private fun rows() = OrderDatabase.queryRecent(OrderDatabase.get(host.context), 0)
    @Suppress("DEPRECATION")
    private fun vibrating() = shadowOf(host.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating

    @Test
    fun orderIsStoredAndRingsWithSoundAndVibration() {
        // A text carrying the order keyword gives one row of kind "order", keeps its key in the
        // cache and starts sound and vibration together.
        host.post(COUPANG, "k1", "쿠팡이츠 주문: 새로운 주문이 도착했습니다")
        val row = rows().single()
        assertEquals("order", row["kind"])
        assertEquals("coupang", row["platform"])
        assertEquals("k1", row["key"])
        assertTrue(OrderListener.cache.containsKey("k1"))
        assertTrue(AlertPlayer.active)
        assertTrue(AlertPlayer.player!!.isPlaying)
        assertTrue(vibrating())
    }

    @Test
    fun alarmFollowsSoundAndVibrateSettings() {
        // With sound off the alarm still counts as active but has no player, and it vibrates.
        host.orders("setSettings", mapOf("sound" to false))
        host.post(COUPANG, "k1", "새 주문")
        assertTrue(AlertPlayer.active)
        assertNull(AlertPlayer.player)
        assertTrue(vibrating())
        // ackAll ends the first alarm, so the second post starts a new one under the changed
        // settings.
        host.orders("ackAll")
        host.orders("setSettings", mapOf("sound" to true, "vibrate" to false))
        host.post(COUPANG, "k2", "새 주문")
        assertTrue(AlertPlayer.player!!.isPlaying)
        assertFalse(vibrating())
    }

    @Test
    fun ignoredOrUnclaimedNotificationsLeaveNothing() {
        // The first text holds the order word but is still dropped, and the second comes from a
        // package no platform claims; neither leaves a row, an alarm or a cache entry.
        host.post(COUPANG, "ad", "[광고] 새 주문 이벤트")
        host.post("com.example.chat", "chat", "새 주문")
        assertTrue(rows().isEmpty())
        assertFalse(AlertPlayer.active)
        assertTrue(OrderListener.cache.isEmpty())
    }

    @Test
    fun cancelRingsOnlyWithRingOnCancel() {
        host.orders("setSettings", mapOf("ringOnCancel" to false))
        // With ringOnCancel off a cancel is still stored; rows read newest first, so posting c1
        // then o1 gives ["other", "cancel"] and no alarm.
        host.post(COUPANG, "c1", "주문 취소 요청")
        host.post(COUPANG, "o1", "영업 시간 안내")
        assertEquals(listOf("other", "cancel"), rows().map { it["kind"] })
        assertFalse(AlertPlayer.active)
        host.orders("setSettings", mapOf("ringOnCancel" to true))
        host.post(COUPANG, "c2", "주문 취소 요청")
        assertTrue(AlertPlayer.active)
    }

    @Test
    fun otherRingsOnlyForRingAllPlatforms() {
        // Builds one platform entry in the shape setSettings takes; the two entries differ only in
        // ringAll.
        fun platform(id: String, ringAll: Boolean) = mapOf("id" to id, "enabled" to true, "packages" to listOf("com.example.$id"),
            "orderKeywords" to listOf("주문"), "cancelKeywords" to listOf("취소"), "ignoreKeywords" to listOf<String>(), "ringAll" to ringAll)
        host.orders("setSettings", mapOf("platforms" to listOf(platform("shop", true), platform("quiet", false))))
        // A text matching neither keyword list is kind "other"; it is stored for both platforms
        // but rings only for the one with ringAll.
        host.post("com.example.quiet", "q1", "배송 완료")
        assertFalse(AlertPlayer.active)
        host.post("com.example.shop", "s1", "배송 완료")
        assertEquals(listOf("other", "other"), rows().map { it["kind"] })
        assertTrue(AlertPlayer.active)
    }

    @Test
    fun removalAcknowledgesAndStopsOnlyWhenNothingIsLeft() {
        host.post(COUPANG, "k1", "새 주문")
        host.post(COUPANG, "k2", "새 주문")
        // Removing a notification acknowledges its row; the alarm keeps going while k2 is still
        // posted and stops, vibration included, once the last one is gone.
        host.handle(org.json.JSONObject().put("remove", "k1"))
        assertTrue(AlertPlayer.active)
        host.handle(org.json.JSONObject().put("remove", "k2"))
        assertFalse(AlertPlayer.active)
        assertFalse(vibrating())
        assertTrue(rows().all { it["acked"] == true })
        assertTrue(OrderListener.cache.isEmpty())
    }

    @Test
    fun maxSecondsStopsTheAlarm() {
        // wait moves time on in seconds: after 29 of the 30 allowed seconds the alarm still rings,
        // after 31 it has stopped and let go of its player.
        host.orders("setSettings", mapOf("maxSeconds" to 30))
        host.post(COUPANG, "k1", "새 주문")
        host.handle(org.json.JSONObject().put("wait", 29))
        assertTrue(AlertPlayer.active)
        host.handle(org.json.JSONObject().put("wait", 2))
        assertFalse(AlertPlayer.active)
        assertNull(AlertPlayer.player)
    }

    @Test
    fun connectingPurgesOrdersPastKeepDays() {
        val now = System.currentTimeMillis()
        // 86_400_000 ms is one day: under the keep period in force, connecting the listener purges
        // the row four days old and keeps the one two days old.
        CursorUtil.saveOrder(host.context, "coupang", COUPANG, "order", now - 4 * 86_400_000L, "old", false)
        CursorUtil.saveOrder(host.context, "coupang", COUPANG, "order", now - 2 * 86_400_000L, "recent", false)
        host.listener.onListenerConnected()
        host.settle()
        assertEquals(listOf("recent"), rows().map { it["key"] })
    }
}
