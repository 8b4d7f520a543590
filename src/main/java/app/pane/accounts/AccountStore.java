/*
 * Stores accounts in SQLite, along with a small key-value navigation table and a removed table of
 * ids awaiting cleanup. The navigation table records the active account for each list and whether
 * mail is shown. The mailbox flag splits accounts into two separate lists, ordinary and mailbox.
 * Listing, current selection, new positions and reordering each work within one of those lists.
 * Inserts append to the end of their list and make the new account active. remove deletes the row
 * and clears navigation, but keeps the id in removed, which removed(compat) reports until
 * finishRemoval deletes it.
 */
package app.pane.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class AccountStore extends SQLiteOpenHelper {
    /**
     * The column order here must match the indexes read() uses (0 to 8). position is deliberately
     * absent because it only drives ordering.
     */
    private static final String FIELDS =
            "id,label,home,resume,style,pinned,compat,mailbox,address_note";

    AccountStore(Context context) {
        // The application context is used so the helper does not hold an Activity. Raising the
        // version number requires a matching step in onUpgrade.
        super(context.getApplicationContext(), "panes.db", null, 2);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts("
                + "id TEXT PRIMARY KEY,label TEXT NOT NULL,home TEXT NOT NULL,"
                + "resume TEXT NOT NULL,style INTEGER NOT NULL,pinned INTEGER NOT NULL,"
                + "compat INTEGER NOT NULL,position INTEGER NOT NULL,"
                + "mailbox INTEGER NOT NULL DEFAULT 0,address_note TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE navigation(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
        // The compat flag is stored alongside the id so removed(compat) can return each group
        // separately.
        db.execSQL("CREATE TABLE removed(id TEXT PRIMARY KEY, compat INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables lack the last two columns. The defaults turn existing rows into
        // ordinary accounts with an empty note, the same as a fresh onCreate row.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE accounts ADD COLUMN mailbox INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE accounts ADD COLUMN address_note TEXT NOT NULL DEFAULT ''");
        }
    }

    private Account read(Cursor cursor) {
        return new Account(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getInt(4), cursor.getInt(5) != 0,
                cursor.getInt(6) != 0, cursor.getInt(7) != 0, cursor.getString(8));
    }

    List<Account> all() { return all(false); }

    /**
     * Pinned rows come first, then rows by position, with id as the tie-break so the order is
     * stable.
     */
    List<Account> all(boolean temporaryMail) {
        ArrayList<Account> values = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + FIELDS + " FROM accounts "
                + "WHERE mailbox=? ORDER BY pinned DESC,position ASC,id",
                new String[] {temporaryMail ? "1" : "0"})) {
            while (cursor.moveToNext()) values.add(read(cursor));
        }
        return values;
    }

    Account get(String id) {
        if (id == null) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + FIELDS
                + " FROM accounts WHERE id=?", new String[] {id})) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    Account current() { return current(false); }

    /**
     * The stored id is used only if that row still exists and sits in the requested list.
     * Otherwise the first row in all() order is returned, without writing it back. The result is
     * null when the list is empty.
     */
    Account current(boolean temporaryMail) {
        String key = temporaryMail ? "active_mailbox" : "active";
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM navigation WHERE key=?", new String[] {key})) {
            if (cursor.moveToFirst()) {
                Account account = get(cursor.getString(0));
                if (account != null && account.mailbox == temporaryMail) return account;
            }
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + FIELDS
                + " FROM accounts WHERE mailbox=? ORDER BY pinned DESC,position,id LIMIT 1",
                new String[] {temporaryMail ? "1" : "0"})) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /**
     * Returns false when the key has never been written.
     */
    boolean mailIsOpen() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM navigation WHERE key='mail_open'", null)) {
            return cursor.moveToFirst() && "1".equals(cursor.getString(0));
        }
    }

    void showMail(boolean value) { setNavigation("mail_open", value ? "1" : "0"); }

    /**
     * INSERT OR REPLACE keeps exactly one row per key.
     */
    private void setNavigation(String key, String value) {
        getWritableDatabase().execSQL(
                "INSERT OR REPLACE INTO navigation(key,value) VALUES(?,?)", new Object[] {key, value});
    }

    /**
     * Unknown ids are ignored. The navigation key comes from the stored row's mailbox flag, not
     * from the caller.
     */
    void activate(String id) {
        Account account = get(id);
        if (account != null) setNavigation(account.mailbox ? "active_mailbox" : "active", account.id);
    }

    /**
     * Trims first, then requires 1 to 48 characters, e.g. "  Work " is saved as "Work".
     */
    static String name(String value) {
        String label = value.trim();
        if (label.isEmpty() || label.length() > 48) {
            throw new IllegalArgumentException("Use a name between 1 and 48 characters.");
        }
        return label;
    }

    /**
     * Both validators run before any write, so invalid input throws IllegalArgumentException and
     * leaves the database unchanged.
     */
    Account add(String label, String home, int style, boolean compat) {
        return insert(name(label), Account.website(home), style, compat, false);
    }

    /**
     * The label scan and the insert share one transaction. insert's own transaction nests inside
     * it, so nothing commits until the outer endTransaction.
     */
    Account addInbox(boolean compat) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Set<String> names = new HashSet<>();
            try (Cursor cursor = db.rawQuery(
                    "SELECT label FROM accounts WHERE mailbox=1", null)) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0).toLowerCase(Locale.ROOT));
                }
            }
            // Picks the lowest free number, compared case-insensitively. With "Inbox 1" and "inbox
            // 3" present it picks 2, which gives style (2 - 1) % Ui.ICONS.length.
            int number = 1;
            while (names.contains("inbox " + number)) number++;
            Account result = insert("Inbox " + number, Account.TEMP_MAIL,
                    (number - 1) % Ui.ICONS.length, compat, true);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The position comes from the same statement, one past the maximum in the same list. An
     * aggregate without GROUP BY always returns one row, so an empty list still inserts, at
     * coalesce(NULL, 0) + 1 = 1. resume starts equal to home, and address_note takes its ''
     * default. The row is re-read after commit.
     */
    private Account insert(String name, String home, int style, boolean compat, boolean mailbox) {
        String id = UUID.randomUUID().toString();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO accounts(id,label,home,resume,style,pinned,compat,position,mailbox) "
                    + "SELECT ?,?,?,?,?,0,?,coalesce(max(position),0)+1,? FROM accounts WHERE mailbox=?",
                    new Object[] {id, name, home, home, style, compat ? 1 : 0,
                            mailbox ? 1 : 0, mailbox ? 1 : 0});
            // Written inside the same transaction, so the new row and its active selection commit
            // or roll back together.
            setNavigation(mailbox ? "active_mailbox" : "active", id);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return get(id);
    }

    void editInbox(String id, String name, int style, String addressNote) {
        String note = addressNote.trim();
        int separator = note.indexOf('@');
        if (!note.isEmpty() && (note.length() > 254 || separator < 1
                || separator != note.lastIndexOf('@') || separator >= note.length() - 1
                || note.matches(".*\\s.*"))) {
            throw new IllegalArgumentException(
                    "Enter the address shown on Temp-Mail or leave it blank.");
        }
        ContentValues values = new ContentValues();
        values.put("label", name(name));
        values.put("style", style);
        values.put("address_note", note);
        getWritableDatabase().update("accounts", values,
                "id=? AND mailbox=1", new String[] {id});
    }

    /**
     * Applies to a row in either list, and does nothing for an unknown id.
     */
    void edit(String id, String label, int style) {
        ContentValues values = new ContentValues();
        values.put("label", name(label)); values.put("style", style);
        getWritableDatabase().update("accounts", values, "id=?", new String[] {id});
    }

    /**
     * The resume<>? condition skips the write when the value is unchanged.
     */
    void remember(String id, String resume) {
        getWritableDatabase().execSQL(
                "UPDATE accounts SET resume=? WHERE id=? AND resume<>?",
                new Object[] {resume, id, resume});
    }

    /**
     * The new value is the opposite of the pinned flag in the given Account object, not of the
     * stored row.
     */
    void pin(Account account) {
        getWritableDatabase().execSQL("UPDATE accounts SET pinned=? WHERE id=?",
                new Object[] {account.pinned ? 0 : 1, account.id});
    }

    /**
     * Siblings share the list, the service() value and the pin state, in all() order. Rows of
     * other services in between are skipped, so a move can pass over them.
     */
    private List<Account> siblings(Account account) {
        ArrayList<Account> values = new ArrayList<>();
        for (Account value : all(account.mailbox)) {
            if (account.service().equals(value.service()) && account.pinned == value.pinned) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Returns null when the account is missing from values or the step leaves the list. Callers
     * pass -1 for the earlier neighbour and +1 for the later one.
     */
    private Account neighbor(List<Account> values, Account account, int direction) {
        for (int index = 0; index < values.size(); index++) {
            if (!values.get(index).id.equals(account.id)) continue;
            int target = index + direction;
            return target < 0 || target >= values.size() ? null : values.get(target);
        }
        return null;
    }

    /**
     * Index 0 tells whether the account can move earlier, index 1 whether it can move later.
     */
    boolean[] movement(Account account) {
        List<Account> values = siblings(account);
        return new boolean[] {neighbor(values, account, -1) != null,
                neighbor(values, account, 1) != null};
    }

    /**
     * Swaps the stored position values of the account and its sibling neighbour. Positions start
     * at 1, so 0 means a row was not found. Returning false there ends the transaction without
     * marking it successful, and nothing has been written yet.
     */
    boolean move(Account account, int direction) {
        List<Account> values = siblings(account);
        Account target = neighbor(values, account, direction);
        if (target == null) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (Cursor cursor = db.rawQuery(
                "SELECT id,position FROM accounts WHERE id IN (?,?)",
                new String[] {account.id, target.id})) {
            long own = 0, other = 0;
            while (cursor.moveToNext()) {
                if (account.id.equals(cursor.getString(0))) own = cursor.getLong(1);
                else other = cursor.getLong(1);
            }
            if (own == 0 || other == 0) return false;
            db.execSQL("UPDATE accounts SET position=? WHERE id=?",
                    new Object[] {other, account.id});
            db.execSQL("UPDATE accounts SET position=? WHERE id=?", new Object[] {own, target.id});
            db.setTransactionSuccessful();
            return true;
        } finally { db.endTransaction(); }
    }

    /**
     * Recording the id, deleting the row and clearing any active selection happen atomically.
     * INSERT OR IGNORE keeps the first record if the id is already listed. With navigation
     * cleared, current() falls back to the first remaining account.
     */
    void remove(Account account) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            db.execSQL("INSERT OR IGNORE INTO removed VALUES(?,?)",
                    new Object[] {account.id, account.compat ? 1 : 0});
            db.delete("accounts", "id=?", new String[] {account.id});
            db.delete("navigation", "key IN ('active','active_mailbox') AND value=?",
                    new String[] {account.id});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    List<String> removed(boolean compat) {
        ArrayList<String> values = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM removed WHERE compat=?", new String[] {compat ? "1" : "0"})) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    void finishRemoval(String id) { getWritableDatabase().delete("removed", "id=?", new String[] {id}); }

    /**
     * Does a case-insensitive substring match over label, note, service and domain. A blank query
     * matches every account, because contains("") is true. For example, query " EXAMPLE " matches
     * an account whose home is example.com.
     */
    static boolean matches(Account account, String query) {
        String value = (account.label + " " + account.addressNote
                + " " + account.service() + " " + account.domain()).toLowerCase(Locale.ROOT);
        return value.contains(query.trim().toLowerCase(Locale.ROOT));
    }
}
