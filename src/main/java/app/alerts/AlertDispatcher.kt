package app.alerts

import android.content.Context
import app.bridge.AlertPlayer
import app.bridge.OrderDatabase

/** What an alert is dispatched with; the alarm itself reads its settings from prefs. */
class AlertSettings

object AlertDispatcher {
    @JvmField val defaults = AlertSettings()

    /** Starts the alarm on the main thread while unacknowledged orders are stored; [flag] is not read. */
    @Suppress("UNUSED_PARAMETER")
    fun dispatch(context: Context, settings: AlertSettings, defaults: AlertSettings, flag: Boolean) {
        if (OrderDatabase.get(context).countUnacked() > 0) {
            AlertPlayer.handler.post(OrderAlertTask(context, 2))
        }
    }
}
