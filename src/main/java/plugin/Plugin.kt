/*
 * Serves the "plugin" channel. attach must run first, because it sets the activity, application
 * context and channel that every later call uses. Most calls hand their task to TaskRunner on a
 * new thread, along with this Plugin and the result. saveFile and requestStoragePermission first
 * go through askStoragePermission, which either answers at once or keeps one pending answer until
 * onPermissionResult. Share and view intents that arrive later are turned into maps off the main
 * thread and posted back through the main handler.
 */
package plugin

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException

/** Files, shares, installed apps and images for the Dart side, on the channel "plugin". */
class Plugin : MethodChannel.MethodCallHandler {
    lateinit var channel: MethodChannel
    lateinit var appContext: Context
    /**
     * onNewIntent posts its FileEventDispatcher through this main-looper handler, so the event
     * leaves on the main thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    private lateinit var activity: Activity
    /**
     * Holds the single answer awaiting the permission dialog. A new ask while one is waiting
     * replaces it.
     */
    private var permissionAnswer: Function1<Boolean, Any?>? = null

    fun attach(activity: Activity, messenger: BinaryMessenger) {
        this.activity = activity
        appContext = activity.applicationContext
        channel = MethodChannel(messenger, "plugin").also { it.setMethodCallHandler(this) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "installedApps" -> background(InstalledAppsTask(this, call.argument<Boolean>("includeSystemApps") == true), result)
            "compressImage" -> background(ImageCompressTask(call.argument<Int>("quality")!!, call.argument("source"), call.argument("target")), result)
            "uriInfo" -> background(UriMapTask(this, Uri.parse(call.argument("uri")), 1), result)
            "uriInfoList" -> background(UriMapTask(ArrayList(call.argument<List<String>>("uris")!!.map(Uri::parse)), this), result)
            "initialIntent" -> background(UriMapTask(this, activity.intent, 2), result)
            "saveFile" -> askStoragePermission(PermissionCallback(result, this, call.argument("title"), call.argument("body"),
                call.argument("path"), call.argument("name"), call.argument("mimeType")))
            "requestStoragePermission" -> askStoragePermission(BooleanCallback(result))
            else -> result.notImplemented()
        }
    }

    private fun background(task: Function0<Any?>, result: MethodChannel.Result) {
        Thread(TaskRunner(task, this, result)).start()
    }

    /** Runs a save whose permission was granted. */
    fun requestPermission(result: MethodChannel.Result, task: Function0<Any?>) = background(task, result)

    /** Writing shared storage needs the permission only before release 29. */
    private fun askStoragePermission(answer: Function1<Boolean, Any?>) {
        // From Q on, saveFile writes through MediaStore, so the answer is true without asking.
        // Before Q, it is true only if the permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            answer.invoke(true)
        } else {
            permissionAnswer = answer
            activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_REQUEST)
        }
    }

    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != STORAGE_REQUEST) return
        // A result that arrives with no pending answer is ignored. The field is cleared before the
        // answer runs, so the answer fires once.
        val answer = permissionAnswer ?: return
        permissionAnswer = null
        // An empty grantResults array counts as denied, since firstOrNull gives null.
        answer.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    /** Saves [body] as [name] under the shared folder [path]; returns where it went. */
    fun saveFile(title: String?, body: String, path: String, name: String, mimeType: String): String {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // From Q on, the row is inserted into the external Files collection with RELATIVE_PATH set
        // to path, and the content Uri string is returned as the location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.TITLE, title)
                put(MediaStore.MediaColumns.RELATIVE_PATH, path)
            }
            val resolver = appContext.contentResolver
            // A null Uri from insert, or a null stream from openOutputStream, becomes an
            // IOException, so the caller receives an error instead of a location.
            val uri = resolver.insert(MediaStore.Files.getContentUri("external"), values) ?: throw IOException("not saved")
            (resolver.openOutputStream(uri) ?: throw IOException("not saved")).use { it.write(bytes) }
            return uri.toString()
        }
        @Suppress("DEPRECATION")
        val file = File(Environment.getExternalStoragePublicDirectory(path), name)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file.path
    }

    /** A Uri's display name, size and type, or null when it gives nothing. */
    fun readMetadata(uri: Uri): Map<String, Any?>? {
        val resolver = appContext.contentResolver
        // A null cursor and a cursor with no rows both give null. use closes the cursor on either
        // return.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (!c.moveToFirst()) return null
            return mapOf("uri" to uri.toString(), "name" to c.getString(0),
                "size" to if (c.isNull(1)) null else c.getLong(1), "mimeType" to resolver.getType(uri))
        }
        return null
    }

    /** A share's or a view's text and files; null for any other intent. */
    @Suppress("DEPRECATION")
    fun handleIntent(intent: Intent): Map<String, Any?>? {
        // SEND gives at most one stream Uri, SEND_MULTIPLE a list (empty when absent), and VIEW
        // the data Uri. Any other action returns null before anything is read.
        val uris: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            else -> return null
        }
        return mapOf("action" to intent.action, "text" to intent.getStringExtra(Intent.EXTRA_TEXT),
            "files" to UriMapTask(ArrayList(uris), this).invoke())
    }

    /** A share or view arriving while the app runs goes to the Dart side as "onShare" or "onFile". */
    fun onNewIntent(intent: Intent) {
        // VIEW gives mode 1 and any other action mode 0. That mode is what FileEventDispatcher
        // receives with the map.
        val mode = if (intent.action == Intent.ACTION_VIEW) 1 else 0
        Thread {
            // The provider queries run on a new thread. An intent that handleIntent rejects sends
            // nothing.
            handleIntent(intent)?.let { handler.post(FileEventDispatcher(this, it, mode)) }
        }.start()
    }

    companion object {
        const val STORAGE_REQUEST = 7301
    }
}
