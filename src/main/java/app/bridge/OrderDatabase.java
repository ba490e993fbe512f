/*
 * Stores incoming order notifications in an SQLite table whose title, text and nkey columns pass
 * through the KeyVault's encrypt and decrypt, with keyed tags for lookup and deduplication.
 * openDatabase first tries, under the vault's lock and at most once a minute, to load or create
 * the key. It then opens the database and, once the key is READY, encrypts rows still stored with
 * enc=0. Writes build columns through toValues, reads decrypt through loadOrder or queryRecent,
 * and verifyRow checks a stored row against its record. The version 1 upgrade copies rows, drops
 * uk duplicates, verifies and defers a VACUUM to the next open.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;

import common.CursorUtil;
import crypto.BoundedCache;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class OrderDatabase extends SQLiteOpenHelper {

    /**
     * Set lazily by get with double-checked locking; volatile so another thread never sees a
     * half-built instance.
     */
    public static volatile OrderDatabase instance;
    /**
     * Opening a version 1 file runs onUpgrade's migration to this schema.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_NAME = "orders";
    private static final String DB_FILE = "orders.db";
    /**
     * Caps how many rows queryRecent returns, newest first.
     */
    private static final int QUERY_LIMIT = 2000;

    public final KeyVault store;
    /**
     * Number of rows the last queryRecent call could not decrypt; stats reports it as locked.
     */
    public volatile int lockedCount;
    /**
     * Set by onUpgrade and cleared by onOpen, so the vacuum runs once, after the upgrade
     * transaction has ended.
     */
    public volatile boolean vacuumOnOpen;
    /**
     * Becomes true only after an encryptPlainRows pass ends without an exception; until then each
     * openDatabase with a READY key tries again.
     */
    public volatile boolean encryptDone;

    /**
     * Run by onCreate after the table exists; the time index serves queryRecent's window and the
     * nkey_h index serves ackByNkey.
     */
    public static final List<String> indexStatements = CollectionsKt.listOf(
            "CREATE INDEX orders_time ON orders(time)",
            "CREATE INDEX orders_nkey ON orders(nkey_h)");

    /** The shared store, made once from the application context. */
    public static OrderDatabase get(Context context) {
        // The unlocked read skips the lock once the instance is set; the second read stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (OrderDatabase.class) {
                if (instance == null) {
                    // Keeping the application context rather than the caller's keeps the singleton
                    // from retaining an activity.
                    Context app = context.getApplicationContext();
                    instance = new OrderDatabase(app, KeyVault.get(app));
                }
            }
        }
        return instance;
    }

    public OrderDatabase(Context context, KeyVault store) {
        super(context, DB_FILE, null, DATABASE_VERSION);
        this.store = store;
    }

    public final SQLiteDatabase openDatabase() {
        // Locking on the vault lets only one thread at a time check and load the key.
        synchronized (store) {
            if (store.state != Availability.READY) {
                // A lastAttempt of 0 means no attempt yet; e.g. an attempt at 10000 ms blocks
                // retries until 70000 ms.
                long now = System.currentTimeMillis();
                // retry loading the key at most once a minute
                if (store.lastAttempt == 0L || now - store.lastAttempt >= 60000L) {
                    store.lastAttempt = now;
                    try {
                        // With no key file a fresh key is made; otherwise the parsed record's
                        // first part goes to install, the second is the keystore alias and the
                        // third the wrapped key bytes.
                        if (store.file.isFile()) {
                            Triple<String, String, byte[]> entry = KeyVault.parseRecord(CursorUtil.readText(store.file));
                            // An unparsable record is set aside under the label bad and replaced
                            // by a new key.
                            if (entry == null) {
                                store.setAside("bad");
                                store.createKey();
                            } else {
                                String alias = entry.getSecond();
                                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                                keyStore.load(null);
                                // If the Android keystore no longer holds the alias, the wrapped
                                // key can't be unwrapped, so the record is set aside as lost and a
                                // new key is made.
                                if (!keyStore.containsAlias(alias)) {
                                    store.setAside("lost");
                                    store.createKey();
                                } else {
                                    byte[] keyBytes;
                                    boolean tagValid = true;
                                    try {
                                        keyBytes = BoundedCache.unwrapKey(entry.getSecond(), entry.getThird());
                                    } catch (AEADBadTagException e) {
                                        keyBytes = null;
                                        tagValid = false;
                                        store.setAside("lost");
                                        store.createKey();
                                    }
                                    // tagValid keeps install from running with the null keyBytes
                                    // left by the catch branch.
                                    if (tagValid) {
                                        store.install(entry.getFirst(), keyBytes);
                                    }
                                }
                            }
                        } else {
                            store.createKey();
                        }
                    } catch (Exception e) {
                        // Any other failure leaves the vault UNAVAILABLE with its keys and id
                        // cleared and the exception's simple class name as reason; the next
                        // attempt waits for the one-minute gate.
                        store.state = Availability.UNAVAILABLE;
                        store.reason = e.getClass().getSimpleName();
                        store.encKey = null; store.macKey = null;
                        store.keyId = null;
                    }
                }
            }
        }
        // The database opens even when the key is not READY, so callers still get a handle;
        // onConfigure, onCreate, onUpgrade and onOpen run inside this call as needed.
        SQLiteDatabase db = getWritableDatabase();
        // Checked again under this helper's lock so only one thread runs the pass; an exception
        // leaves encryptDone false and the next open retries.
        if (!encryptDone && store.state == Availability.READY) {
            synchronized (this) {
                if (!encryptDone) {
                    try {
                        encryptPlainRows();
                        encryptDone = true;
                    } catch (Exception ignored) {}
                }
            }
        }
        return db;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // secure_delete makes SQLite overwrite deleted content, so plaintext from rewritten or
        // dropped rows isn't left in free pages; the cursor is stepped so the statement actually
        // runs.
        Cursor c = db.rawQuery("PRAGMA secure_delete=ON", null);
        Throwable failure = null;
        // Passing the caught throwable to closeCursor lets it know the body failed; the same
        // pattern wraps each cursor below.
        try {
            c.moveToFirst();
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CursorUtil.closeCursor(c, failure);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uk is UNIQUE, so a record whose tag is already stored conflicts on insert; enc marks
        // rows written while the key was READY, and nkey_h holds a tag of nkey so lookups never
        // need the plain value.
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(\n                id INTEGER PRIMARY KEY AUTOINCREMENT,\n                platform TEXT NOT NULL, pkg TEXT NOT NULL, kind TEXT NOT NULL,\n                title TEXT, text TEXT, time INTEGER NOT NULL, nkey TEXT, nkey_h TEXT,\n                acked INTEGER NOT NULL DEFAULT 0, test INTEGER NOT NULL DEFAULT 0,\n                uk TEXT NOT NULL UNIQUE, enc INTEGER NOT NULL DEFAULT 0)");
        for (String s : indexStatements) db.execSQL(s);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (vacuumOnOpen) {
            // Cleared before vacuuming so a failed vacuum is not repeated on later opens.
            vacuumOnOpen = false;
            vacuumCheckpoint(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // The old table is renamed and its time index dropped so onCreate can make the new
            // table and indexes under the same names.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO orders_v1");
            db.execSQL("DROP INDEX IF EXISTS orders_time");
            onCreate(db);
            // All old rows are read into memory first, in id order, so the earliest row of each uk
            // is the one kept.
            List<Pair<Long, OrderRecord>> rows = new ArrayList<>();
            Cursor c = db.rawQuery("SELECT id,platform,pkg,kind,title,text,time,nkey,acked,test FROM orders_v1 ORDER BY id", null);
            Throwable failure = null;
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    OrderRecord record = new OrderRecord(c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                            c.getString(5), c.getLong(6), c.getString(7), c.getInt(8), c.getInt(9));
                    rows.add(new Pair<>(id, record));
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CursorUtil.closeCursor(c, failure);
            }
            int n = 0;
            List<Pair<Long, OrderRecord>> kept = new ArrayList<>();
            List<String> ackedDuplicates = new ArrayList<>();
            for (Pair<Long, OrderRecord> row : rows) {
                long id = row.getFirst();
                OrderRecord r = row.getSecond();
                if (n == -1) throw new IllegalStateException("test interrupt");
                // Each row goes through toValues, so it is encrypted if the key is READY, and
                // keeps its old id.
                ContentValues cv = toValues(r);
                cv.put("id", id);
                // A row whose uk is already stored is dropped, as saveOrder drops it; its ack is
                // carried over to the row kept once that has been verified.
                if (db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    // Only the uk is remembered; e.g. if ids 3 and 7 share a uk and only 7 was
                    // acked, 7 is dropped and row 3 is set acked at the end.
                    if (r.acked == 1) ackedDuplicates.add(cv.getAsString("uk"));
                    continue;
                }
                kept.add(row);
                n++;
            }
            // Every kept row must read back equal and carry the expected tags, and the counts must
            // match, before the old table is dropped.
            for (Pair<Long, OrderRecord> row : kept) verifyRow(db, row.getFirst(), row.getSecond());
            // The new table must hold exactly the kept rows; any exception here aborts the
            // upgrade, which runs inside the open's transaction, so the old table stays.
            long total = 0;
            Cursor cc = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            Throwable countFailure = null;
            try {
                cc.moveToFirst();
                total = cc.getLong(0);
            } catch (Throwable t) {
                countFailure = t;
                throw t;
            } finally {
                CursorUtil.closeCursor(cc, countFailure);
            }
            if (total != kept.size()) throw new IllegalStateException("verify count");
            // Applied after verifyRow, which compares rows against records still carrying their
            // own acked value.
            for (String uk : ackedDuplicates) db.execSQL("UPDATE orders SET acked=1 WHERE uk=?", new String[]{uk});
            db.execSQL("DROP TABLE orders_v1");
            // VACUUM cannot run inside the upgrade transaction, so onOpen runs it.
            vacuumOnOpen = true;
        }
    }

    /**
     * VACUUM rebuilds the file without freed pages and the TRUNCATE checkpoint folds the
     * write-ahead log back and empties it; each step's failure is ignored so the other still runs
     * and callers never see it.
     */
    public static void vacuumCheckpoint(SQLiteDatabase db) {
        try { db.execSQL("VACUUM"); } catch (Exception ignored) {}
        try {
            Cursor cur = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
            Throwable failure = null;
            try { cur.moveToFirst(); } catch (Throwable t) { failure = t; throw t; } finally { CursorUtil.closeCursor(cur, failure); }
        } catch (Exception ignored) {}
    }

    /**
     * Returns at most QUERY_LIMIT rows with time at or after windowStart, newest first with id
     * breaking ties, as maps with decrypted title and text, nkey under key, and acked and test as
     * booleans.
     */
    public static ArrayList<Map<String, Object>> queryRecent(OrderDatabase db, long windowStart) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        Cursor cursor = db.openDatabase().rawQuery("SELECT id,platform,pkg,kind,title,text,time,nkey,acked,test FROM orders WHERE time>=? ORDER BY time DESC, id DESC LIMIT ?",
                new String[]{String.valueOf(windowStart), String.valueOf(QUERY_LIMIT)});
        int locked = 0;
        Throwable failure = null;
        try {
            while (cursor.moveToNext()) {
                // Catching RowException per row lets one undecryptable row be skipped while the
                // rest are returned.
                try {
                    Map<String, Object> record = MapsKt.mapOf(
                            new Pair<>("id", cursor.getLong(0)),
                            new Pair<>("platform", cursor.getString(1)),
                            new Pair<>("pkg", cursor.getString(2)),
                            new Pair<>("kind", cursor.getString(3)),
                            new Pair<>("title", db.store.decrypt(cursor.getString(4), "orders.orders.title")),
                            new Pair<>("text", db.store.decrypt(cursor.getString(5), "orders.orders.text")),
                            new Pair<>("time", cursor.getLong(6)),
                            new Pair<>("key", db.store.decrypt(cursor.getString(7), "orders.orders.nkey")),
                            new Pair<>("acked", cursor.getInt(8) == 1),
                            new Pair<>("test", cursor.getInt(9) == 1));
                    result.add(record);
                } catch (RowException e) {
                    // rows that cannot be decrypted are counted as locked
                    locked++;
                }
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CursorUtil.closeCursor(cursor, failure);
        }
        // Overwritten on each call, so it reflects only the latest window.
        db.lockedCount = locked;
        return result;
    }

    public final ContentValues toValues(OrderRecord rec) {
        ContentValues cv = new ContentValues();
        // Read once at the start, so a row is marked enc=1 only if the key was READY when its
        // values were built.
        boolean enc = store.state == Availability.READY;
        cv.put("platform", rec.platform);
        cv.put("pkg", rec.packageName);
        cv.put("kind", rec.kind);
        cv.put("title", store.encrypt(rec.title, "orders.orders.title"));
        cv.put("text", store.encrypt(rec.text, "orders.orders.text"));
        cv.put("time", rec.time);
        String nkeyValue = rec.nkey;
        cv.put("nkey", store.encrypt(nkeyValue, "orders.orders.nkey"));
        // A null nkey stores a null tag, so such rows never match in ackByNkey and verifyRow
        // expects null.
        if (nkeyValue == null) cv.putNull("nkey_h");
        else cv.put("nkey_h", store.sign("nkey", nkeyValue));
        cv.put("acked", rec.acked);
        cv.put("test", rec.test);
        // uk covers package, nkey, title, text and time but not platform, kind, acked or test, so
        // records differing only in those count as duplicates.
        cv.put("uk", store.sign("uk", rec.packageName, rec.nkey, rec.title, rec.text, String.valueOf(rec.time)));
        cv.put("enc", enc ? 1 : 0);
        // an encrypted row must carry a keyed unique tag
        if (enc && !cv.getAsString("uk").startsWith("H:")) throw new IllegalStateException("mixed");
        return cv;
    }

    /**
     * Returns null when no row has the id; exceptions from decrypt reach the caller.
     */
    public final OrderRecord loadOrder(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT platform,pkg,kind,title,text,time,nkey,acked,test FROM orders WHERE id=?",
                new String[]{String.valueOf(id)});
        Throwable failure = null;
        try {
            if (!cursor.moveToFirst()) return null;
            return new OrderRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    store.decrypt(cursor.getString(3), "orders.orders.title"),
                    store.decrypt(cursor.getString(4), "orders.orders.text"),
                    cursor.getLong(5),
                    store.decrypt(cursor.getString(6), "orders.orders.nkey"),
                    cursor.getInt(7), cursor.getInt(8));
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CursorUtil.closeCursor(cursor, failure);
        }
    }

    /**
     * Throws IllegalStateException unless the row exists, decrypts to a record equal to rec, and
     * its stored nkey_h and uk equal freshly computed tags; callers rely on the throw to abort
     * their transaction.
     */
    public final void verifyRow(SQLiteDatabase db, long id, OrderRecord rec) {
        OrderRecord read = loadOrder(db, id);
        if (read == null) throw new IllegalStateException("verify missing " + id);
        if (!read.equals(rec)) throw new IllegalStateException("verify mismatch " + id);
        List<String> tags;
        Cursor tc = db.rawQuery("SELECT nkey_h, uk FROM " + TABLE_NAME + " WHERE id=?", new String[]{String.valueOf(id)});
        Throwable failure = null;
        try {
            tc.moveToFirst();
            tags = CollectionsKt.listOf(tc.getString(0), tc.getString(1));
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CursorUtil.closeCursor(tc, failure);
        }
        List<String> expected = CollectionsKt.listOf(rec.nkey != null ? store.sign("nkey", rec.nkey) : null, store.sign("uk", rec.packageName, rec.nkey, rec.title, rec.text, String.valueOf(rec.time)));
        if (!tags.equals(expected)) throw new IllegalStateException("verify tags " + id);
    }

    /**
     * In one transaction, each enc=0 row is rewritten through toValues and verified, or, if its
     * new uk already belongs to another row with the same content, merged into that row and
     * deleted.
     */
    public final void encryptPlainRows() {
        if (store.state != Availability.READY) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int fixed = 0;
        try {
            // Ids are collected first so the cursor is closed before any row changes.
            List<Long> ids = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT id FROM orders WHERE enc=0", null);
            Throwable failure = null;
            try { while (cursor.moveToNext()) ids.add(cursor.getLong(0)); } catch (Throwable t) { failure = t; throw t; } finally { CursorUtil.closeCursor(cursor, failure); }
            for (long id : ids) {
                OrderRecord rec = loadOrder(db, id);
                if (rec == null) continue;
                ContentValues cv = toValues(rec);
                String uk = cv.getAsString("uk");
                Long kept = null;
                // Another row may already hold the uk this row would get, and the update would
                // break the UNIQUE constraint.
                Cursor match = db.rawQuery("SELECT id FROM orders WHERE uk=? AND id!=?", new String[]{uk, String.valueOf(id)});
                Throwable matchFailure = null;
                try { if (match.moveToFirst()) kept = match.getLong(0); } catch (Throwable t) { matchFailure = t; throw t; } finally { CursorUtil.closeCursor(match, matchFailure); }
                if (kept == null) {
                    db.update("orders", cv, "id=?", new String[]{String.valueOf(id)});
                    verifyRow(db, id, rec);
                } else {
                    // an equal row already exists: merge the ack state into it and drop this one
                    OrderRecord other = null;
                    try { other = loadOrder(db, kept); } catch (RowException ignored) {}
                    // Both rows are compared with acked cleared; if the other can't be read or
                    // differs, this row stays plain and is not counted.
                    if (other == null || !OrderRecord.copyUnacked(other).equals(OrderRecord.copyUnacked(rec))) continue;
                    if (rec.acked == 1) db.execSQL("UPDATE orders SET acked=1 WHERE id=?", new Long[]{kept});
                    db.execSQL("DELETE FROM orders WHERE id=?", new Long[]{id});
                }
                fixed++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Vacuums only after real changes, and after endTransaction since VACUUM cannot run inside
        // one.
        if (fixed > 0) vacuumCheckpoint(db);
    }

    /**
     * Marks every listed id acked in one transaction, so all updates are kept or none; ids not in
     * the table change nothing.
     */
    public final void ackIds(List<Long> ids) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            for (long id : ids) db.execSQL("UPDATE orders SET acked=1 WHERE id=?", new Long[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches nkey_h against both the vault's hmac of nkey and a P: form built by TagEncoder mode
     * 1, e.g. nkey abc gives P:3:abc;; when hmac returns null, both slots use that form.
     */
    public final void ackByNkey(String nkey) {
        SQLiteDatabase db = openDatabase();
        String hash = store.hmac("nkey", nkey);
        String ph = "P:" + ArraysKt.joinToString(new String[]{nkey}, "", "", "", -1, "...", new TagEncoder(1));
        db.execSQL("UPDATE orders SET acked=1 WHERE nkey_h IN (?,?) AND acked=0", new String[]{hash != null ? hash : ph, ph});
    }

    /**
     * Counts unacked rows of kinds order and cancel only; no result row yields 0.
     */
    public final int countUnacked() {
        Cursor cursor = openDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE acked=0 AND kind IN ('order','cancel')", null);
        Throwable failure = null;
        try { return cursor.moveToFirst() ? cursor.getInt(0) : 0; }
        catch (Throwable t) { failure = t; throw t; }
        finally { CursorUtil.closeCursor(cursor, failure); }
    }

    public final Map<String, Object> stats() {
        // Opening first gives the key a chance to load before its state, reason and set-aside time
        // are read; plain counts enc=0 rows and locked is what the last queryRecent left.
        openDatabase();
        String state = store.state.name();
        String reason = store.reason;
        Long keyLostAt = store.setAsideTime;
        int locked = lockedCount;
        int plain;
        Cursor cursor = openDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE enc=0", null);
        Throwable failure = null;
        try { plain = cursor.moveToFirst() ? cursor.getInt(0) : 0; } catch (Throwable t) { failure = t; throw t; } finally { CursorUtil.closeCursor(cursor, failure); }
        return MapsKt.mapOf(new Pair<>("state", state), new Pair<>("reason", reason), new Pair<>("keyLostAt", keyLostAt), new Pair<>("locked", locked), new Pair<>("plain", plain));
    }
}
