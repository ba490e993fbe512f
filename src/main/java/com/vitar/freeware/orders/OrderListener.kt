/*
 * Feeds each posted notification's title and text into CursorUtil.processNotification. When that
 * keeps the notification, its content intent is cached under the notification key. On removal, the
 * cache entry is dropped, the stored order with that key is acknowledged, and the alarm's stop is
 * scheduled once no unacknowledged order remains. On connecting, the listener starts a purge task
 * on a new thread.
 */
package com.vitar.freeware.orders

import android.app.Notification
import android.app.PendingIntent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.alerts.OrderAlertTask
import app.bridge.AlertPlayer
import app.bridge.OrderDatabase
import common.CursorUtil
import java.util.concurrent.ConcurrentHashMap

/** Watches the delivery apps' notifications. */
class OrderListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        // A missing title or text becomes an empty string, so matching sees only what is present.
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        val kept = CursorUtil.processNotification(this, sbn.packageName, title, text,
            postTimeMs = sbn.postTime, notifKey = sbn.key, test = false)
        // The intent is cached only when processNotification returned a label and the notification
        // carries a content intent.
        if (kept != null) sbn.notification.contentIntent?.let { cache[sbn.key] = it }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        cache.remove(sbn.key)
        val db = OrderDatabase.get(this)
        db.ackByNkey(sbn.key)
        if (db.countUnacked() == 0) AlertPlayer.scheduleStop()
    }

    override fun onListenerConnected() {
        // Purges orders older than keepDays, off the main thread.
        Thread(OrderAlertTask(applicationContext, 3)).start()
    }

    companion object {
        /** Notification key to its content intent, sent by "open". */
        @JvmField val cache = ConcurrentHashMap<String, PendingIntent>()
    }
}
