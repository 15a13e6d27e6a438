/*
 * Keeps recording drafts on the device in SQLite so that audio the server has not yet confirmed
 * can be resent later. A meeting row holds a draft's progress counters, a sealed capability string
 * and an optional sealed gap list. Packet rows hold AES-GCM sealed PCM chunks keyed by start
 * position. A recorder calls create, then append for each chunk, and confirm as the server
 * acknowledges. Recovery uses pending, list, meta and block to read back unfinished drafts.
 * finish, forget and list delete rows, and those deletes cascade to their packets.
 */
package hk.brinotix.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Drafts extends SQLiteOpenHelper {
    /**
     * One helper per process, built from the application context so it outlives any single
     * activity.
     */
    private static Drafts instance;
    private final SecretKey key;

    static synchronized Drafts get(Context c) {
        if (instance == null) instance = new Drafts(c.getApplicationContext());
        return instance;
    }

    private Drafts(Context context) {
        super(context, "recording-drafts.db", null, 1);
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // The key is generated only when the alias is absent, so later runs reuse it and older
            // blobs stay readable.
            if (!store.containsAlias("gsj.audio.v1")) {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder("gsj.audio.v1",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
                generator.generateKey();
            }
            key = (SecretKey) store.getKey("gsj.audio.v1", null);
        } catch (Exception exception) {
            // Any keystore failure aborts construction, so get throws and caches no instance.
            throw new IllegalStateException(exception);
        }
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off on each connection; without this, deleting a meeting
        // would leave its packet rows behind instead of cascading.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // started, ack, total and packet start/end are positions counted in two-byte PCM units, as
        // append computes them.
        db.execSQL("CREATE TABLE meeting(id TEXT PRIMARY KEY,scope TEXT NOT NULL,started INTEGER,ack INTEGER,total INTEGER,cap BLOB,gaps BLOB)");
        db.execSQL("CREATE TABLE packet(id TEXT REFERENCES meeting(id) ON DELETE CASCADE,start INTEGER,end INTEGER,audio BLOB,PRIMARY KEY(id,start))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int previous, int current) {
        // Only schema version 1 exists, so any other stored version fails to open rather than
        // being migrated.
        throw new IllegalStateException("Unsupported draft version");
    }

    /**
     * Sealed blobs are laid out as a 12-byte IV followed by the GCM ciphertext and its 16-byte
     * tag.
     */
    private byte[] crypt(boolean encrypt, String scope, String id, String part, byte[] source) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (encrypt) cipher.init(Cipher.ENCRYPT_MODE, key);
        else cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, source, 0, 12));
        // The associated data binds each blob to its scope, meeting and field ("key", "gaps" or a
        // packet's start), so a blob copied to another row or field fails the tag check on
        // decrypt.
        cipher.updateAAD((scope + "|" + id + "|" + part).getBytes(StandardCharsets.UTF_8));
        // The first 12 bytes are the IV the decrypt init already read, so only the rest is passed
        // to doFinal.
        if (!encrypt) return cipher.doFinal(source, 12, source.length - 12);
        byte[] output = cipher.doFinal(source);
        // For 3200 bytes of PCM, doFinal returns 3216 bytes and the stored blob is 3228.
        return ByteBuffer.allocate(12 + output.length).put(cipher.getIV()).put(output).array();
    }

    synchronized void create(String scope, String id, long started, String capability) throws Exception {
        ContentValues values = new ContentValues();
        values.put("scope", scope); values.put("id", id); values.put("started", started);
        values.put("ack", 0); values.put("total", 0);
        // ack and total start at zero, so a new draft counts as complete until audio is appended.
        values.put("cap", crypt(true, scope, id, "key", capability.getBytes(StandardCharsets.UTF_8)));
        getWritableDatabase().insertOrThrow("meeting", null, values);
    }

    synchronized void append(String scope, String id, long start, byte[] pcm) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // With start 16000 and 3200 bytes of PCM, end is 17600.
        long end = start + pcm.length / 2;
        byte[] sealed = crypt(true, scope, id, Long.toString(start), pcm);
        // Sealing happens before the transaction, so a cipher failure writes nothing. A repeated
        // start violates the primary key, and the rollback also discards the total update.
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO packet VALUES (?,?,?,?)", new Object[]{id, start, end, sealed});
            // total becomes the end of the latest append, not the largest end seen.
            db.execSQL("UPDATE meeting SET total=? WHERE id=?", new Object[]{end, id});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    synchronized void confirm(String id, long seconds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The ack<? guard only lets ack rise, so a late, smaller confirmation cannot move it
            // back.
            db.execSQL("UPDATE meeting SET ack=? WHERE id=? AND ack<?", new Object[]{seconds, id, seconds});
            // Packets wholly below the position go even when ack did not change. With packets
            // [0,1600) and [1600,3200), confirming 2000 drops only the first.
            db.execSQL("DELETE FROM packet WHERE id=? AND end<=?", new Object[]{id, seconds});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * The whole gap list is replaced. Nothing here sets it back to NULL, so finish and the cleanup
     * in list skip the draft until forget removes it.
     */
    synchronized void gaps(String scope, String id, JSONArray items) throws Exception {
        getWritableDatabase().execSQL("UPDATE meeting SET gaps=? WHERE id=?",
                new Object[]{crypt(true, scope, id, "gaps", items.toString().getBytes(StandardCharsets.UTF_8)), id});
    }

    synchronized void finish(String scope, String id) {
        // Deletes only a draft whose audio is fully acknowledged and which has no gap list;
        // otherwise it changes nothing.
        getWritableDatabase().delete("meeting", "scope=? AND id=? AND ack=total AND gaps IS NULL", new String[]{scope, id});
    }

    synchronized void forget(String scope, String id) {
        getWritableDatabase().delete("meeting", "scope=? AND id=?", new String[]{scope, id});
    }

    synchronized boolean pending() {
        // Looks across every scope, for any draft with unacknowledged audio or a stored gap list.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM meeting WHERE total>ack OR gaps IS NOT NULL LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    synchronized JSONArray list(String scope, String active) {
        // First purges completed drafts of this scope other than the active one, then lists the
        // remaining unfinished ones newest first.
        getWritableDatabase().delete("meeting", "scope=? AND id<>? AND total=ack AND gaps IS NULL", new String[]{scope, active});
        JSONArray output = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM meeting WHERE scope=? AND id<>? AND (total>ack OR gaps IS NOT NULL) ORDER BY started DESC", new String[]{scope, active})) {
            while (cursor.moveToNext()) output.put(cursor.getString(0));
        }
        return output;
    }

    synchronized JSONObject meta(String scope, String id) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT started,ack,total,cap,gaps FROM meeting WHERE scope=? AND id=?", new String[]{scope, id})) {
            // A missing meeting, or one in another scope, is reported as an IOException.
            if (!cursor.moveToFirst()) throw new IOException();
            String capability = new String(crypt(false, scope, id, "key", cursor.getBlob(3)), StandardCharsets.UTF_8);
            JSONArray marks = cursor.isNull(4) ? new JSONArray()
                    : new JSONArray(new String(crypt(false, scope, id, "gaps", cursor.getBlob(4)), StandardCharsets.UTF_8));
            return Site.obj("id", id, "started", cursor.getLong(0), "ack", cursor.getLong(1),
                    "total", cursor.getLong(2), "key", capability, "gaps", marks);
        }
    }

    synchronized JSONObject block(String scope, String id, long from) throws Exception {
        // The join on meeting limits reads to the given scope. At most ten packets are read per
        // call, so callers page by passing back the returned end.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT p.start,p.audio FROM packet p JOIN meeting m ON p.id=m.id WHERE m.scope=? AND p.id=? AND p.end>? ORDER BY p.start LIMIT 10",
                new String[]{scope, id, Long.toString(from)})) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while (cursor.moveToNext()) {
                long start = cursor.getLong(0);
                // The chain must be contiguous: each packet has to start at or before the position
                // reached so far, or the call fails.
                if (start > from) throw new IOException("Missing samples");
                byte[] pcm = crypt(false, scope, id, Long.toString(start), cursor.getBlob(1));
                // From 1000 with packet [0,1600), the first 2000 bytes are skipped, 1200 bytes are
                // written and the position moves to 1600. A packet starting at 1600 is then
                // written whole.
                int offset = (int) (from - start) * 2;
                output.write(pcm, offset, pcm.length - offset);
                from = start + pcm.length / 2;
            }
            // With no matching packets, end equals the requested position and pcm is empty.
            return Site.obj("end", from, "pcm", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
        }
    }
}
