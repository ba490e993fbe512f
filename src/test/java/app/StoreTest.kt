/*
 * Exercises the encrypted order store below the channel, registering the in-memory AndroidKeyStore
 * provider before each test. restart() resets the process state and gets OrderDatabase again. This
 * lets a case spoil the key file or the keystore in between and see how the next start recovers.
 * Helpers insert records through toValues or save them as the listener does, then read the raw
 * column text. The text shows "E1:" on encrypted fields, "H:" on tags made with the key, and "P:"
 * on values written while no key could be had. Stats report counts such as locked and plain rows
 * and when a key was lost.
 */
package app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.bridge.Availability
import app.bridge.OrderDatabase
import app.bridge.OrderRecord
import common.CursorUtil
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.Security

/** The encrypted order store: KeyVault and OrderDatabase as the app calls them. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var db: OrderDatabase

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.register()
        restart()
    }

    /** The app started again: a new process with the files that the last one left. */
    private fun restart() {
        resetProcess()
        db = OrderDatabase.get(context)
    }

    /**
     * Each n gives a distinct row, with time 1000 + n and key "key$n".
     */
    private fun record(n: Int) = OrderRecord("coupang", COUPANG, "order", "title $n", "text $n", 1000L + n, "key$n", 0, 0)
    /**
     * Goes through toValues, so the row is encrypted as the app writes it, but skips the app's
     * save path.
     */
    private fun insert(r: OrderRecord) = db.openDatabase().insert("orders", null, db.toValues(r))
    /**
     * Reads the first column of every row as stored text, with no decryption.
     */
    private fun column(sql: String) = db.openDatabase().rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }
    private fun saveOrder(time: Long, nkey: String) = CursorUtil.saveOrder(context, "coupang", COUPANG, "order", time, nkey, false)

    @Test
    fun rowsAreEncryptedAndReadBackEqual() {
        insert(record(1))
        // The same record again is refused with -1, as SQLiteDatabase.insert answers on a failed
        // insert.
        assertEquals(-1L, insert(record(1)))
        val row = OrderDatabase.queryRecent(db, 0).single()
        assertEquals(listOf("title 1", "text 1", "key1"), listOf(row["title"], row["text"], row["key"]))
        assertTrue(column("SELECT title FROM orders").single().startsWith("E1:"))
        assertTrue(column("SELECT uk FROM orders").single().startsWith("H:"))
    }

    @Test
    fun changedOrForeignRowsAreCountedLocked() {
        (1..3).forEach { insert(record(it)) }
        val title = column("SELECT title FROM orders WHERE time=1002").single()
        // Flips the second-to-last character between 'A' and 'B', so the ciphertext keeps its form
        // but no longer checks out.
        val changed = title.dropLast(2) + (if (title[title.length - 2] == 'A') 'B' else 'A') + title.last()
        db.openDatabase().execSQL("UPDATE orders SET title=? WHERE time=1002", arrayOf(changed))
        // Rewrites the first field after "E1:", so the row no longer matches this store's.
        val foreign = title.replaceFirst(Regex("^E1:[^:]*:"), "E1:AAAAAAAA:")
        db.openDatabase().execSQL("UPDATE orders SET title=? WHERE time=1003", arrayOf(foreign))
        // Only row 1 is readable; the changed row and the foreign row are both left out and
        // counted as locked.
        assertEquals(listOf("key1"), OrderDatabase.queryRecent(db, 0).map { it["key"] })
        assertEquals(2, db.stats()["locked"])
    }

    @Test
    fun unusableKeyIsSetAsideAndReplaced() {
        val keyFile = File(context.filesDir, "vita.vault")
        val spoilers = listOf<Pair<String, () -> Unit>>(
            "bad" to { keyFile.writeBytes(byteArrayOf(1, 2, 3)) },
            "lost" to { AndroidKeyStoreProvider.keys.clear() },
            "lost" to { keyFile.writeBytes(keyFile.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }) })
        for ((reason, spoil) in spoilers) {
            // Opening first makes sure a key exists, so its id can be compared with the one made
            // after restart.
            db.openDatabase()
            val oldId = db.store.keyId
            // Files set aside in earlier rounds are deleted, so the check below sees only this
            // round's.
            context.filesDir.listFiles()!!.filter { it.name.startsWith("vita.vault.") }.forEach { it.delete() }
            spoil()
            restart()
            db.openDatabase()
            assertEquals(Availability.READY, db.store.state)
            // The store is usable again under a new key, the old file is kept as
            // vita.vault.<reason>-…, and the time of the loss is recorded.
            assertNotEquals(oldId, db.store.keyId)
            assertTrue(context.filesDir.list()!!.any { it.startsWith("vita.vault.$reason-") })
            assertTrue(db.stats()["keyLostAt"] as Long > 0)
        }
    }

    @Test
    fun rowsWrittenWhileTheKeystoreFailsAreConvertedLater() {
        // Without the provider no key can be had, so the order is saved in plain form, tagged "P:"
        // and counted in stats.
        Security.removeProvider("AndroidKeyStore")
        saveOrder(1000, "k")
        assertEquals(Availability.UNAVAILABLE, db.store.state)
        assertEquals(1, db.stats()["plain"])
        assertTrue(column("SELECT nkey FROM orders").single().startsWith("P:"))
        AndroidKeyStoreProvider.register()
        // Opening right after the provider returns does not make the store usable yet, since the
        // last attempt is too recent.
        db.openDatabase()
        assertEquals(Availability.UNAVAILABLE, db.store.state)
        // Moving lastAttempt back a minute lets the next access retry; the plain row is then
        // encrypted and still reads back as "k".
        db.store.lastAttempt -= 60_000
        assertEquals(0, db.stats()["plain"])
        assertTrue(column("SELECT nkey FROM orders").single().startsWith("E1:"))
        assertEquals("k", OrderDatabase.queryRecent(db, 0).single()["key"])
    }

    @Test
    fun version1DatabaseUpgradesKeepingIdsAndRows() {
        // Builds the version 1 schema by hand, with rows 3 and 5 the same except for acked.
        val file = context.getDatabasePath("orders.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE orders(id INTEGER PRIMARY KEY AUTOINCREMENT, platform TEXT NOT NULL, pkg TEXT NOT NULL, " +
                "kind TEXT NOT NULL, title TEXT, text TEXT, time INTEGER NOT NULL, nkey TEXT, acked INTEGER NOT NULL DEFAULT 0, " +
                "test INTEGER NOT NULL DEFAULT 0)")
            old.execSQL("CREATE INDEX orders_time ON orders(time)")
            old.execSQL("INSERT INTO orders VALUES(3,'coupang',?,'order','t5','x5',1005,'n5',0,0)", arrayOf(COUPANG))
            old.execSQL("INSERT INTO orders VALUES(5,'coupang',?,'order','t5','x5',1005,'n5',1,0)", arrayOf(COUPANG))
            old.execSQL("INSERT INTO orders VALUES(9,'coupang',?,'cancel','t9','x9',1009,'n9',0,1)", arrayOf(COUPANG))
            old.version = 1
        }
        val rows = OrderDatabase.queryRecent(db, 0)
        // Row 5 equals row 3 but for its ack: it is dropped and its ack kept.
        assertEquals(listOf(9L, 3L), rows.map { it["id"] })
        // Ids are kept and rows come newest first; row 3 takes row 5's ack, and row 9 keeps its
        // test flag.
        assertEquals(listOf("t9", "t5"), rows.map { it["title"] })
        assertEquals(listOf(false, true), rows.map { it["acked"] })
        assertEquals(listOf(true, false), rows.map { it["test"] })
        // No orders_v1 table is left afterwards, and every title has been encrypted.
        assertEquals(emptyList<String>(), column("SELECT name FROM sqlite_master WHERE name='orders_v1'"))
        assertTrue(column("SELECT title FROM orders").all { it.startsWith("E1:") })
    }

    @Test
    fun ackByNkeyMatchesKeyedAndPlainTags() {
        Security.removeProvider("AndroidKeyStore")
        saveOrder(1000, "n")
        AndroidKeyStoreProvider.register()
        // Moving lastAttempt back lets the next save get the key; setting encryptDone leaves the
        // earlier plain row unconverted, so there is one "P:" tag and one "H:" tag.
        db.store.lastAttempt -= 60_000
        db.encryptDone = true
        saveOrder(2000, "n")
        assertEquals(listOf("P:", "H:"), column("SELECT substr(nkey_h,1,2) FROM orders ORDER BY time"))
        // One call acknowledges both rows, matching the key in either tag form.
        db.ackByNkey("n")
        assertEquals(0, db.countUnacked())
    }
}
