/*
 * Keeps saved mailboxes and their messages in a three-table SQLite database (boxes, letters,
 * pages) and hands them out as immutable Box and Letter snapshots. A message body is split into
 * numbered pages on save, and a reader rebuilds it by asking for pages 0 to parts-1 in order, as
 * exportText does. Only password touches the AndroidKeyStore; it opens the sealed blob on each
 * call. The two writes that span tables, saving a letter and removing a box, each run in one
 * transaction, so a failure leaves no half-written rows.
 */
package app.pane.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Mailboxes saved by earlier versions of Pane, with their messages split into pages. Passwords are
 * kept encrypted under the "pane_mail" key of the device's AndroidKeyStore.
 */
final class MailArchive extends SQLiteOpenHelper {
    /**
     * Longest page in UTF-16 chars: a 40,000-char body with no surrogate at a boundary becomes
     * pages of 16,384, 16,384 and 7,232 chars.
     */
    static final int PAGE = 16_384;
    /**
     * Column order must match the indexes box(Cursor) reads, 0 to 4. The password column is left
     * out, so listing boxes never loads the sealed blob.
     */
    private static final String BOX_FIELDS = "id,service,address,ready,synced";
    /**
     * Column order must match the indexes letter(Cursor) reads; box and remote are not read back.
     */
    private static final String LETTER_FIELDS = "id,subject,sender,received,parts";

    /**
     * Immutable snapshot of one saved mailbox.
     */
    static final class Box {
        /**
         * synced holds the milliseconds of the last synced(id) call, and 0 until then, from the
         * column default.
         */
        final long id, synced;
        final MailService service;
        final String address;
        /**
         * Starts false from the column default; only ready(id) sets it, and nothing here clears
         * it.
         */
        final boolean ready;

        Box(long id, MailService service, String address, boolean ready, long synced) {
            this.id = id; this.service = service; this.address = address;
            this.ready = ready; this.synced = synced;
        }
    }

    /**
     * Immutable snapshot of one saved message; its body is read page by page.
     */
    static final class Letter {
        final long id, received;
        final String subject, sender;
        /**
         * Number of rows in pages for this letter, numbered 0 to parts-1; 0 for an empty body.
         */
        final int parts;

        Letter(long id, String subject, String sender, long received, int parts) {
            this.id = id; this.subject = subject; this.sender = sender;
            this.received = received; this.parts = parts;
        }
    }

    MailArchive(Context context) {
        // Version 1 with no upgrade steps, so onCreate runs only when mail.db doesn't exist yet.
        super(context.getApplicationContext(), "mail.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE boxes(id INTEGER PRIMARY KEY,service TEXT NOT NULL,"
                + "address TEXT NOT NULL,password BLOB NOT NULL,"
                + "ready INTEGER NOT NULL DEFAULT 0,synced INTEGER NOT NULL DEFAULT 0)");
        // UNIQUE(box,remote) makes a second save of the same remote id in one box fail in
        // insertOrThrow, which rolls back the whole save; hasLetter lets callers check first.
        db.execSQL("CREATE TABLE letters(id INTEGER PRIMARY KEY,box INTEGER NOT NULL,"
                + "remote TEXT NOT NULL,sender TEXT NOT NULL,subject TEXT NOT NULL,"
                + "received INTEGER NOT NULL,parts INTEGER NOT NULL,UNIQUE(box,remote))");
        // One row per page, keyed by (letter, part), so a reader fetches one page at a time
        // instead of the whole body.
        db.execSQL("CREATE TABLE pages(letter INTEGER NOT NULL,part INTEGER NOT NULL,"
                + "body TEXT NOT NULL,PRIMARY KEY(letter,part))");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    private static Box box(Cursor cursor) {
        return new Box(cursor.getLong(0), MailService.fromKey(cursor.getString(1)),
                cursor.getString(2), cursor.getInt(3) != 0, cursor.getLong(4));
    }

    private static Letter letter(Cursor cursor) {
        return new Letter(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                cursor.getLong(3), cursor.getInt(4));
    }

    /**
     * Ordered by id; an empty table gives an empty list.
     */
    List<Box> boxes() {
        ArrayList<Box> values = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT " + BOX_FIELDS + " FROM boxes ORDER BY id", null)) {
            while (cursor.moveToNext()) values.add(box(cursor));
        }
        return values;
    }

    /**
     * Null when no box has that id.
     */
    Box box(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + BOX_FIELDS
                + " FROM boxes WHERE id=?", new String[] {String.valueOf(id)})) {
            return cursor.moveToFirst() ? box(cursor) : null;
        }
    }

    /**
     * The stored value is a 12-byte IV followed by the AES/GCM ciphertext with its 128-bit tag.
     */
    String password(Box box) throws GeneralSecurityException {
        byte[] sealed;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT password FROM boxes WHERE id=?", new String[] {String.valueOf(box.id)})) {
            // A box removed after the snapshot was taken throws instead of yielding a null
            // password.
            if (!cursor.moveToFirst()) throw new KeyStoreException("Mailbox removed");
            sealed = cursor.getBlob(0);
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before getKey; an I/O failure is rethrown as a
        // KeyStoreException, so callers handle only GeneralSecurityException.
        try { store.load(null); }
        catch (IOException error) { throw new KeyStoreException(error); }
        Key key = store.getKey("pane_mail", null);
        if (key == null) throw new KeyStoreException("Missing mailbox key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        // doFinal checks the tag and throws AEADBadTagException if the blob was changed. Example:
        // a 40-byte blob gives a 12-byte IV and 28 bytes, 16 of them tag, leaving 12 bytes of
        // UTF-8 password.
        return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * Newest first; letters with the same received time come in falling id order, so the later
     * insert comes first.
     */
    List<Letter> letters(long box) {
        ArrayList<Letter> values = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + LETTER_FIELDS
                + " FROM letters WHERE box=? ORDER BY received DESC,id DESC",
                new String[] {String.valueOf(box)})) {
            while (cursor.moveToNext()) values.add(letter(cursor));
        }
        return values;
    }

    /**
     * Matching on the box as well means an id from another box returns null.
     */
    Letter letter(long box, long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + LETTER_FIELDS
                + " FROM letters WHERE box=? AND id=?",
                new String[] {String.valueOf(box), String.valueOf(id)})) {
            return cursor.moveToFirst() ? letter(cursor) : null;
        }
    }

    String page(long letter, int part) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT body FROM pages WHERE letter=? AND part=?",
                new String[] {String.valueOf(letter), String.valueOf(part)})) {
            // A missing page reads as an empty string, so a loop over parts still finishes.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Checks the same (box, remote) pair the UNIQUE constraint covers; true means saveLetter would
     * fail for it.
     */
    boolean hasLetter(long box, String remoteId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM letters WHERE box=? AND remote=?",
                new String[] {String.valueOf(box), remoteId})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Stores the body in pages of at most PAGE characters, so an empty body has no pages; a page
     * never ends between the two halves of a surrogate pair. The letter and its pages are
     * written in one transaction.
     */
    void saveLetter(long box, String remoteId, String sender, String subject, long received,
                    String body) {
        List<String> pages = new ArrayList<>();
        for (int start = 0, end; start < body.length(); start = end) {
            end = Math.min(body.length(), start + PAGE);
            // A page never backs off on the last slice. Example: 16,385 chars with a high
            // surrogate at index 16,383 gives end 16,383, so the pages hold 16,383 and 2 chars and
            // the pair stays whole.
            if (end < body.length() && Character.isHighSurrogate(body.charAt(end - 1))) end--;
            pages.add(body.substring(start, end));
        }
        // Counted before any insert, so letters.parts always equals the number of page rows
        // written with it.
        int parts = pages.size();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("box", box); values.put("remote", remoteId);
            values.put("sender", sender); values.put("subject", subject);
            values.put("received", received); values.put("parts", parts);
            // Any constraint failure throws before setTransactionSuccessful, so endTransaction
            // rolls back the letter and any pages already inserted.
            long id = db.insertOrThrow("letters", null, values);
            for (int part = 0; part < parts; part++) {
                ContentValues page = new ContentValues();
                page.put("letter", id); page.put("part", part);
                page.put("body", pages.get(part));
                db.insertOrThrow("pages", null, page);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * An unknown id updates no row and raises no error.
     */
    void ready(long id) {
        getWritableDatabase().execSQL("UPDATE boxes SET ready=1 WHERE id=?", new Object[] {id});
    }

    void synced(long id) {
        getWritableDatabase().execSQL("UPDATE boxes SET synced=? WHERE id=?",
                new Object[] {System.currentTimeMillis(), id});
    }

    /**
     * Deletes the box with its password, its letters and their pages together.
     */
    void remove(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String[] box = {String.valueOf(id)};
            // Pages go first because the subquery finds their letters; once the letters are
            // deleted, it would match nothing and the pages would stay behind.
            db.delete("pages", "letter IN (SELECT id FROM letters WHERE box=?)", box);
            db.delete("letters", "box=?", box);
            db.delete("boxes", "id=?", box);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Plain text: each address with its service, then each of its letters, newest first, with the
     * whole body.
     */
    void exportText(Writer out) throws IOException {
        // Writes to out but never flushes or closes it; the caller owns the writer.
        out.write("Pane saved mail\n");
        for (Box box : boxes()) {
            out.write("\n== " + box.address + " (" + box.service.name + ")\n");
            for (Letter letter : letters(box.id)) {
                out.write("\nSubject: " + letter.subject + "\nFrom: " + letter.sender
                        + "\nDate: " + (letter.received > 0
                        ? Instant.ofEpochMilli(letter.received).toString() : "unknown") + "\n\n");
                // Rebuilds the body by reading its pages in order, one query per page.
                for (int part = 0; part < letter.parts; part++) out.write(page(letter.id, part));
                out.write("\n");
            }
        }
    }
}
