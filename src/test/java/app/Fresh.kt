/*
 * Puts the app's process-wide singletons back to their starting state before a Host is started,
 * because one Robolectric sandbox keeps statics across tests. post and orders shorten the two most
 * common steps.
 */
package app

import app.bridge.AlertPlayer
import app.bridge.KeyVault
import app.bridge.OrderDatabase
import com.vitar.freeware.orders.OrderListener
import start.Host

/** A new process's state (one sandbox serves many tests), then the app started by the host. */
fun freshHost(): Host {
    resetProcess()
    return Host().apply { start() }
}

fun resetProcess() {
    // The database is closed before the reference is dropped, so the old connection is not left
    // open.
    OrderDatabase.instance?.close()
    OrderDatabase.instance = null
    // KeyVault's instance is cleared by reflection, so its next use builds a new one.
    KeyVault::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // Messages still queued on the alarm handler are dropped, so none of them runs in the next
    // test.
    AlertPlayer.handler.removeCallbacksAndMessages(null)
    AlertPlayer.active = false
    AlertPlayer.player = null
    AlertPlayer.vibrator = null
    OrderListener.cache.clear()
}

fun Host.post(pkg: String, key: String, text: String, postTime: Long = System.currentTimeMillis()) {
    listener.onNotificationPosted(notification(pkg, key, "", text, postTime))
    settle()
}

fun Host.orders(method: String, args: Any? = null) = call("orders", method, args)

const val COUPANG = "com.coupang.mobile.eats.merchant"
