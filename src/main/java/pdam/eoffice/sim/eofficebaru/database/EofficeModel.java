/*
 * Wraps one SQLite database behind methods that keep letters, attachments, recipients and leave
 * types in step with the server. open must run before any other method, because every query goes
 * through the db field it sets. Methods returning a Cursor leave it open for the caller to close,
 * while lastUniqeId, firstString and getJsonPenerimaSurat close their own. kirimFileLampiran and
 * kirimLokasi also post to the server through the shared Volley queue. The upload callback writes
 * to db only when its reply arrives, after the method has returned.
 */
package pdam.eoffice.sim.eofficebaru.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMGPSTracker;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

/**
 * The app's local SQLite store: inbox, outbox, attachments (file), recipients (mail_log), employees (karyawan),
 * letter kinds (jenis_surat) and leave types (jenis_cuti). Employees and letter kinds are loaded from
 * res/raw/eoffice_data.txt when the tables are created.
 *
 * inbox/outbox: nip_pemilik is the owner (the logged-in NIP); username, as the server sends it, and
 * nip_pengirim/nip_penerima are the other party.
 * inbox.status "0" = still to answer; inbox.read_date "0" = unread, else the response date (or "1").
 * file.status: "0" local, "1" ready to send, "2" sent, "5" already on the server.
 * jenis_cuti.flag: "1" = in the last getSuratIzin sync.
 */
public class EofficeModel {
    /**
     * This is the log tag for the replies and errors of the network calls below.
     */
    private static final String TAG = "EofficeModel";
    private static final String DATABASE_NAME = "eoffice.db";
    /**
     * SQLiteOpenHelper runs onCreate only for a new database file, so a schema change reaches
     * existing installs only through a higher version and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The context is kept for the helper, for the raw seed resource and for the GPS tracker in
     * kirimLokasi.
     */
    private final Context context;
    private SQLiteDatabase db;

    public EofficeModel(Context context) {
        this.context = context;
    }

    /**
     * On first use getWritableDatabase creates the file and runs DatabaseHelper.onCreate, so the
     * seed data loads during the first open. It returns this so a caller can chain new
     * EofficeModel(ctx).open().
     */
    public EofficeModel open() {
        db = new DatabaseHelper(context).getWritableDatabase();
        return this;
    }

    public void close() {
        // If open was never called, db is still null here and this call throws
        // NullPointerException.
        db.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // uniqe_id is stored as TEXT, so every ordering and maximum below casts it to INTEGER.
            // The read_date default of '0' makes each new inbox row start unread.
            db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, uniqe_id TEXT, key_id TEXT,"
                    + " username TEXT, nip_pemilik TEXT, nip_pengirim TEXT, full_name TEXT, position_code_desc TEXT,"
                    + " jenis TEXT, nomor TEXT, tanggal TEXT, perihal TEXT, isi TEXT, catatan TEXT, lampiran TEXT,"
                    + " status TEXT, link TEXT, download_date TEXT, read_date TEXT DEFAULT '0')");
            // The outbox has no status, link, download_date or read_date, so only the columns
            // filled by letterValues exist here.
            db.execSQL("CREATE TABLE outbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, uniqe_id TEXT, key_id TEXT,"
                    + " username TEXT, nip_pemilik TEXT, nip_penerima TEXT, full_name TEXT, position_code_desc TEXT,"
                    + " jenis TEXT, nomor TEXT, tanggal TEXT, perihal TEXT, isi TEXT, catatan TEXT, lampiran TEXT)");
            db.execSQL("CREATE TABLE file (_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, filesize INTEGER,"
                    + " filetype TEXT, status TEXT, uploaddate TEXT, uploadby TEXT, key_id TEXT, path TEXT)");
            db.execSQL("CREATE TABLE mail_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, key_id TEXT, nip TEXT)");
            db.execSQL("CREATE TABLE karyawan (_id INTEGER PRIMARY KEY AUTOINCREMENT, nip TEXT, nama TEXT, bagian TEXT)");
            db.execSQL("CREATE TABLE jenis_surat (_id INTEGER PRIMARY KEY AUTOINCREMENT, nama TEXT, kode TEXT, type TEXT)");
            db.execSQL("CREATE TABLE jenis_cuti (_id INTEGER PRIMARY KEY AUTOINCREMENT, cuti_id TEXT, nama_cuti TEXT,"
                    + " jumlah TEXT, diambil TEXT, keterangan TEXT, flag TEXT)");
            // loadData throws RuntimeException on a read error, which leaves onCreate unfinished
            // and makes open fail.
            loadData(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }

        /** Lines are tab separated; the first column names the table, # starts a comment. */
        private void loadData(SQLiteDatabase db) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.getResources().openRawResource(R.raw.eoffice_data), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A '#' counts as a comment only in the first character, because
                        // startsWith checks the untrimmed line.
                        if (line.trim().length() == 0 || line.startsWith("#")) {
                            continue;
                        }
                        // Each kept line needs four tab-separated fields, such as
                        // karyawan<TAB>nip<TAB>nama<TAB>bagian. split drops trailing empty
                        // strings, so a row whose last column is empty has fewer than four.
                        String[] f = line.split("\t");
                        ContentValues values = new ContentValues();
                        if (f[0].equals("karyawan")) {
                            values.put("nip", f[1]);
                            values.put("nama", f[2]);
                            values.put("bagian", f[3]);
                        } else if (f[0].equals("jenis_surat")) {
                            values.put("nama", f[1]);
                            values.put("kode", f[2]);
                            values.put("type", f[3]);
                        } else {
                            // A line whose first column names any other table is skipped, so only
                            // these two tables receive seed rows.
                            continue;
                        }
                        // f[0] is used as the table name only after it has matched one of the two
                        // names checked above.
                        db.insert(f[0], null, values);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // The checked IOException is wrapped in an unchecked one because onCreate cannot
                // declare it.
                throw new RuntimeException("eoffice_data unreadable", e);
            }
        }
    }

    // ---- Inbox

    /** username is the sender (server field), nip the owner; memo goes to catatan. */
    public void insertInbox(String uniqe_id, String key_id, String username, String full_name,
                            String position_code_desc, String jenis, String nomor, String tanggal, String perihal,
                            String isi, String memo, String nip, String lampiran, String status, String link,
                            String download_date) {
        // Passing "nip_pengirim" stores the sender in both nip_pengirim and username. cekInbox and
        // updateInbox later match on nip_pengirim.
        ContentValues values = letterValues("nip_pengirim", uniqe_id, key_id, username, full_name,
                position_code_desc, jenis, nomor, tanggal, perihal, isi, memo, nip, lampiran);
        values.put("status", status);
        values.put("link", link);
        // read_date is not set here, so the column default '0' marks the new letter unread.
        values.put("download_date", download_date);
        db.insert("inbox", null, values);
    }

    /**
     * Sorting by numeric uniqe_id puts the newest first, so "12" comes before "9", which plain
     * text order would reverse.
     */
    public Cursor fetchAllInbox(String nip, String status) {
        return db.query("inbox", null, "nip_pemilik = ? AND status = ?", new String[]{nip, status},
                null, null, "CAST(uniqe_id AS INTEGER) DESC");
    }

    /** The owner's letters of that status whose perihal, isi, full_name or nomor holds the keyword. */
    public Cursor fetchAllInbox(String nip, String status, String keyword) {
        // The keyword is not escaped, so a % or _ typed by the user acts as a wildcard. An empty
        // keyword gives "%%" and matches every row of that status.
        String like = "%" + keyword + "%";
        return db.query("inbox", null, "nip_pemilik = ? AND status = ? AND (perihal LIKE ? OR isi LIKE ? OR full_name LIKE ?"
                + " OR nomor LIKE ?)", new String[]{nip, status, like, like, like, like}, null, null, "CAST(uniqe_id AS INTEGER) DESC");
    }

    /** The owner's letters no longer pending; a non-empty keyword filters on perihal, isi, full_name, nomor. */
    public Cursor fetchAllReadItems(String nip, String keyword) {
        // The SQL comparison status <> '0' also excludes rows whose status is NULL.
        String selection = "nip_pemilik = ? AND status <> ?";
        String[] args = new String[]{nip, "0"};
        // keyword must not be null, because "" is the value meaning "no filter".
        if (keyword.length() > 0) {
            String like = "%" + keyword + "%";
            selection += " AND (perihal LIKE ? OR isi LIKE ? OR full_name LIKE ? OR nomor LIKE ?)";
            // The array is rebuilt so its values line up in order with the four placeholders just
            // added.
            args = new String[]{nip, "0", like, like, like, like};
        }
        return db.query("inbox", null, selection, args, null, null, "CAST(uniqe_id AS INTEGER) DESC");
    }

    /** Marks the letter handled (it moves to read items) and stores the date. */
    public void updateStatusInbox(String key_id, String nip, String tanggal) {
        ContentValues values = new ContentValues();
        values.put("status", "1");
        values.put("read_date", tanggal);
        // The owner's NIP is part of the match, so the same letter stored for another NIP on the
        // device is left untouched.
        db.update("inbox", values, "key_id = ? AND nip_pemilik = ?", new String[]{key_id, nip});
    }

    /**
     * Only read_date changes, so the letter keeps its status and stays in the pending list while
     * no longer counting as unread.
     */
    public void setTanggalRespon(String key_id, String nip, String tanggal) {
        ContentValues values = new ContentValues();
        values.put("read_date", tanggal);
        db.update("inbox", values, "key_id = ? AND nip_pemilik = ?", new String[]{key_id, nip});
    }

    /** Clears the unread marker of all the owner's letters (before updateBelumTerbaca sets it again). */
    public void updateAllInbox(String nip) {
        ContentValues values = new ContentValues();
        values.put("read_date", "1");
        // Only rows still at "0" are changed, so rows whose read_date already holds a date keep
        // it.
        db.update("inbox", values, "nip_pemilik = ? AND read_date = ?", new String[]{nip, "0"});
    }

    /** Marks the letter unread. */
    public void updateBelumTerbaca(String key_id, String nip) {
        ContentValues values = new ContentValues();
        values.put("read_date", "0");
        db.update("inbox", values, "key_id = ? AND nip_pemilik = ?", new String[]{key_id, nip});
    }

    /** The owner's rows of the letter from this sender (username as the server sends it). */
    public int cekInbox(String key_id, String username, String nip) {
        // username is compared with nip_pengirim, which insertInbox filled from the same value. A
        // count above zero means the owner already holds this letter from this sender.
        return (int) DatabaseUtils.queryNumEntries(db, "inbox", "key_id = ? AND nip_pengirim = ?"
                + " AND nip_pemilik = ?", new String[]{key_id, username, nip});
    }

    /** The server lists the owner's letter as pending again. */
    public void updateInbox(String key_id, String username, String nip) {
        ContentValues values = new ContentValues();
        values.put("status", "0");
        // read_date is left alone, so a letter sent back to pending keeps its date or unread
        // marker.
        db.update("inbox", values, "key_id = ? AND nip_pengirim = ? AND nip_pemilik = ?",
                new String[]{key_id, username, nip});
    }

    /**
     * Returns the owner's highest inbox uniqe_id, or "0" when the owner has no inbox rows yet.
     */
    public String getLastDownload(String nip) {
        return lastUniqeId("inbox", nip);
    }

    // ---- Outbox

    /** username is the recipient (server field), nip the owner; memo goes to catatan. */
    public void insertOutbox(String uniqe_id, String key_id, String username, String full_name,
                             String position_code_desc, String jenis, String nomor, String tanggal, String perihal,
                             String isi, String memo, String nip, String lampiran) {
        // The recipient goes to nip_penerima and to username, which mirrors how insertInbox stores
        // the sender.
        db.insert("outbox", null, letterValues("nip_penerima", uniqe_id, key_id, username, full_name,
                position_code_desc, jenis, nomor, tanggal, perihal, isi, memo, nip, lampiran));
    }

    /** The columns inbox and outbox share; the other party's NIP goes to otherColumn. */
    private static ContentValues letterValues(String otherColumn, String uniqe_id, String key_id, String other,
                                              String full_name, String position_code_desc, String jenis,
                                              String nomor, String tanggal, String perihal, String isi,
                                              String memo, String nip, String lampiran) {
        ContentValues values = new ContentValues();
        values.put("uniqe_id", uniqe_id);
        values.put("key_id", key_id);
        // The other party's value is written twice, to otherColumn and to username, so both
        // columns always hold the same string.
        values.put(otherColumn, other);
        values.put("username", other);
        values.put("full_name", full_name);
        values.put("position_code_desc", position_code_desc);
        values.put("jenis", jenis);
        values.put("nomor", nomor);
        values.put("tanggal", tanggal);
        values.put("perihal", perihal);
        values.put("isi", isi);
        values.put("catatan", memo);
        values.put("nip_pemilik", nip);
        values.put("lampiran", lampiran);
        return values;
    }

    public Cursor fetchAllOutbox(String nip) {
        return db.query("outbox", null, "nip_pemilik = ?", new String[]{nip},
                null, null, "CAST(uniqe_id AS INTEGER) DESC");
    }

    public String getLastDownloadOutbox(String nip) {
        return lastUniqeId("outbox", nip);
    }

    /** The owner's highest uniqe_id, "0" when there is none. */
    private String lastUniqeId(String table, String nip) {
        // The table name is concatenated into the SQL and receives only "inbox" or "outbox" from
        // the two callers. MAX always returns exactly one row, which is NULL when the owner has no
        // rows.
        Cursor c = db.rawQuery("SELECT MAX(CAST(uniqe_id AS INTEGER)) FROM " + table + " WHERE nip_pemilik = ?",
                new String[]{nip});
        try {
            c.moveToFirst();
            // Casting normalises the text, so stored values "007" and "12" give "12", and a lone
            // "007" comes back as "7".
            return c.isNull(0) ? "0" : String.valueOf(c.getLong(0));
        } finally {
            c.close();
        }
    }

    // ---- Attachments

    public void insertLampiranMail(String filename, long filesize, String filetype, String status,
                                   String uploaddate, String uploadby, String key_id, String path) {
        ContentValues values = new ContentValues();
        values.put("filename", filename);
        values.put("filesize", filesize);
        values.put("filetype", filetype);
        values.put("status", status);
        values.put("uploaddate", uploaddate);
        values.put("uploadby", uploadby);
        values.put("key_id", key_id);
        values.put("path", path);
        // The caller chooses the initial status. updateFileLampiran moves only rows at "0".
        db.insert("file", null, values);
    }

    public Cursor fetchAllFile(String key_id) {
        // Ordering by _id returns the files in the order they were added.
        return db.query("file", null, "key_id = ?", new String[]{key_id}, null, null, "_id");
    }

    /**
     * id is a row _id from the file table, such as the one in a fetchAllFile cursor. Other rows
     * with the same key_id are kept.
     */
    public void deleteFILE(int id) {
        db.delete("file", "_id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteFILEAll(String key_id) {
        db.delete("file", "key_id = ?", new String[]{key_id});
    }

    /** The letter was accepted: its local files become ready to send. */
    public void updateFileLampiran(String key_id) {
        ContentValues values = new ContentValues();
        values.put("status", "1");
        // Only rows at "0" move to "1", so files already sent ("2") or already on the server ("5")
        // are untouched.
        db.update("file", values, "key_id = ? AND status = ?", new String[]{key_id, "0"});
    }

    /** Local files of the key not yet sent. */
    public int cekJumlahLampiran(String key_id) {
        // Rows at "2" or "5" are not counted, so a letter whose files were all uploaded gives 0.
        return (int) DatabaseUtils.queryNumEntries(db, "file", "key_id = ? AND status IN (?, ?)",
                new String[]{key_id, "0", "1"});
    }

    /** Queues an upload for each ready file of the key; a file the server accepts is marked sent. */
    public void kirimFileLampiran(String key_id) {
        // The cursor is closed in finally once the loop ends. The loop only queues requests, so it
        // finishes before any reply arrives.
        Cursor c = db.query("file", null, "key_id = ? AND status = ?", new String[]{key_id, "1"},
                null, null, "_id");
        try {
            while (c.moveToNext()) {
                // The row id is copied into a final String so each callback updates its own row
                // after the cursor is closed.
                final String rowId = c.getString(c.getColumnIndexOrThrow("_id"));
                String path = c.getString(c.getColumnIndexOrThrow("path"));
                HashMap<String, String> postParams = new HashMap<String, String>();
                // The whole file is read into the string that PDAMHelpers returns and sent as a
                // single form field.
                postParams.put("images", PDAMHelpers.convertFileToByteArray(path));
                postParams.put("namaFile", c.getString(c.getColumnIndexOrThrow("filename")));
                postParams.put("typeFile", c.getString(c.getColumnIndexOrThrow("filetype")));
                postParams.put("nip", c.getString(c.getColumnIndexOrThrow("uploadby")));
                postParams.put("key_id", key_id);
                // The size is in whole KiB, rounded down: 1500 bytes gives "1", and anything under
                // 1024 bytes, or a missing file whose File.length is 0, gives "0".
                postParams.put("fileSize", String.valueOf(new File(path).length() / 1024));

                PDAMRequest request = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "uploadFileToFolder", postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG, "uploadFileToFolder " + response);
                                try {
                                    // Only success "1" marks the row "2". Any other reply, a parse
                                    // error or a network error leaves it at "1", so the next call
                                    // sends it again.
                                    if (response.getJSONObject("response").getString("success").equals("1")) {
                                        ContentValues values = new ContentValues();
                                        values.put("status", "2");
                                        // This update runs on the main thread when the reply
                                        // arrives and goes through this model's db field.
                                        db.update("file", values, "_id = ?", new String[]{rowId});
                                    }
                                } catch (JSONException e) {
                                    Log.d(TAG, "uploadFileToFolder " + e.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.d(TAG, "uploadFileToFolder " + volleyError);
                            }
                        });
                PDAMAppController.getInstance().addToRequestQueue(request);
            }
        } finally {
            c.close();
        }
    }

    // ---- Recipients

    public void insertMailLog(String key_id, String nip) {
        ContentValues values = new ContentValues();
        values.put("key_id", key_id);
        values.put("nip", nip);
        // There is no duplicate check, so adding the same NIP twice for a key gives two recipient
        // rows.
        db.insert("mail_log", null, values);
    }

    /** The key's recipients: mail_log _id, nip, and nama, bagian from karyawan. */
    public Cursor fetchAllMaillog(String key_id) {
        // The LEFT JOIN keeps recipients without a karyawan row, with NULL nama and bagian. The
        // _id alias gives the cursor the column that Android's CursorAdapter requires.
        return db.rawQuery("SELECT m._id AS _id, m.nip AS nip, k.nama AS nama, k.bagian AS bagian"
                + " FROM mail_log m LEFT JOIN karyawan k ON k.nip = m.nip WHERE m.key_id = ? ORDER BY m._id",
                new String[]{key_id});
    }

    public void deleteMailLog(String key_id) {
        // This removes every recipient of the key, while deletePenerima removes a single row by
        // _id.
        db.delete("mail_log", "key_id = ?", new String[]{key_id});
    }

    public void deletePenerima(int id) {
        db.delete("mail_log", "_id = ?", new String[]{String.valueOf(id)});
    }

    /** "0" when the key has no recipients, else [{"nip":...},...]. */
    public String getJsonPenerimaSurat(String key_id) throws JSONException, FileNotFoundException {
        Cursor c = db.query("mail_log", new String[]{"nip"}, "key_id = ?", new String[]{key_id},
                null, null, "_id");
        try {
            // When there are no recipients the method returns the string "0", not an empty JSON
            // array.
            if (c.getCount() == 0) {
                return "0";
            }
            JSONArray penerima = new JSONArray();
            while (c.moveToNext()) {
                // Each entry holds only the nip, in the order the recipients were added.
                penerima.put(new JSONObject().put("nip", c.getString(0)));
            }
            return penerima.toString();
        } finally {
            c.close();
        }
    }

    // ---- Employees and letter kinds

    /** "" gives all employees, else those whose nama, nip or bagian contains the keyword. */
    public Cursor getKaryawan(String keyword) {
        String[] columns = new String[]{"_id", "nip", "nama", "bagian"};
        // The keyword must not be null. An empty keyword returns every employee sorted by nama.
        if (keyword.length() == 0) {
            return db.query("karyawan", columns, null, null, null, null, "nama");
        }
        String like = "%" + keyword + "%";
        // A row matches when any one of the three columns contains the keyword.
        return db.query("karyawan", columns, "nama LIKE ? OR nip LIKE ? OR bagian LIKE ?",
                new String[]{like, like, like}, null, null, "nama");
    }

    public Cursor getJenisSurat(String type) {
        // Letter kinds come back in _id order, which is the order of the seed file.
        return db.query("jenis_surat", new String[]{"_id", "nama", "kode"}, "type = ?", new String[]{type},
                null, null, "_id");
    }

    /** The kode of a letter kind, "" when unknown. */
    public String getKodeJenis(String namaJenis, String type) {
        // When several rows match, this returns the kode of the first row SQLite gives back.
        return firstString("SELECT kode FROM jenis_surat WHERE nama = ? AND type = ?", namaJenis, type);
    }

    // ---- Leave types (filled from getSuratIzin)

    /** Before a sync: every stored type is marked not yet seen. */
    public void updateJumlahCutiAll() {
        ContentValues values = new ContentValues();
        values.put("flag", "0");
        // Every row gets flag "0". Each type the sync then stores through updateJumlahCuti or
        // insertJenisCuti with flag "1" becomes visible again to the three getters below.
        db.update("jenis_cuti", values, null, null);
    }

    /** Types not (yet) seen in this sync have nothing taken. */
    public void resetJumlahCuti() {
        ContentValues values = new ContentValues();
        values.put("diambil", "0");
        // Only rows still at flag "0" are reset, so a type the sync has already set keeps its
        // diambil.
        db.update("jenis_cuti", values, "flag = ?", new String[]{"0"});
    }

    public int getJumlahKode(String cuti_id) {
        // A result of 0 means no row exists for that cuti_id yet.
        return (int) DatabaseUtils.queryNumEntries(db, "jenis_cuti", "cuti_id = ?", new String[]{cuti_id});
    }

    public void updateJumlahCuti(String cuti_id, String diambil, String nama_cuti, String flag) {
        ContentValues values = new ContentValues();
        values.put("diambil", diambil);
        values.put("nama_cuti", nama_cuti);
        values.put("flag", flag);
        // jumlah and keterangan are not changed by this update; only insertJenisCuti sets them.
        db.update("jenis_cuti", values, "cuti_id = ?", new String[]{cuti_id});
    }

    public void insertJenisCuti(String cuti_id, String nama_cuti, String jumlah, String diambil,
                                String keterangan, String flag) {
        ContentValues values = new ContentValues();
        values.put("cuti_id", cuti_id);
        values.put("nama_cuti", nama_cuti);
        values.put("jumlah", jumlah);
        values.put("diambil", diambil);
        values.put("keterangan", keterangan);
        values.put("flag", flag);
        db.insert("jenis_cuti", null, values);
    }

    /** The types of the last sync. */
    public Cursor getJenisCuti() {
        // Only types at flag "1" are listed, so types missing from the last sync are hidden but
        // stay in the table.
        return db.query("jenis_cuti", new String[]{"_id", "nama_cuti"}, "flag = ?", new String[]{"1"},
                null, null, "_id");
    }

    /** The cuti_id of a type, "" when unknown. */
    public String getKodeCuti(String nama_cuti) {
        // Only types at flag "1" are searched, so a type missing from the last sync gives "".
        return firstString("SELECT cuti_id FROM jenis_cuti WHERE nama_cuti = ? AND flag = ?", nama_cuti, "1");
    }

    /** Days left of a type (jumlah - diambil), "" when unknown. */
    public String getSisaCuti(String nama_cuti) {
        // For example, jumlah "12" and diambil "5" give "7". SQLite casts text that does not start
        // with a number to 0.
        return firstString("SELECT CAST(jumlah AS INTEGER) - CAST(diambil AS INTEGER) FROM jenis_cuti"
                + " WHERE nama_cuti = ? AND flag = ?", nama_cuti, "1");
    }

    /** First column of the first row, "" when there is no row. */
    private String firstString(String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // moveToFirst returns false on an empty result, which is what produces "".
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    // ---- Location

    /** Sends the current position; the reply is only logged. */
    public void kirimLokasi(String nip) {
        // A new tracker is built on every call, and the coordinates are whatever it reports at
        // that moment.
        PDAMGPSTracker gps = new PDAMGPSTracker(context);
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("nip", nip);
        postParams.put("lat", String.valueOf(gps.getLatitude()));
        postParams.put("lon", String.valueOf(gps.getLongitude()));
        // The request is queued once and never retried; the reply or error only reaches the log.
        PDAMRequest request = new PDAMRequest(Request.Method.POST, PDAMConstants.URL_PUBLIC + "kirimLokasi",
                postParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "kirimLokasi " + response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(TAG, "kirimLokasi " + volleyError);
                    }
                });
        PDAMAppController.getInstance().addToRequestQueue(request);
    }
}
