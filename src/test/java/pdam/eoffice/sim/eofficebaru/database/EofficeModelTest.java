package pdam.eoffice.sim.eofficebaru.database;

import android.database.Cursor;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The local store's rules that the inbox, compose and reply jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EofficeModelTest {
    private static final String OWNER = "10001";
    private static final String SENDER = "10002";

    private EofficeModel model;

    @Before
    public void openModel() {
        model = new EofficeModel(RuntimeEnvironment.getApplication());
        model.open();
    }

    private void receive(String uniqe_id, String key_id, String status) {
        model.insertInbox(uniqe_id, key_id, SENDER, "Siti Rahmawati", "Staf", "Nota Dinas", "ND/" + uniqe_id,
                "2024-01-0" + uniqe_id, "Rapat anggaran", "Isi surat", "Catatan", OWNER, "0", status, "",
                "2024-01-01 08:00:00");
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void inboxSyncInsertsNewLettersAndUpdatesKnownOnes() {
        assertEquals(0, model.cekInbox("k1", SENDER));
        receive("1", "k1", "0");
        assertEquals(1, model.cekInbox("k1", SENDER));

        Cursor inbox = model.fetchAllInbox(OWNER, "0");
        assertEquals(1, inbox.getCount());
        inbox.moveToFirst();
        assertEquals(SENDER, string(inbox, "nip_pengirim"));
        assertEquals(OWNER, string(inbox, "username"));
        assertEquals("Catatan", string(inbox, "catatan"));
        assertEquals("0", string(inbox, "read_date"));

        // A known letter the server lists as pending again returns to the inbox.
        model.updateStatusInbox("k1", OWNER, "2024-01-02");
        model.updateInbox("k1", SENDER);
        assertEquals(1, model.fetchAllInbox(OWNER, "0").getCount());

        // Unread marks: all cleared, then set again for the server's list (newest first).
        receive("2", "k2", "0");
        receive("3", "k3", "0");
        model.updateAllInbox(OWNER);
        model.updateBelumTerbaca("k3", OWNER);
        inbox = model.fetchAllInbox(OWNER, "0");
        inbox.moveToFirst();
        assertEquals("0", string(inbox, "read_date"));
        inbox.moveToNext();
        assertEquals("1", string(inbox, "read_date"));
        inbox.moveToNext();
        assertEquals("2024-01-02", string(inbox, "read_date"));
    }

    @Test
    public void markingReadMovesTheLetterToReadItems() {
        receive("1", "k1", "0");
        model.setTanggalRespon("k1", OWNER, "2024-01-02");
        assertEquals(1, model.fetchAllInbox(OWNER, "0").getCount());

        model.updateStatusInbox("k1", OWNER, "2024-01-02");
        assertEquals(0, model.fetchAllInbox(OWNER, "0").getCount());
        assertEquals(1, model.fetchAllReadItems(OWNER, "").getCount());
        assertEquals(1, model.fetchAllReadItems(OWNER, "anggaran").getCount());
        assertEquals(0, model.fetchAllReadItems(OWNER, "cuti").getCount());
        assertEquals(0, model.fetchAllReadItems("10003", "").getCount());
    }

    @Test
    public void lastDownloadIsTheHighestUniqeId() {
        assertEquals("0", model.getLastDownload(OWNER));
        receive("9", "k9", "0");
        receive("10", "k10", "1");
        assertEquals("10", model.getLastDownload(OWNER));
        assertEquals("0", model.getLastDownload("10003"));

        assertEquals("0", model.getLastDownloadOutbox(OWNER));
        model.insertOutbox("7", "k7", SENDER, "Siti Rahmawati", "Staf", "ND", "ND/7", "2024-01-07", "Perihal",
                "Isi", "Memo", OWNER, "0");
        assertEquals("7", model.getLastDownloadOutbox(OWNER));
    }

    @Test
    public void recipientsBecomeJson() throws Exception {
        assertEquals("0", model.getJsonPenerimaSurat("k1"));
        model.insertMailLog("k1", "10002");
        model.insertMailLog("k1", "10003");

        JSONArray penerima = new JSONArray(model.getJsonPenerimaSurat("k1"));
        assertEquals(2, penerima.length());
        assertEquals("10002", penerima.getJSONObject(0).getString("nip"));

        Cursor c = model.fetchAllMaillog("k1");
        c.moveToFirst();
        assertEquals("Siti Rahmawati", string(c, "nama"));
        model.deletePenerima(c.getInt(c.getColumnIndexOrThrow("_id")));
        assertEquals(1, model.fetchAllMaillog("k1").getCount());
        model.deleteMailLog("k1");
        assertEquals("0", model.getJsonPenerimaSurat("k1"));
    }

    @Test
    public void onlyLocalFilesCountAsStillToUpload() {
        model.insertLampiranMail("lama.pdf", 12, "pdf", "5", "2024-01-01", "Siti Rahmawati", "k1", "a/b");
        assertEquals(0, model.cekJumlahLampiran("k1"));

        model.insertLampiranMail("baru.jpg", 3L, "jpg", "0", "2024-01-02", OWNER, "k1", "/sdcard/baru.jpg");
        model.updateFileLampiran("k1");
        assertEquals(1, model.cekJumlahLampiran("k1"));
        assertEquals(2, model.fetchAllFile("k1").getCount());

        model.deleteFILEAll("k1");
        assertEquals(0, model.fetchAllFile("k1").getCount());
    }

    @Test
    public void shippedDataIsLoaded() {
        assertEquals(6, model.getKaryawan("").getCount());
        Cursor c = model.getKaryawan("Siti");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("10002", string(c, "nip"));
        assertEquals("Bagian Keuangan", string(c, "bagian"));

        assertEquals(3, model.getJenisSurat("Internal").getCount());
        assertEquals("ND", model.getKodeJenis("Nota Dinas", "Internal"));
        assertEquals("SU", model.getKodeJenis("Surat Undangan", "Keluar"));
    }
}
