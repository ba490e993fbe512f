/*
 * Calls the "plugin" channel through Host.call and feeds intents through Host.handle. Replies are
 * read as JSON with "success" or "error", and events sent to the Dart side are read from
 * host.events. Content URIs come from Files.offer, which serves the given bytes under a name and
 * MIME type. Native graphics mode lets Bitmap encode real PNG and JPEG bytes, so file sizes and
 * headers can be checked. One case lowers Build.VERSION.SDK_INT to reach the permission path and
 * sets it back in a finally block.
 */
package app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import plugin.Plugin
import start.Files
import start.Host
import java.io.File

/** Each method and event of the plugin's channel, as MainActivity attaches it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PluginTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        host = freshHost()
    }

    private fun plugin(method: String, args: Any? = null) = host.call("plugin", method, args)
    /**
     * Serves the text's bytes as text/plain under a content URI ending in the given name.
     */
    private fun offer(name: String, text: String) = Files.offer(host.context, name, text.toByteArray(), "text/plain")

    @Test
    fun installedAppsLeaveOutSystemAppsUnlessAsked() {
        host.install(COUPANG, "Coupang Eats", launcher = true, system = false)
        host.install("com.example.system", "System", launcher = false, system = true)
        // Without includeSystemApps the system package is left out; each entry also tells whether
        // the app has a launcher activity.
        val user = plugin("installedApps", mapOf("includeSystemApps" to false)).getJSONArray("success")
        assertEquals(1, user.length())
        assertEquals(COUPANG, user.getJSONObject(0).getString("package"))
        assertTrue(user.getJSONObject(0).getBoolean("launcher"))
        val all = plugin("installedApps", mapOf("includeSystemApps" to true)).getJSONArray("success")
        assertTrue((0 until all.length()).any { all.getJSONObject(it).getString("package") == "com.example.system" })
    }

    @Test
    fun compressImageWritesASmallerJpeg() {
        val source = File(host.context.cacheDir, "photo.png")
        val random = java.util.Random(1)
        // Random colours with the alpha byte forced to 0xff give opaque pixels that PNG can hardly
        // compress, so a JPEG at quality 40 comes out smaller.
        val pixels = IntArray(256 * 256) { random.nextInt() or (0xff shl 24) }
        source.outputStream().use { Bitmap.createBitmap(pixels, 256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val target = File(host.context.cacheDir, "photo.jpg")
        val answer = plugin("compressImage", mapOf("quality" to 40, "source" to source.path, "target" to target.path))
        assertEquals(target.path, answer.getString("success"))
        // Every JPEG stream opens with 0xFF 0xD8, so this shows the target is JPEG and not a copy
        // of the PNG.
        assertEquals(listOf(0xff.toByte(), 0xd8.toByte()), target.readBytes().take(2))
        assertTrue(target.length() < source.length())
        // A source that does not exist answers the error code "error".
        assertEquals("error", plugin("compressImage", mapOf("quality" to 40, "source" to "/missing.png", "target" to target.path)).getString("error"))
    }

    @Test
    fun uriMetadataOfOneAndOfAList() {
        val uri = offer("menu.txt", "hello menu")
        val one = plugin("uriInfo", mapOf("uri" to uri)).getJSONObject("success")
        // size is 10, the byte count of "hello menu"; org.json escapes each slash when it writes
        // the text.
        assertEquals("""{"uri":"content:\/\/share\/menu.txt","name":"menu.txt","size":10,"mimeType":"text\/plain"}""", one.toString())
        // An unknown URI answers null, and uriInfoList leaves such URIs out, so the list holds
        // only the first entry.
        assertTrue(plugin("uriInfo", mapOf("uri" to "content://share/missing.txt")).isNull("success"))
        val list = plugin("uriInfoList", mapOf("uris" to listOf(uri, "content://share/missing.txt"))).getJSONArray("success")
        assertEquals("[$one]", list.toString())
    }

    @Test
    fun sharesAndViewsReachTheDartSideAndBecomeTheIntent() {
        // Before any intent arrives, initialIntent answers null.
        assertTrue(plugin("initialIntent").isNull("success"))
        val uri = offer("menu.txt", "hello menu")
        host.handle(JSONObject("""{"intent": {"action": "android.intent.action.SEND", "uris": ["$uri"], "text": "look"}}"""))
        host.handle(JSONObject("""{"intent": {"action": "android.intent.action.EDIT", "uris": ["$uri"]}}"""))
        host.handle(JSONObject("""{"intent": {"action": "android.intent.action.VIEW", "uris": ["$uri"]}}"""))
        // SEND gives onShare and VIEW gives onFile; the EDIT intent gives no event.
        assertEquals(listOf("onShare", "onFile"), host.events.map { it.getString("event") })
        val share = host.events[0].getJSONObject("arguments")
        assertEquals("look", share.getString("text"))
        assertEquals("menu.txt", share.getJSONArray("files").getJSONObject(0).getString("name"))
        // After the intents, initialIntent reports the offered file as well.
        assertEquals("menu.txt", plugin("initialIntent").getJSONObject("success").getJSONArray("files").getJSONObject(0).getString("name"))
    }

    @Test
    fun savedFileIsReadBack() {
        val args = mapOf("title" to "Report", "body" to "a,b\n1,2", "path" to "Download/orders", "name" to "report.csv", "mimeType" to "text/csv")
        // saveFile answers the new file's URI as a string; reading it back through the
        // ContentResolver gives the body and the MIME type.
        val uri = Uri.parse(plugin("saveFile", args).getString("success"))
        assertEquals("a,b\n1,2", host.context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        assertEquals("text/csv", host.context.contentResolver.getType(uri))
        assertEquals(true, plugin("requestStoragePermission").get("success"))
    }

    @Test
    fun beforeRelease29SavingWaitsForTheStoragePermission() {
        // Below release 29, saving needs WRITE_EXTERNAL_STORAGE, so the call first asks for it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val args = mapOf("title" to "Report", "body" to "x", "path" to "Download", "name" to "r.txt", "mimeType" to "text/plain")
            val denied = plugin("saveFile", args)
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.activity).lastRequestedPermission.requestedPermissions[0])
            // The denial comes back through the activity with the plugin's request code; the
            // saveFile answer read after it holds the code "permission".
            host.activity.onRequestPermissionsResult(Plugin.STORAGE_REQUEST, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals("permission", denied.getString("error"))
        } finally {
            // SDK_INT is static, so it is put back even when an assertion fails; otherwise later
            // tests would run as release 28.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
