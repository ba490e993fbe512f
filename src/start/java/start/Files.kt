// Part of the start's host: a file-backed content provider that plays the device's MediaStore
// ("media") and a sharing app ("share"): rows by display name, with their size and type.
package start

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Stores each content Uri as a file in a cache folder named after the Uri's authority, with the
 * last path segment as the file name. This keeps "media" and "share" in separate folders.
 */
class Files : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(dir(context!!, uri.authority!!), uri.lastPathSegment!!)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString(OpenableColumns.DISPLAY_NAME)
        // The row is named after DISPLAY_NAME, whatever the target Uri's path. Inserting the same
        // name twice returns the same Uri and keeps the existing file, because createNewFile does
        // nothing when the file exists.
        val stored = Uri.parse("content://${uri.authority}/$name")
        // Types live in one process-wide map keyed by the Uri string. Both insert and offer write
        // it, and getType reads it.
        types[stored.toString()] = values.getAsString("mime_type")
        file(stored).createNewFile()
        return stored
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val f = file(uri)
        // An absent file gives null, so the caller gets no metadata. Projection, selection and
        // sort are not read.
        if (!f.exists()) return null
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
    }

    override fun getType(uri: Uri): String? = types[uri.toString()]

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val SHARE = "share"
        private val types = ConcurrentHashMap<String, String>()

        /**
         * mkdirs runs on every call, so the folder exists before any file in it is written.
         */
        fun dir(context: Context, authority: String) = File(context.cacheDir, "provider/$authority").apply { mkdirs() }

        /** A file that the sharing app offers; its content Uri. */
        fun offer(context: Context, name: String, bytes: ByteArray, type: String): String {
            File(dir(context, SHARE), name).writeBytes(bytes)
            return "content://$SHARE/$name".also { types[it] = type }
        }
    }
}
