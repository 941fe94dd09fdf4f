/*
 * Exercises EofficeModel's local inbox and attachment queries against a model opened again before
 * each test under Robolectric. receive() inserts one letter from SENDER to OWNER, reusing its id
 * in the letter number and date strings. The tests cover sync bookkeeping: whether a letter is
 * already known, moving it back to pending, resetting unread marks, the per-owner last-download
 * value and counting attachments still to upload.
 */
package pdam.eoffice.sim.eofficebaru.database;

import android.database.Cursor;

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
        // cekInbox counts letters matching key, sender and owner: 0 before the insert and 1 after
        // it.
        assertEquals(0, model.cekInbox("k1", SENDER, OWNER));
        receive("1", "k1", "0");
        assertEquals(1, model.cekInbox("k1", SENDER, OWNER));

        // A known letter the server lists as pending again returns to the inbox.
        model.updateStatusInbox("k1", OWNER, "2024-01-02");
        model.updateInbox("k1", SENDER, OWNER);
        assertEquals(1, model.fetchAllInbox(OWNER, "0").getCount());

        // Unread marks: all cleared, then set again for the server's list (newest first).
        receive("2", "k2", "0");
        receive("3", "k3", "0");
        // Order matters: every mark is reset first, then k3 alone is marked unread. Rows read back
        // "0", "1" and then the date given to k1 above, so k1's date survives both calls.
        model.updateAllInbox(OWNER);
        model.updateBelumTerbaca("k3", OWNER);
        Cursor inbox = model.fetchAllInbox(OWNER, "0");
        inbox.moveToFirst();
        assertEquals("0", string(inbox, "read_date"));
        inbox.moveToNext();
        assertEquals("1", string(inbox, "read_date"));
        inbox.moveToNext();
        assertEquals("2024-01-02", string(inbox, "read_date"));
    }

    @Test
    public void lastDownloadCountsOnlyTheOwnersLetters() {
        receive("10", "k10", "1");
        // The only letter belongs to 10001, so owner 10003 gets "0".
        assertEquals("0", model.getLastDownload("10003"));
    }

    @Test
    public void onlyLocalFilesCountAsStillToUpload() {
        model.insertLampiranMail("lama.pdf", 12, "pdf", "5", "2024-01-01", "Siti Rahmawati", "k1", "a/b");
        // An entry with a server-side path is not counted; after updateFileLampiran the /sdcard
        // entry for the same key brings the count to 1.
        assertEquals(0, model.cekJumlahLampiran("k1"));

        model.insertLampiranMail("baru.jpg", 3L, "jpg", "0", "2024-01-02", OWNER, "k1", "/sdcard/baru.jpg");
        model.updateFileLampiran("k1");
        assertEquals(1, model.cekJumlahLampiran("k1"));
    }
}
