/*
 * Handles messages for two kinds of target: it answers the orders method channel against a
 * MainActivity, and it forwards keyboard-event replies when it wraps another handler whose target
 * is a KeyEventChannel.EventResponseHandler. For method calls, onMethodCall reads and writes
 * shared preferences through CursorUtil, changes the orders table through OrderDatabase, and stops
 * or starts alerts through AlertPlayer. Every successful branch completes the MethodChannel
 * result, and any exception thrown inside the dispatch is reported as an "orders" error. Which
 * interface is used decides how target is cast, so each instance serves only one of the two roles.
 */
package app.bridge

import common.CursorUtil
import com.vitar.freeware.orders.MainActivity
import com.vitar.freeware.orders.OrderListener
import app.alerts.OrderAlertTask
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import android.app.PendingIntent
import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject

/**
 * Con un [MainActivity] atiende las llamadas del canal de pedidos; envolviendo otro handler cuyo
 * destino es un [KeyEventChannel.EventResponseHandler], entrega la respuesta de un evento de teclado.
 */
class OrdersMethodHandler(private val target: Any) : MethodChannel.MethodCallHandler, BasicMessageChannel.Reply<Any> {

    override fun reply(reply: Any?) {
        // Defaults to unhandled; a null reply, or JSON without a readable "handled" boolean (which
        // is logged), reports false to the framework.
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as OrdersMethodHandler).target as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The casts and database lookup run before the try, so only failures inside the dispatch
        // become result.error.
        val activity = target as MainActivity
        val prefs = CursorUtil.prefs(activity)
        val db = OrderDatabase.get(activity)
        try {
            when (call.method) {
                    "candidates" -> result.success(activity.candidates())

                    "status" -> {
                        val listener = activity.isListenerEnabled()
                        val ringing = AlertPlayer.active
                        result.success(mapOf("listener" to listener, "ringing" to ringing))
                    }

                    "setSettings" -> {
                        // Only keys present in the call are written, and absent ones keep their
                        // stored values.
                        val e = prefs.edit()
                        (call.argument<Int>("keepDays"))?.let { e.putInt("keepDays", it) }
                        call.argument<Boolean>("ringOnCancel")?.let { e.putBoolean("ringOnCancel", it) }
                        call.argument<Boolean>("sound")?.let { e.putBoolean("sound", it) }
                        call.argument<Boolean>("vibrate")?.let { e.putBoolean("vibrate", it) }
                        (call.argument<Int>("maxSeconds"))?.let { e.putInt("maxSeconds", it) }
                        call.argument<Boolean>("introDone")?.let { e.putBoolean("introDone", it) }
                        e.apply()
                        (call.argument<List<Any>>("platforms"))?.let { CursorUtil.savePlatforms(activity, it) }
                        // The reset runs after the platforms save, and only a literal true
                        // triggers it.
                        if (call.argument<Any>("resetPlatforms") == true) {
                            CursorUtil.prefs(activity).edit().remove("platforms").apply()
                        }
                        result.success(true)
                    }

                    "getSettings" -> result.success(
                        mapOf(
                            "platforms" to CursorUtil.loadPlatforms(activity).map { CursorUtil.platformToMap(it) },
                            "defaults" to PlatformRegistry.PLATFORMS.map { CursorUtil.platformToMap(it) },
                            "keepDays" to prefs.getInt("keepDays", 3),
                            "ringOnCancel" to prefs.getBoolean("ringOnCancel", true),
                            "sound" to prefs.getBoolean("sound", true),
                            "vibrate" to prefs.getBoolean("vibrate", true),
                            "maxSeconds" to prefs.getInt("maxSeconds", 0),
                            "introDone" to prefs.getBoolean("introDone", false))
                    )

                    // purga lo anterior a keepDays y devuelve lo que queda
                    "list" -> {
                        // keepDays is promoted to Long before multiplying, so there is no Int
                        // overflow; with the default 3 the cutoff is now minus 259,200,000 ms.
                        // Rows older than that are deleted before the remaining recent rows are
                        // queried with the same cutoff.
                        val cutoff = System.currentTimeMillis() - CursorUtil.prefs(activity).getInt("keepDays", 3) * 86_400_000L
                        db.openDatabase().execSQL("DELETE FROM orders WHERE time < ?", arrayOf<Any>(cutoff))
                        result.success(OrderDatabase.queryRecent(db, cutoff))
                    }

                    "ackAll" -> {
                        // Acknowledges every pending order at once and schedules the alarm to
                        // stop.
                        db.openDatabase().execSQL("UPDATE orders SET acked=1 WHERE acked=0")
                        AlertPlayer.scheduleStop()
                        result.success(true)
                    }

                    // abre la notificación por su PendingIntent; a falta, el launch intent
                    "open" -> {
                        val key = call.argument<String>("key")?.takeIf { it.isNotEmpty() }
                        // A missing pkg throws here and is returned as an "orders" error.
                        val pkg = call.argument<String>("pkg")!!
                        val intent: PendingIntent? = key?.let { OrderListener.cache[it] }
                        var done = false
                        try {
                            if (intent != null) {
                                // A failing PendingIntent send is swallowed so the launch-intent
                                // fallback can run.
                                intent.send(); done = true
                            }
                        } catch (_: Exception) {
                        }
                        if (!done) {
                            val li = activity.packageManager.getLaunchIntentForPackage(pkg)
                            if (li != null) {
                                activity.startActivity(li.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); done = true
                            }
                        }
                        // The row is acknowledged whether or not anything opened, and the alarm
                        // stops only once no unacknowledged orders remain. The result reports
                        // whether an activity was started.
                        call.argument<Number>("id")?.let { db.ackIds(listOf(it.toLong())) }
                        if (db.countUnacked() == 0) AlertPlayer.scheduleStop()
                        result.success(done)
                    }

                    "deleteTest" -> {
                        // Removes only the injected rows flagged test=1, then stops the alarm if
                        // nothing unacknowledged is left.
                        db.openDatabase().execSQL("DELETE FROM orders WHERE test=1")
                        if (db.countUnacked() == 0) AlertPlayer.scheduleStop()
                        result.success(true)
                    }

                    "deleteAll" -> {
                        val sdb = db.openDatabase()
                        sdb.execSQL("DELETE FROM orders")
                        // After the full delete, OrderDatabase.vacuumCheckpoint runs on the same
                        // open database.
                        OrderDatabase.vacuumCheckpoint(sdb)
                        AlertPlayer.scheduleStop()
                        result.success(true)
                    }

                    "stopAlarm" -> {
                        AlertPlayer.scheduleStop()
                        result.success(true)
                    }

                    "testAlarm" -> {
                        // The alert task runs on AlertPlayer's handler rather than on the calling
                        // thread, and the call returns before it runs.
                        AlertPlayer.handler.post { OrderAlertTask(activity, 2).run() }
                        result.success(true)
                    }

                    // qué paquetes de la lista están instalados
                    "installed" -> {
                        val packages = call.argument<List<String>>("packages") ?: emptyList()
                        result.success(packages.associateWith { pkg ->
                            try {
                                // getPackageInfo throws NameNotFoundException for absent packages,
                                // so each name maps to true or false.
                                activity.packageManager.getPackageInfo(pkg, 0)
                                true
                            } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                                false
                            }
                        })
                    }

                    "vault" -> result.success(db.stats())

                    // inyección de pedidos de prueba
                    "inject" -> {
                        val items = call.argument<List<Map<String, Any>>>("items") ?: emptyList()
                        // Each injected item gets a distinct post time t0 + i and key "test:t0:i";
                        // a missing or non-string pkg fails the whole call. The result lists what
                        // processNotification returned for each item, in order.
                        val t0 = System.currentTimeMillis()
                        result.success(items.mapIndexed { i, m ->
                            CursorUtil.processNotification(
                                activity, m["pkg"] as String, m["title"] as? String ?: "", m["text"] as? String ?: "",
                                postTimeMs = t0 + i, notifKey = "test:$t0:$i", test = true
                            )
                        })
                    }

                    // abre los ajustes de acceso a notificaciones del sistema
                    "openListenerSettings" -> {
                        // Opens the system screen where the user grants notification access.
                        activity.startActivity(android.content.Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                        result.success(true)
                    }

                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("orders", e.message, null)
        }
    }


}
