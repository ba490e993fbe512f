package app.alerts

import android.content.Context
import app.bridge.AlertPlayer

/** What an alert is dispatched with; the alarm itself reads its settings from prefs. */
class AlertSettings

object AlertDispatcher {
    @JvmField val defaults = AlertSettings()

    /** Starts the alarm on the main thread; whether to ring was decided by the caller. [flag] is not read. */
    @Suppress("UNUSED_PARAMETER")
    fun dispatch(context: Context, settings: AlertSettings, defaults: AlertSettings, flag: Boolean) {
        AlertPlayer.handler.post(OrderAlertTask(context, 2))
    }
}
