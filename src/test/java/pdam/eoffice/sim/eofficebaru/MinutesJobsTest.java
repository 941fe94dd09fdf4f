/*
 * Drives the minutes list and detail, the attendance section and the update screen through
 * Robolectric against the local HTTP server that the base class exposes as server. Each test
 * checks what reaches the screen and which fields each request carried. Most tests set the
 * logged-in user, build the activity, open a drawer section through the shared helpers, then wait
 * on a condition before asserting, because replies are handled after the request goes out. One
 * test rebinds the server's port to a fixed JSON reply so that empty and null sections can be
 * tried.
 */
package pdam.eoffice.sim.eofficebaru;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import pdam.eoffice.sim.eofficebaru.activity.DetailNotula;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratNotulen;
import pdam.eoffice.sim.eofficebaru.activity.PembaharuanVersiApp;
import pdam.eoffice.sim.eofficebaru.fragments.AbsensiFragment;
import pdam.eoffice.sim.eofficebaru.fragments.NotulaFragment;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The minutes list and detail, today's attendance and the update screen. */
public class MinutesJobsTest extends JobTestBase {

    /** The drawer's minutes list, a search, and a tap that opens the minutes page to read. */
    @Test
    public void minutesListSearchAndTapOpensTheMinutesPage() throws Exception {
        // Logging in first matters because notulaList checks that the list request carried 10001
        // as its username field.
        loggedInAs("10001", "Budi Santoso");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = notulaList(home);
        // Two rows are expected, and row 0 is NOT/2024/0012, the same minutes the detail test
        // opens from this list.
        assertEquals(2, list.getCount());
        assertEquals("Rudi Hartono", rowText(list, 0, R.id.txtNama));
        assertEquals("Notulen Rapat NOT/2024/0012", rowText(list, 0, R.id.txtJenis));
        assertEquals("Tempat rapat Ruang Rapat Direksi", rowText(list, 0, R.id.txtPerihal));
        // The attachment line counts photos: row 0 has two, matching the two captions in its
        // detail's photo list, while the search result below shows a dash.
        assertEquals("Terdapat 2 dokumentasi rapat", rowText(list, 0, R.id.txtLampiran));

        // The search view is the action view of action_search in the toolbar menu, and setQuery
        // with submit true sends a new getNotula request carrying the keyword.
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("kepegawaian", true);
        // The wait checks the nomor of row 0 as well as the count, so it holds only once the
        // search reply has replaced the list.
        waitFor("the search result", () -> list.getCount() == 1
                && "NOT/2024/0009".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("nomor")));
        assertEquals("kepegawaian", server.lastFields("getNotula").get("keyword"));
        // A verified row puts its verification time into the memo field.
        assertEquals("Sudah diverifikasi 2024-05-21 09:00:00", rowText(list, 0, R.id.txtMemo));
        assertEquals("-", rowText(list, 0, R.id.txtLampiran));

        tap(list, 0);
        Intent next = nextStarted(home);
        assertEquals(DetailSuratNotulen.class.getName(), next.getComponent().getClassName());
        // The expected link is URL_PUBLIC plus verifikasiNotulen, the nomor with each slash turned
        // into a tilde (NOT/2024/0009 becomes NOT~2024~0009) and a trailing 10006.
        String link = PDAMConstants.URL_PUBLIC + "verifikasiNotulen/NOT~2024~0009/10006";
        assertEquals(link, next.getStringExtra("link"));
        assertEquals("1", next.getStringExtra("is_draft"));
        DetailSuratNotulen reader = Robolectric.buildActivity(DetailSuratNotulen.class, next).setup().get();
        // The reader loads exactly the link extra into its WebView, and with these extras it keeps
        // the verification area hidden.
        assertEquals(link, shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, reader.findViewById(R.id.contentVerfikasi).getVisibility());
    }

    /** The detail of a minutes row fills each section into its own list, photos included (on a phone-sized screen). */
    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void minutesDetailShowsEachSectionInItsOwnList() throws Exception {
        // The list is filled first so that the detail intent can copy a real row instead of
        // hand-built extras.
        loggedInAs("10001", "Budi Santoso");
        ListView list = notulaList(Robolectric.buildActivity(HomeActivity.class).setup().get());
        Intent in = new Intent(app, DetailNotula.class);
        // Every key of row 0's map becomes a string extra. The cast assumes that every value in
        // the row map is a String.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) list.getItemAtPosition(0)).entrySet()) {
            in.putExtra((String) e.getKey(), (String) e.getValue());
        }
        DetailNotula detail = Robolectric.buildActivity(DetailNotula.class, in).setup().get();
        assertEquals("NOT/2024/0012", text(detail, R.id.txtNomor));
        assertEquals("Rudi Hartono", text(detail, R.id.txtPemimpinRapat));
        ListView kesimpulan = (ListView) detail.findViewById(R.id.lViewKesimpulan);
        // The conclusions list's adapter being set is taken as the sign that the getDetailNotula
        // reply has been applied.
        waitFor("the minutes' content", () -> kesimpulan.getAdapter() != null);
        // The detail request is keyed by the nomor extra copied from the row.
        assertEquals("NOT/2024/0012", server.lastFields("getDetailNotula").get("nomor"));

        // The opening section has one row and each of the other text sections has two, each
        // checked under the label just above its list.
        assertSection(detail, R.id.lViewPembukaan, "Pembukaan", "Rapat dibuka oleh Direktur Utama pukul 09.00.");
        assertSection(detail, R.id.lViewPokok, "Pokok Bahasan",
                "Capaian pendapatan triwulan II sebesar 96 persen dari target.", "Tingkat kehilangan air turun menjadi 28 persen.");
        assertSection(detail, R.id.lViewBahasan, "Tanya Jawab",
                "Bagian Teknik mengusulkan penambahan tim deteksi kebocoran.",
                "Bagian Keuangan menanyakan sumber dana penggantian meter.");
        assertSection(detail, R.id.lViewKesimpulan, "Kesimpulan",
                "Tim deteksi kebocoran ditambah dua orang mulai Juli.", "Penggantian meter dianggarkan pada triwulan IV.");
        // Photo rows show their captions in the same txtNama field that text rows use.
        assertSection(detail, R.id.lViewFoto, "Foto", "Suasana rapat", "Paparan kinerja triwulan II");
        ListView foto = (ListView) detail.findViewById(R.id.lViewFoto);
        // The photo list must be both shown and taller than zero, so rows that load into a list
        // with no height still fail here.
        waitFor("the photo list on screen", () -> foto.isShown() && foto.getHeight() > 0);
    }

    /** A section that the server sends empty or as null leaves its own list empty; the other sections still show. */
    @Test
    public void minutesDetailWithAnEmptyOrNullSectionShowsTheOthers() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        // This reply covers every empty shape: an empty string, a JSON null, an empty array and
        // null photos, with only getPembukaan carrying a row. The app gets this reply whatever
        // path it requests.
        HttpServer other = answerEveryRequestWith("{\"response\":{\"pokokBahasan\":\"\",\"tanyaJawab\":null,"
                + "\"getPembukaan\":[{\"pembukaan\":\"Rapat dibuka oleh Kepala Bagian Teknik.\"}],\"kesimpulan\":[],\"foto\":null}}");
        // The finally block stops the replacement server so its port is released even when an
        // assertion fails.
        try {
            // Only nomor is passed, so this test needs no list screen.
            Intent in = new Intent(app, DetailNotula.class).putExtra("nomor", "NOT/2024/0015");
            DetailNotula detail = Robolectric.buildActivity(DetailNotula.class, in).setup().get();
            ListView foto = (ListView) detail.findViewById(R.id.lViewFoto);
            // The photo adapter is waited on even though foto is null, so a null section must
            // still get an adapter.
            waitFor("the minutes' content", () -> foto.getAdapter() != null);
            // With no rows given, assertSection requires a non-null adapter that holds zero rows.
            assertSection(detail, R.id.lViewPokok, "Pokok Bahasan");
            assertSection(detail, R.id.lViewBahasan, "Tanya Jawab");
            assertSection(detail, R.id.lViewPembukaan, "Pembukaan", "Rapat dibuka oleh Kepala Bagian Teknik.");
            assertSection(detail, R.id.lViewKesimpulan, "Kesimpulan");
            assertSection(detail, R.id.lViewFoto, "Foto");
        } finally {
            other.stop(0);
        }
    }

    /** Today's attendance of the user: status, times and the up icon. */
    @Test
    public void attendanceShowsTodaysRecord() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        View root = absensi();
        // HADIR in the status text is the first sign that the getAbsensi reply was applied.
        waitFor("the attendance", () -> "HADIR".equals(text(root, R.id.txtKeterangan)));
        assertEquals("10001", server.lastFields("getAbsensi").get("nip"));
        assertEquals("07:21", text(root, R.id.txtJamDatang));
        assertEquals("16:05", text(root, R.id.txtJamPulang));
        ImageView status = (ImageView) root.findViewById(R.id.imgStatus);
        // The icon is waited on separately from the text. Comparing its pixels with both ic_up and
        // ic_down shows that the up icon was chosen, not just some bitmap.
        waitFor("the status icon", () -> status.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) status.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_up)));
        assertFalse(((BitmapDrawable) status.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_down)));
    }

    /** The user leaves the attendance before its reply (no record today) arrives; the reply finds no screen. */
    @Test
    public void attendanceLeftBeforeItsReplyArrives() throws Exception {
        // User 10004 has no record today, the same case that produces the retry dialog in the test
        // below.
        loggedInAs("10004", "Dewi Lestari");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        NavigationView drawer = (NavigationView) home.get().findViewById(R.id.nav_view);
        // Selecting the menu item directly and running pending transactions attaches the
        // attendance fragment at once, which sends getAbsensi.
        home.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.ic_absensi));
        home.get().getFragmentManager().executePendingTransactions();
        // The home screen is torn down before the reply is handled, so the test fails if handling
        // that late reply throws.
        home.pause().stop().destroy();
        waitForReplies();
        // The nip check proves the request went out before the teardown.
        assertEquals("10004", server.lastFields("getAbsensi").get("nip"));
    }

    /** A user with no record today (the server's success "0") gets the retry dialog; retry asks again. */
    @Test
    public void attendanceWithoutRecordOffersRetry() throws Exception {
        loggedInAs("10004", "Dewi Lestari");
        View root = absensi();
        // A reply with no record opens the retry dialog.
        waitFor("the retry dialog", () -> retryDialog() != null);
        assertEquals("Mohon maaf. Gagal mengambil data. Mohon Ulangi", text(retryDialog(), R.id.txtMessage));
        // trim lets a whitespace-only arrival time count as blank.
        assertEquals("", text(root, R.id.txtJamDatang).trim());

        // Keeping the first dialog lets the wait below tell a new dialog from the one just
        // dismissed.
        Dialog first = retryDialog();
        first.findViewById(R.id.btnPositif).performClick();
        assertFalse(first.isShowing());
        // A second, different dialog shows that the retry sent another request and got another
        // reply.
        waitFor("the retry's dialog", () -> retryDialog() != null && retryDialog() != first);
        assertEquals("10004", server.lastFields("getAbsensi").get("nip"));
    }

    /** The update screen shows both versions, downloads the APK to external storage and opens it. */
    @Test
    public void updateScreenDownloadsAndOpensTheApk() throws Exception {
        // The name extra sets the file name on external storage, and the link points at the APK
        // being served.
        String link = PDAMConstants.URL_SERVER + "/e-office-new/file/apk/eoffice-1.0.apk";
        Intent in = new Intent(app, PembaharuanVersiApp.class).putExtra("link", link).putExtra("name", "eoffice-1.0.apk")
                .putExtra("version", "1.1").putExtra("keterangan", "Perbaikan daftar notula");
        PembaharuanVersiApp update = Robolectric.buildActivity(PembaharuanVersiApp.class, in).setup().get();
        assertEquals("1.1", text(update, R.id.txtVerUpdate));
        // The device version shows APP_VERSION from the build, not any extra.
        assertEquals(PDAMConstants.APP_VERSION, text(update, R.id.txtVerDevice));
        assertEquals("Perbaikan daftar notula", text(update, R.id.txtKeterangan));

        click(update, R.id.btnDownload);
        // The activity finishing marks the end of the download and the start of the install
        // intent.
        waitFor("the download to finish", update::isFinishing);
        File apk = new File(Environment.getExternalStorageDirectory(), "eoffice-1.0.apk");
        // The saved file must match the served bytes exactly, fetched a second time through
        // download for the comparison.
        assertArrayEquals(download(link), Files.readAllBytes(apk.toPath()));
        Intent open = nextStarted(update);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        // Here the install intent gets a file Uri for the saved APK, not a content Uri.
        assertEquals(Uri.fromFile(apk), open.getData());
    }

    /**
     * A download of the 1.2 link is expected to fail. The screen must stay open, start nothing,
     * show the slow-connection toast and leave no file behind.
     */
    @Test
    public void updateDownloadThatFailsSaysSoAndOpensNothing() throws Exception {
        Intent in = new Intent(app, PembaharuanVersiApp.class).putExtra("name", "eoffice-1.2.apk")
                .putExtra("link", PDAMConstants.URL_SERVER + "/e-office-new/file/apk/eoffice-1.2.apk");
        PembaharuanVersiApp update = Robolectric.buildActivity(PembaharuanVersiApp.class, in).setup().get();
        click(update, R.id.btnDownload);
        waitFor("the failure message", () -> "Koneksi internet anda lambat, mohon ulang kembali".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(update.isFinishing());
        assertNull(shadowOf(update).getNextStartedActivity());
        assertFalse("no partial file is left", new File(Environment.getExternalStorageDirectory(), "eoffice-1.2.apk").exists());
    }

    /**
     * Opens the minutes section, waits until its list has rows and checks that the request's
     * username was 10001, so callers must be logged in as that user.
     */
    private ListView notulaList(HomeActivity home) throws Exception {
        final ListView list = (ListView) openSection(home, R.id.ic_notula, NotulaFragment.class).findViewById(R.id.listViewInbox);
        waitFor("the minutes list", () -> rowCount(list) > 0);
        assertEquals("10001", server.lastFields("getNotula").get("username"));
        return list;
    }

    /**
     * Builds a fresh home screen and returns the attendance section's view.
     */
    private View absensi() throws Exception {
        return openSection(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.ic_absensi, AbsensiFragment.class);
    }

    /** Stops the stand-in and answers every request on its port with that JSON, as a server that sends it would. */
    private HttpServer answerEveryRequestWith(String json) throws Exception {
        // The regular server is stopped first so that its port, read from the eoffice.server
        // property, can be bound again. The app keeps its configured address and reaches this
        // server unchanged.
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1",
                URI.create(System.getProperty("eoffice.server")).getPort()), 0);
        // The root context matches every request path.
        other.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is the UTF-8 byte count rather than the string length, so non-ASCII text
            // is still sent in full.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        return other;
    }

    /** The latest dialog if it is the attendance's retry prompt and showing, else null. */
    private static Dialog retryDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Requiring btnPositif separates the retry prompt from other dialogs, and isShowing
        // rejects a dismissed dialog that is still the latest one.
        return d != null && d.isShowing() && d.findViewById(R.id.btnPositif) != null ? d : null;
    }

    /** Checks the rows a section's list shows and the label the layout puts above it. */
    private static void assertSection(DetailNotula detail, int listId, String label, String... rows) {
        ListView list = (ListView) detail.findViewById(listId);
        ViewGroup parent = (ViewGroup) list.getParent();
        // The label is the sibling at the list's index minus one, so the layout must keep each
        // label directly before its list.
        assertEquals(label, ((TextView) parent.getChildAt(parent.indexOfChild(list) - 1)).getText().toString());
        assertNotNull(label + " is filled", list.getAdapter());
        // The label doubles as the failure message, and rows are compared in order.
        assertEquals(label, Arrays.asList(rows), rowTexts(list, R.id.txtNama));
    }
}
