/*
 * Exercises the letter sections reached from HomeActivity's drawer (inbox, outbox and read items)
 * and the detail screens a row opens, against the test server and the app's local EofficeModel
 * database. Before each test, openHome logs in as NIP 10001 and builds Home. The helpers look up
 * the section fragment on every call because choosing a section or resuming Home puts a new one in
 * the content frame. Lists fill from background tasks and replies, so each step waits for an exact
 * row count or for settle() before it reads. Letters are fetched on a swipe and stored locally,
 * and a tap starts a detail screen that the test builds from the Intent.
 */
package pdam.eoffice.sim.eofficebaru;

import android.Manifest;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pdam.eoffice.sim.eofficebaru.activity.DetailSurat;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratNew;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratPolos;
import pdam.eoffice.sim.eofficebaru.activity.WebView;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.fragments.InboxFragment;
import pdam.eoffice.sim.eofficebaru.fragments.OutboxFragment;
import pdam.eoffice.sim.eofficebaru.fragments.ReadItemsFragment;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox, a letter's detail, the outbox and the read items, from HomeActivity. */
public class LettersInJobsTest extends JobTestBase {
    /** Seed letters: an invitation from 10006 with a link and one attachment, a report from 10002 with two. */
    private static final String UNDANGAN = "171720252000010006";
    private static final String LAPORAN = "171720000000010002";
    /** The letter 10001 sent to 10002 and 10003. */
    private static final String ATK = "171720288000010001";

    /** A 1x1 GIF, a type that the detail screens list with its own icon. */
    private static final String GIF = "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";

    /**
     * Controller of the Home screen under test. A test that switches users replaces it with a new
     * Home.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void openHome() {
        loggedInAs("10001", "Budi Santoso");
        // Home is built in every test before any section is chosen, and its first list is empty
        // until a swipe.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    private Fragment section() {
        // Looked up on every call, since the content frame holds whichever fragment was last
        // chosen or recreated.
        return home.get().getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView list() {
        return (ListView) section().getView().findViewById(R.id.listViewInbox);
    }

    private void waitForRows(final int count) throws Exception {
        // An exact count, not just any rows, keeps the check from passing on rows left over from
        // before a reply.
        waitFor(count + " rows", () -> rowCount(list()) == count);
    }

    /** Chooses a drawer section and waits for its list. */
    private void open(int item, Class<? extends Fragment> fragment, int count) throws Exception {
        // Settling first keeps a pending reply from the previous section from arriving after the
        // switch and being counted.
        settle();
        openSection(home.get(), item, fragment);
        waitForRows(count);
    }

    /** Lets the screens' AsyncTasks and what they post to the main thread finish. */
    private static void settle() throws Exception {
        // Both conditions are needed: a finished background task may still have work posted to the
        // main looper, and an idle looper may still have a task running.
        waitFor("the background work", () -> noBackgroundWork() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void swipeInbox(int count) throws Exception {
        swipe(section().getView());
        // Waiting for the count alone is not enough, so settle() then lets the posted work finish
        // before assertions.
        waitForRows(count);
        settle();
    }

    /** Taps the inbox row of a letter and gives the Intent of the screen it opens. */
    private Intent openFromInbox(String perihal) throws Exception {
        // The row is found by its subject, so a subject missing from the list gives -1.
        tap(list(), rowTexts(list(), R.id.txtPerihal).indexOf(perihal));
        return nextStarted(home.get());
    }

    /** The letters the server counts as neither read nor answered by 10001. */
    private static List<String> unansweredOnServer() throws Exception {
        // Asks the server directly through the version check, whose reply lists under belumTerbaca
        // the letters it still counts as open for 10001. This gives the server's view, independent
        // of the app's local database.
        JSONArray keys = new JSONObject(post("cekAppVersiBaru", "app_name", "EOFFICE", "username", "10001", "app_ver",
                PDAMConstants.APP_VERSION)).getJSONObject("response").getJSONArray("belumTerbaca");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) out.add(keys.getJSONObject(i).getString("key_id"));
        return out;
    }

    @Test
    public void inboxSwipeStoresTheServersLettersAndATapRecordsTheResponseAndOpensTheLetter() throws Exception {
        // Nothing shows before the first swipe; the inbox lists only what a swipe has stored.
        assertEquals(0, rowCount(list()));

        swipeInbox(7);
        // The memo 10001 read earlier is not among the letters still to answer.
        assertFalse(rowTexts(list(), R.id.txtPerihal).contains("Kehadiran rapat direksi"));
        assertEquals("Rina Kurniasih (Kepala Bagian SDM)", rowText(list(), 0, R.id.txtNama));
        assertEquals("Surat Undangan 022/SU/SDM/2024", rowText(list(), 0, R.id.txtJenis));
        assertEquals("Terdapat 1 Lampiran File", rowText(list(), 0, R.id.txtLampiran));
        // The badge counts the seven letters the swipe listed.
        assertEquals(7, latestBadgeCount());

        EofficeModel model = new EofficeModel(app);
        model.open();
        Cursor files = model.fetchAllFile(LAPORAN);
        assertEquals(2, files.getCount());
        // Each attachment row stores a path of "surat/" followed by the letter's key.
        assertEquals("surat/" + LAPORAN, letterColumn(files, LAPORAN, "path"));
        // A read_date of "0" marks a letter the user has not yet responded to. The tap below
        // replaces it with a timestamp.
        assertEquals("0", letterColumn(model.fetchAllInbox("10001", "0"), UNDANGAN, "read_date"));
        // The memo read earlier is in the read items with read_date "1".
        assertEquals("1", letterColumn(model.fetchAllReadItems("10001", ""), "171720072000010005", "read_date"));
        assertTrue(unansweredOnServer().contains(UNDANGAN));

        Intent intent = openFromInbox("Undangan pelatihan pelayanan pelanggan");
        assertEquals(DetailSuratNew.class.getName(), intent.getComponent().getClassName());
        assertEquals(UNDANGAN, intent.getStringExtra("key_id"));
        assertEquals("10006", intent.getStringExtra("nip_pengirim"));
        assertEquals("1", intent.getStringExtra("lampiran"));
        // The link is the attachment base URL, then the stored path, then the file name.
        assertEquals(PDAMConstants.URL_ATTACHMENT + "surat/" + UNDANGAN + "/undangan-pelatihan.pdf",
                intent.getStringExtra("link"));
        assertEquals("inbox", intent.getStringExtra("activity"));

        // Tapping the row records the response time on the server under the user's NIP, so the
        // server then drops the letter from belumTerbaca.
        assertEquals("10001", server.lastFields("setTanggalRespon").get("nip"));
        assertFalse(unansweredOnServer().contains(UNDANGAN));
        String responded = letterColumn(model.fetchAllInbox("10001", "0"), UNDANGAN, "read_date");
        // The local read_date becomes a timestamp in yyyy-MM-dd HH:mm:ss form.
        assertTrue(responded, responded.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void inboxSearchListsOnlyTheLettersThatHoldTheQuery() throws Exception {
        swipeInbox(7);
        final Toolbar toolbar = (Toolbar) home.get().findViewById(R.id.toolbar);
        // The search item appears only after the toolbar menu is rebuilt, so it is awaited.
        waitFor("the search item", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("keuangan", true);
        waitForRows(1);
        assertEquals("Laporan keuangan triwulan II", rowText(list(), 0, R.id.txtPerihal));
        // The badge still shows all seven letters; the search filter does not change it.
        assertEquals(7, latestBadgeCount());
    }

    /** The older copy of the inbox (no caller), left before its reply arrives: the reply finds no screen. */
    @Test
    public void olderInboxLeftBeforeItsReplyArrives() throws Exception {
        settle();
        // The backup InboxFragment is put in directly, as no drawer item opens it.
        home.get().getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new pdam.eoffice.sim.eofficebaru.backup.InboxFragment()).commit();
        // Running the transaction now lets the fragment start its request before Home is
        // destroyed.
        home.get().getFragmentManager().executePendingTransactions();
        home.pause().stop().destroy();
        waitForReplies();
        // The late reply is handled without failing, and the request still carried the user's
        // name.
        assertEquals("10001", server.lastFields("getInbox").get("username"));
    }

    @Test
    public void eachUserOfThePhoneKeepsTheirOwnCopyOfALetterSentToBoth() throws Exception {
        swipeInbox(7);
        loggedInAs("10002", "Siti Rahmawati");
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The second user of the phone gets three letters, including one sent to both users.
        swipeInbox(3);
        assertTrue(rowTexts(list(), R.id.txtPerihal).contains("Jadwal pemeliharaan pipa distribusi"));
        // The memo 10001 read earlier stays among 10001's read items.
        EofficeModel model = new EofficeModel(app).open();
        // Fetching for 10002 leaves 10001's stored row with status "1", so each user's stored
        // copies stay separate.
        assertEquals("1", letterColumn(model.fetchAllReadItems("10001", ""), "171720072000010005", "status"));
    }

    @Test
    public void letterDetailDownloadsAndOpensItsAttachmentFollowsItsLinkAndMarksItRead() throws Exception {
        swipeInbox(7);
        Intent intent = openFromInbox("Undangan pelatihan pelayanan pelanggan");
        // Both storage permissions are granted because the attachment is saved to external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers an activity for PDFs so the ACTION_VIEW Intent for the attachment can resolve.
        addViewer(new ComponentName("org.example.pdf", "org.example.pdf.ViewActivity"), "application/pdf");

        final DetailSuratNew detail = Robolectric.buildActivity(DetailSuratNew.class, intent).setup().get();
        assertEquals("022/SU/SDM/2024", ((Toolbar) detail.findViewById(R.id.toolbar)).getSubtitle());
        assertEquals("Rina Kurniasih", text(detail, R.id.txtNama));
        assertEquals("Undangan pelatihan pelayanan pelanggan", text(detail, R.id.txtPerihal));
        final ListView files = (ListView) detail.findViewById(R.id.listView);
        // The attachment list is loaded after setup, so its row is awaited.
        waitFor("the attachment list", () -> rowCount(files) == 1);
        // Each attachment shows its size in kB in brackets, then its name.
        assertEquals("[1kB] undangan-pelatihan.pdf", rowText(files, 0, R.id.txtFilename));
        assertEquals("Rina Kurniasih", rowText(files, 0, R.id.txtUploded));

        tap(files, 0);
        Intent opened = nextStarted(detail);
        // The download is saved under EOFFICE, then the letter's stored path, then the file name.
        File saved = new File(Environment.getExternalStorageDirectory(), "EOFFICE/surat/" + UNDANGAN + "/undangan-pelatihan.pdf");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // DetailSuratNew passes the file through FileProvider with the authority "EOFFICE".
        assertEquals(FileProvider.getUriForFile(app, "EOFFICE", saved), opened.getData());
        String content = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.US_ASCII);
        // US-ASCII is enough to read the PDF header and the subject the server wrote into it.
        assertTrue(content.startsWith("%PDF") && content.contains("Undangan pelatihan pelayanan pelanggan"));

        click(detail, R.id.layoutLink);
        Intent web = nextStarted(detail);
        android.webkit.WebView page = (android.webkit.WebView) Robolectric.buildActivity(WebView.class, web).setup().get()
                .findViewById(R.id.webView);
        // The link opens the app's own WebView activity, which loads exactly the link extra from
        // the inbox Intent.
        assertEquals(intent.getStringExtra("link"), shadowOf(page).getLastLoadedUrl());

        click(detail, R.id.fab);
        assertEquals("Apakah anda akan menandai surat ini sebagai terbaca ?", confirm());
        waitFor("the detail to close", detail::isFinishing);
        // Marking the letter read sets its status to "1" on the server.
        assertEquals("1", serverStatus(UNDANGAN));

        home.pause().resume();
        // After resuming, the inbox shows six letters, without the one just marked read.
        waitForRows(6);
        assertFalse(rowTexts(list(), R.id.txtPerihal).contains("Undangan pelatihan pelayanan pelanggan"));
        open(R.id.ic_read, ReadItemsFragment.class, 2);
        // The newly read letter is listed first among the two read items.
        assertEquals("Undangan pelatihan pelayanan pelanggan", rowText(list(), 0, R.id.txtPerihal));
    }

    @Test
    public void olderLetterDetailReloadsItsListOnceOpensAnAttachmentOfAnyTypeAndReportsAFailedDownload() throws Exception {
        // A second attachment is added to the invitation on the server before the inbox swipe.
        post("uploadFileToFolder", "key_id", UNDANGAN, "namaFile", "denah-lokasi.gif", "typeFile", "gif", "nip", "10006",
                "fileSize", "1", "images", GIF);
        swipeInbox(7);
        // DetailSurat is the older copy of DetailSuratNew and takes the same extras.
        Intent intent = openFromInbox("Undangan pelatihan pelayanan pelanggan").setClass(app, DetailSurat.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final DetailSurat detail = Robolectric.buildActivity(DetailSurat.class, intent).setup().get();
        final ListView files = (ListView) detail.findViewById(R.id.listView);
        waitFor("the attachment list", () -> rowCount(files) == 2);

        final ListAdapter first = files.getAdapter();
        click(detail, R.id.imgLoadLampiran);
        // A new adapter object shows that the reload icon rebuilt the list.
        waitFor("the reloaded list", () -> files.getAdapter() != first);
        // After the reload the list still holds two files, so the reload replaced the list and did
        // not add to it.
        assertEquals(Arrays.asList("[1kB] undangan-pelatihan.pdf", "[1kB] denah-lokasi.gif"), rowTexts(files, R.id.txtFilename));

        tap(files, 1);
        Intent opened = nextStarted(detail);
        File saved = new File(Environment.getExternalStorageDirectory(), "EOFFICE/surat/" + UNDANGAN + "/denah-lokasi.gif");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // This screen passes a plain file Uri, while DetailSuratNew and DetailSuratPolos use
        // FileProvider.
        assertEquals(Uri.fromFile(saved), opened.getData());
        assertEquals("image/gif", opened.getType());

        server.stop();
        // With the server stopped, tapping the PDF has to fail; tapWhileServerIsDown does that tap
        // and checks the outcome.
        tapWhileServerIsDown(detail, files, 0);
    }

    @Test
    public void outboxSwipeListsTheSentLetterPerRecipientAndATapOpensItWithItsAttachments() throws Exception {
        // The attachment the app uploaded after sending the letter.
        post("uploadFileToFolder", "key_id", ATK, "namaFile", "daftar-atk.txt", "typeFile", "txt", "nip", "10001",
                "fileSize", "1", "images", Base64.encodeToString("Kertas A4 10 rim".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // The outbox opens with no rows; it lists nothing until a swipe.
        open(R.id.ic_outbox, OutboxFragment.class, 0);

        swipe(section().getView());
        waitForRows(2);
        // The same letter gives one row per recipient.
        assertEquals(Arrays.asList("Agus Wijaya (Kepala Bagian Teknik)", "Siti Rahmawati (Kepala Bagian Keuangan)"),
                rowTexts(list(), R.id.txtNama));
        assertEquals("Terdapat 1 Lampiran File", rowText(list(), 1, R.id.txtLampiran));

        tap(list(), 1);
        Intent intent = nextStarted(home.get());
        assertEquals(DetailSuratPolos.class.getName(), intent.getComponent().getClassName());
        // For an outbox row, nip_pengirim carries the recipient's NIP (10002), not the sender's.
        assertEquals("10002", intent.getStringExtra("nip_pengirim"));
        DetailSuratPolos detail = Robolectric.buildActivity(DetailSuratPolos.class, intent).setup().get();
        // This screen puts the "Surat Keluar Nomor : " prefix before the letter number in the
        // subtitle.
        assertEquals("Surat Keluar Nomor : 015/ND/UMUM/2024", ((Toolbar) detail.findViewById(R.id.toolbar)).getSubtitle());
        assertEquals("Siti Rahmawati", text(detail, R.id.txtNama));
        assertEquals("Pengadaan alat tulis kantor", text(detail, R.id.txtPerihal));
        final ListView files = (ListView) detail.findViewById(R.id.listView);
        waitFor("the attachment list", () -> rowCount(files) == 1);
        assertEquals("[1kB] daftar-atk.txt", rowText(files, 0, R.id.txtFilename));

        // The reload icon shows the list afresh, not a second copy of it.
        final ListAdapter first = files.getAdapter();
        click(detail, R.id.imgLoadLampiran);
        waitFor("the reloaded list", () -> files.getAdapter() != first);
        // The reload gives a new adapter that still has one row, not two.
        assertEquals(1, rowCount(files));
    }

    @Test
    public void outboxDetailOpensAnAttachmentOfAnyTypeAndReportsAFailedDownload() throws Exception {
        // Uploading the GIF before the text file makes it the first attachment row, as asserted
        // below.
        post("uploadFileToFolder", "key_id", ATK, "namaFile", "denah-gudang.gif", "typeFile", "gif", "nip", "10001",
                "fileSize", "1", "images", GIF);
        post("uploadFileToFolder", "key_id", ATK, "namaFile", "daftar-atk.txt", "typeFile", "txt", "nip", "10001",
                "fileSize", "1", "images", Base64.encodeToString("Kertas A4 10 rim".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Activities are registered for both types so either attachment's ACTION_VIEW Intent can
        // resolve.
        addViewer(new ComponentName("org.example.gallery", "org.example.gallery.ViewActivity"), "image/gif");
        addViewer(new ComponentName("org.example.text", "org.example.text.ViewActivity"), "text/plain");
        open(R.id.ic_outbox, OutboxFragment.class, 0);
        swipe(section().getView());
        waitForRows(2);
        tap(list(), 1);
        DetailSuratPolos detail = Robolectric.buildActivity(DetailSuratPolos.class, nextStarted(home.get())).setup().get();
        final ListView files = (ListView) detail.findViewById(R.id.listView);
        waitFor("the attachment list", () -> rowCount(files) == 2);
        assertEquals(Arrays.asList("[1kB] denah-gudang.gif", "[1kB] daftar-atk.txt"), rowTexts(files, R.id.txtFilename));

        tap(files, 0);
        Intent opened = nextStarted(detail);
        File saved = new File(Environment.getExternalStorageDirectory(), "EOFFICE/surat/" + ATK + "/denah-gudang.gif");
        // The GIF is opened through FileProvider here, unlike in DetailSurat.
        assertEquals(FileProvider.getUriForFile(app, "EOFFICE", saved), opened.getData());
        assertEquals("image/gif", opened.getType());

        server.stop();
        // With the server stopped, tapping the text file has to fail; tapWhileServerIsDown checks
        // the outcome.
        tapWhileServerIsDown(detail, files, 1);
    }

    @Test
    public void readItemsListTheReadLettersSearchFiltersThemAndASwipeSendsTheLocation() throws Exception {
        // Budi marked the finance report read on another device.
        post("tandaiTerbaca", "nip", "10001", "key_id", LAPORAN);
        // Because the report was marked read on the server first, the inbox swipe lists six
        // letters and the read items hold two.
        swipeInbox(6);
        open(R.id.ic_read, ReadItemsFragment.class, 2);
        // The read items are listed with the memo first.
        assertEquals(Arrays.asList("Kehadiran rapat direksi", "Laporan keuangan triwulan II"), rowTexts(list(), R.id.txtPerihal));

        final Toolbar toolbar = (Toolbar) home.get().findViewById(R.id.toolbar);
        waitFor("the search item", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("keuangan", true);
        waitForRows(1);
        assertEquals("Laporan keuangan triwulan II", rowText(list(), 0, R.id.txtPerihal));

        // Fixes the device location that the read-items swipe sends.
        locateDeviceAt(-7.4478, 112.7183);
        swipe(section().getView());
        waitFor("the location on the server", () -> server.lastFields("kirimLokasi") != null);
        Map<String, String> sent = server.lastFields("kirimLokasi");
        assertEquals("10001", sent.get("nip"));
        // The coordinates arrive as decimal strings with the same digits.
        assertEquals("-7.4478", sent.get("lat"));
        assertEquals("112.7183", sent.get("lon"));
        // After the swipe, both read letters are listed again even though a query was entered.
        waitForRows(2);
    }

    @Test
    public void laterSwipesFetchOnlyNewerLettersSoNoneIsListedTwice() throws Exception {
        swipeInbox(7);
        // Posts a new letter from 10002 to 10001 on the server, for the second inbox swipe to
        // find.
        post("kirimEoffice", "username", "10002", "key_id", "171800000000010002", "penerima", "[{\"nip\":\"10001\"}]",
                "jenis", "ND", "kirim", "1", "perihal", "Rapat anggaran 2025", "isi", "Rapat anggaran hari Senin.", "memo", "-");
        swipe(section().getView());
        // Eight rows: the seven stored letters plus the new one, with no repeats.
        waitForRows(8);
        // The second swipe sends uniqe_id "12", so the server returns only the new letter.
        assertEquals("12", server.lastFields("getAllInbox").get("uniqe_id"));
        assertEquals("Rapat anggaran 2025", rowText(list(), 0, R.id.txtPerihal));

        open(R.id.ic_outbox, OutboxFragment.class, 0);
        swipe(section().getView());
        waitForRows(2);
        // Settling makes sure the first outbox reply's work is done before its adapter is
        // captured.
        settle();
        final ListAdapter before = list().getAdapter();
        swipe(section().getView());
        // A new adapter marks that the second reply has been handled.
        waitFor("the second outbox reply", () -> list().getAdapter() != before);
        // The second outbox swipe sends uniqe_id "15".
        assertEquals("15", server.lastFields("getAllOutbox").get("uniqe_id"));
        // The second outbox reply leaves the same two rows, so no letter is listed twice.
        assertEquals(2, rowCount(list()));

        // Opened again, the section shows the stored letters of this user at once.
        open(R.id.ic_inbox, InboxFragment.class, 8);
        open(R.id.ic_outbox, OutboxFragment.class, 2);
    }
}
