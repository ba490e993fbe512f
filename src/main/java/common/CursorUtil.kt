package common

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.alerts.OrderAlertTask
import app.bridge.EventKind
import app.bridge.OrderDatabase
import app.bridge.OrderRecord
import app.bridge.OrderSaveTask
import app.bridge.Platform
import app.bridge.PlatformRegistry
import java.io.File
import org.json.JSONArray

/** Settings, the platform list, and the intake of one notification. */
object CursorUtil {

    @JvmStatic
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("vita_orders", Context.MODE_PRIVATE)

    /** Keeps the user's platform list, given in [platformToMap]'s form. */
    fun savePlatforms(context: Context, list: List<Any>) {
        prefs(context).edit().putString("platforms", JSONArray(list).toString()).apply()
    }

    fun loadPlatforms(context: Context): List<Platform> {
        val saved = prefs(context).getString("platforms", null)
        if (saved == null) return PlatformRegistry.PLATFORMS
        val array = JSONArray(saved)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            fun strings(name: String) = o.getJSONArray(name).let { a -> (0 until a.length()).map { a.getString(it) } }
            Platform(o.getString("id"), o.getBoolean("enabled"), strings("packages"), strings("orderKeywords"),
                strings("cancelKeywords"), strings("ignoreKeywords"), o.getBoolean("ringAll"))
        }
    }

    fun platformToMap(platform: Platform): Map<String, Any?> = mapOf(
        "id" to platform.platformId, "enabled" to platform.enabled, "packages" to platform.packages,
        "orderKeywords" to platform.orderKeywords, "cancelKeywords" to platform.cancelKeywords,
        "ignoreKeywords" to platform.ignoreKeywords, "ringAll" to platform.ringAll)

    /** Classifies, stores and rings for one notification; the kind's label, or null when nothing was kept. */
    fun processNotification(context: Context, pkg: String, title: String, text: String,
                            postTimeMs: Long, notifKey: String, test: Boolean): String? {
        val platform = PlatformRegistry.findPlatform(pkg, loadPlatforms(context)) ?: return null
        val content = PlatformRegistry.normalize(title) + PlatformRegistry.normalize(text)
        if (PlatformRegistry.containsKeyword(content, platform.ignoreKeywords)) return null
        val kind = when {
            PlatformRegistry.containsKeyword(content, platform.cancelKeywords) -> EventKind.CANCEL
            PlatformRegistry.containsKeyword(content, platform.orderKeywords as List<*>) -> EventKind.ORDER
            else -> EventKind.OTHER
        }
        if (test) saveOrder(context, platform.platformId, pkg, kind.label, postTimeMs, notifKey, true)
        else OrderSaveTask(context, platform.platformId, pkg, kind.label, postTimeMs, notifKey).run()
        if (PlatformRegistry.shouldRing(platform, kind, prefs(context).getBoolean("ringOnCancel", true))) {
            OrderAlertTask(context, 0).run()
        }
        return kind.label
    }

    /** Stores one order; a row equal to a stored one is not inserted twice. */
    @JvmStatic
    fun saveOrder(context: Context, platform: String, pkg: String, kind: String, time: Long, nkey: String?, test: Boolean) {
        val db = OrderDatabase.get(context)
        // Opened first, so that a pending key load runs before the row is built.
        val sdb = db.openDatabase()
        val values = db.toValues(OrderRecord(platform, pkg, kind, null, null, time, nkey, 0, if (test) 1 else 0))
        sdb.insertWithOnConflict("orders", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    @JvmStatic
    fun readText(file: File): ByteArray = file.readBytes()

    /** Closes [cursor], keeping a failure in closing beside the [failure] that ended its use. */
    @JvmStatic
    fun closeCursor(cursor: Cursor, failure: Throwable?) {
        if (failure == null) cursor.close()
        else try { cursor.close() } catch (closing: Throwable) { failure.addSuppressed(closing) }
    }
}
