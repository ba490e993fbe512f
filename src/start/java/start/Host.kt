// The start's host: under Robolectric it plays the device (notifications, packages, sounds, storage,
// a sharing app's files) and the Dart side of the Flutter UI, which calls the app's channels.
package start

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.UserHandle
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.StatusBarNotification
import app.bridge.AlertPlayer
import com.vitar.freeware.orders.MainActivity
import com.vitar.freeware.orders.OrderListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreProvider
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class Host {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var listener: OrderListener
    val activity: MainActivity get() = controller.get()
    val context: Context get() = activity.applicationContext
    /** What the app sent to the Dart side, oldest first. */
    val events = ArrayList<JSONObject>()

    /** Starts the app as the device does: keystore, sounds, MainActivity, then the listener, connected. */
    fun start() {
        // Registered before MainActivity is built, so any keystore lookup made during startup
        // finds the provider.
        AndroidKeyStoreProvider.register()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The alarm ringtone may be unset, and listOfNotNull drops it. Each remaining sound is
        // registered with ShadowMediaPlayer with a 3000 ms duration, so that playing it can
        // succeed.
        listOfNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it), ShadowMediaPlayer.MediaInfo(3000, 0))
        }
        // Both authorities are served by Files, each in its own folder under the cache directory.
        listOf("media", Files.SHARE).forEach { Robolectric.setupContentProvider(Files::class.java, it) }
        // Listing OrderListener here makes MainActivity.isListenerEnabled return true.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, OrderListener::class.java).flattenToString())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Every message the app sends toward Dart is recorded as JSON in events. Device prints
        // these before each answer.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.dart = { channel, call ->
            events.add(JSONObject().put("event", call.method).put("channel", channel).put("arguments", JSONObject.wrap(call.arguments)))
        }
        listener = Robolectric.setupService(OrderListener::class.java)
        // onListenerConnected is called directly, and settle then waits for the purge thread it
        // starts.
        listener.onListenerConnected()
        settle()
    }

    /** A call from the Dart side; its answer once the work it started is done. */
    fun call(channel: String, method: String, arguments: Any?): JSONObject {
        val answer = JSONObject()
        // The answer is filled in by whichever Result method runs. If the work does not finish
        // before settle returns, the answer stays empty.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.call(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer.put("success", JSONObject.wrap(result) ?: JSONObject.NULL) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer.put("error", errorCode).put("message", errorMessage)
            }
            override fun notImplemented() { answer.put("notImplemented", true) }
        })
        settle()
        return answer
    }

    fun notification(pkg: String, key: String, title: String = "", text: String = "", postTime: Long = System.currentTimeMillis()): StatusBarNotification {
        // The request code is the key's hash, so each key gets its own PendingIntent unless two
        // hashes collide.
        val open = PendingIntent.getActivity(context, key.hashCode(), Intent(Intent.ACTION_MAIN).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(context, "orders").setContentTitle(title).setContentText(text).setContentIntent(open).build()
        val sbn = StatusBarNotification(pkg, pkg, 1, key, 10001, 0, n, UserHandle.getUserHandleForUid(0), null, postTime)
        // The constructor derives its own key from the package, id, tag and user. Overwriting it
        // makes the listener's cache and database see exactly the given key.
        ReflectionHelpers.setField(sbn, "key", key)
        return sbn
    }

    fun install(pkg: String, label: String, launcher: Boolean, system: Boolean) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                sourceDir = "/data/app/$pkg/base.apk"
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(info)
        // Only a launcher install adds a MAIN/LAUNCHER activity, and only those packages are found
        // by MainActivity.candidates.
        if (launcher) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** Lets posted main-thread work and the background threads that the app started finish. */
    fun settle() {
        // Runs up to 100 rounds. Each round runs main-looper work, then joins the app's workers,
        // found by the default names of new Threads and executor pools, waiting up to 10 s each.
        // It returns once no worker is alive and the looper is idle. Rounds are needed because a
        // worker may post main work, and main work may start another worker.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val workers = Thread.getAllStackTraces().keys.filter {
                it.isAlive && it !== Thread.currentThread() && (it.name.startsWith("Thread-") || it.name.startsWith("pool-"))
            }
            workers.forEach { it.join(10_000) }
            if (workers.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle) return
        }
    }

    /** What the device is doing about the alarm. */
    fun device(): JSONObject {
        @Suppress("DEPRECATION")
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // sound is false when no player exists, since a null isPlaying does not equal true.
        return JSONObject().put("ringing", AlertPlayer.active)
            .put("sound", AlertPlayer.player?.isPlaying == true)
            .put("vibrating", shadowOf(vibrator).isVibrating)
    }

    /** One line of input: a channel call, a notification posted or removed, an app installed, an
     *  intent delivered, a file the sharing app offers, or a wait on the main looper's clock. */
    fun handle(line: JSONObject): JSONObject = when {
        // The channel defaults to "orders". The args are turned into plain maps and lists, as the
        // Dart codec would hand them over.
        line.has("call") -> call(line.optString("channel", "orders"), line.getString("call"), plain(line.opt("args")))
        line.has("notify") -> line.getJSONObject("notify").let {
            listener.onNotificationPosted(notification(it.getString("pkg"), it.getString("key"), it.optString("title"),
                it.optString("text"), it.optLong("postTime", System.currentTimeMillis())))
            settle(); device()
        }
        // Only the key matters on removal, because onNotificationRemoved reads nothing else from
        // the notification, so the package is left empty.
        line.has("remove") -> { listener.onNotificationRemoved(notification("", line.getString("remove"))); settle(); device() }
        line.has("install") -> line.getJSONObject("install").let {
            // label defaults to the package name. launcher and system default to false.
            install(it.getString("pkg"), it.optString("label", it.getString("pkg")), it.optBoolean("launcher"), it.optBoolean("system"))
            JSONObject().put("installed", it.getString("pkg"))
        }
        line.has("intent") -> line.getJSONObject("intent").let {
            val uris = (plain(it.optJSONArray("uris")) as List<*>? ?: emptyList<Any>()).map { u -> Uri.parse(u as String) }
            val intent = Intent(it.getString("action"))
            // VIEW takes the first Uri as data, and SEND takes the first as its one stream. Any
            // other action puts all the Uris in a stream list, so SEND with two Uris delivers only
            // the first.
            if (intent.action == Intent.ACTION_VIEW) intent.data = uris.firstOrNull()
            else if (intent.action == Intent.ACTION_SEND) uris.firstOrNull()?.let { u -> intent.putExtra(Intent.EXTRA_STREAM, u) }
            else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            if (it.has("text")) intent.putExtra(Intent.EXTRA_TEXT, it.getString("text"))
            // newIntent reaches MainActivity.onNewIntent, so the Plugin's share handling runs, and
            // settle waits for its thread.
            controller.newIntent(intent)
            settle()
            JSONObject().put("delivered", intent.action)
        }
        line.has("file") -> line.getJSONObject("file").let {
            // The type defaults to text/plain. The answer is the content Uri that an intent line
            // can then deliver.
            JSONObject().put("uri", Files.offer(context, it.getString("name"), it.getString("text").toByteArray(), it.optString("type", "text/plain")))
        }
        // Advances the main looper's clock by the given seconds, running any work posted with
        // delays up to then, and reports the device state.
        line.has("wait") -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(line.getLong("wait"))); settle(); device() }
        else -> JSONObject().put("error", "unknown line")
    }

    companion object {
        /** JSON as the Dart side's codec hands it over: maps, lists, numbers, strings. */
        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            // A JSON null becomes Kotlin null, as the Dart codec would deliver it.
            JSONObject.NULL -> null
            else -> value
        }
    }
}
