/*
 * Opens Budi's inbox, taps the first row whose jenis matches, and builds the detail screen from
 * the Intent the inbox starts, then verifies a KPI letter, rates a SIWO work order and verifies
 * meeting minutes. Each action is checked in three places: the fields the server recorded, the
 * server's own answer to a repeat call or page fetch, and the local database through
 * handledLocally. handledLocally requires the letter to have left the local inbox and to appear
 * among the read items. openFromInbox must run first in every test, since it logs in and fills the
 * home field.
 */
package pdam.eoffice.sim.eofficebaru;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import pdam.eoffice.sim.eofficebaru.activity.DetailSuratKPI;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratNotulen;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratSiwo;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The letters that are verified or rated (KPI, SIWO, minutes), opened from the inbox. */
public class LettersVerifyJobsTest extends JobTestBase {

    /**
     * Set by openFromInbox; holds the home screen that started the detail Intent.
     */
    private HomeActivity home;

    /** Budi's inbox after a swipe; the row of that jenis is tapped. Returns the Intent the inbox starts. */
    private Intent openFromInbox(final String jenis) throws Exception {
        loggedInAs("10001", "Budi Santoso");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        swipe(home.findViewById(R.id.content_frame));
        final ListView list = (ListView) home.findViewById(R.id.listViewInbox);
        final int[] row = new int[1];
        // The one-element array lets the polling lambda report the row it found; the wait keeps
        // polling while rowOf returns -1.
        waitFor("the " + jenis + " row", () -> (row[0] = rowOf(list, jenis)) >= 0);
        tap(list, row[0]);
        return nextStarted(home);
    }

    /**
     * Scans the adapter's items as Cursors and compares their jenis column; returns -1 while no
     * adapter is set or no row matches.
     */
    private static int rowOf(ListView list, String jenis) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if (jenis.equals(c.getString(c.getColumnIndexOrThrow("jenis")))) return i;
        }
        return -1;
    }

    /** Whether the owner's local letter has left the inbox and is among the read items. */
    private boolean handledLocally(String keyId) {
        EofficeModel model = new EofficeModel(app).open();
        // Both lookups match on key_id: null in the inbox and present in the read items means the
        // letter moved.
        return letterColumn(model.fetchAllInbox("10001", "0"), keyId, "key_id") == null
                && letterColumn(model.fetchAllReadItems("10001", ""), keyId, "key_id") != null;
    }

    private static JSONObject api(String endpoint, String... fields) throws Exception {
        // Server answers wrap their payload in a "response" object, which is unwrapped here.
        return new JSONObject(post(endpoint, fields)).getJSONObject("response");
    }

    /** The minutes page the server shows at that address. */
    private static String page(String link) throws Exception {
        // The page bytes are decoded as UTF-8 before the text is searched.
        return new String(download(link), StandardCharsets.UTF_8);
    }

    @Test
    public void kpiLetterIsVerified() throws Exception {
        Intent in = openFromInbox("LAPORAN KPI");
        assertEquals(DetailSuratKPI.class.getName(), in.getComponent().getClassName());
        final String keyId = in.getStringExtra("key_id");
        final DetailSuratKPI kpi = Robolectric.buildActivity(DetailSuratKPI.class, in).setup().get();

        assertEquals("LAPORAN KPI", ((Toolbar) kpi.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals("Dewi Lestari", text(kpi, R.id.txtNama));
        assertEquals("Kepala Bagian Hubungan Langganan", text(kpi, R.id.txtJabatan));
        assertEquals("Laporan KPI Bagian Hubungan Langganan Juni 2024", text(kpi, R.id.txtPerihal));
        final ListView files = (ListView) kpi.findViewById(R.id.listView);
        waitFor("the attachments", () -> rowCount(files) == 1);
        // Only the suffix is compared because the size in the "[..kB]" prefix depends on the
        // served file.
        assertTrue(rowText(files, 0, R.id.txtFilename).endsWith("kB] kpi-hublang-juni-2024.pdf"));
        // The reload icon shows the list afresh, not a second copy of it.
        final ListAdapter first = files.getAdapter();
        click(kpi, R.id.imgLoadLampiran);
        // The reload installs a new adapter; a count still at 1 shows the list was replaced, not
        // doubled.
        waitFor("the reloaded list", () -> files.getAdapter() != first);
        assertEquals(1, rowCount(files));

        click(kpi, R.id.fab);
        assertEquals("Apakah anda akan memverifikasi KPI ?", confirm());
        waitFor("the screen to close", kpi::isFinishing);

        assertEquals("Verifikasi KPI berhasil disimpan", ShadowToast.getTextOfLatestToast());
        assertTrue(handledLocally(keyId));
        Map<String, String> sent = server.lastFields("verifikasiSuratKPINew");
        assertEquals("10001", sent.get("username"));
        assertEquals(keyId, sent.get("id"));
        // A second call for the same letter reports that it was already verified, which proves the
        // first call took effect.
        assertTrue(api("verifikasiSuratKPINew", "username", "10001", "id", keyId).getString("message")
                .startsWith("KPI sudah diverifikasi pada "));
    }

    @Test
    public void kpiAttachmentThatFailsToDownloadIsReportedAndNotOpened() throws Exception {
        Intent in = openFromInbox("LAPORAN KPI");
        // Both storage permissions are granted so the tap reaches the download instead of a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final DetailSuratKPI kpi = Robolectric.buildActivity(DetailSuratKPI.class, in).setup().get();
        final ListView files = (ListView) kpi.findViewById(R.id.listView);
        waitFor("the attachments", () -> rowCount(files) == 1);

        server.stop();
        tapWhileServerIsDown(kpi, files, 0);
    }

    @Test
    public void inboxOpensTugasKpiAsKpiTask() throws Exception {
        Intent in = openFromInbox("TUGAS KPI");
        assertEquals(DetailSuratKPI.class.getName(), in.getComponent().getClassName());
        // The inbox marks a TUGAS KPI row with the kpi extra "tug", and the KPI screen takes its
        // subtitle from it.
        assertEquals("tug", in.getStringExtra("kpi"));
        DetailSuratKPI kpi = Robolectric.buildActivity(DetailSuratKPI.class, in).setup().get();
        assertEquals("TUGAS KPI", ((Toolbar) kpi.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    @Test
    public void siwoWorkIsRated() throws Exception {
        Intent in = openFromInbox("NOTIF SIWO");
        assertEquals(DetailSuratSiwo.class.getName(), in.getComponent().getClassName());
        final String keyId = in.getStringExtra("key_id");
        final DetailSuratSiwo siwo = Robolectric.buildActivity(DetailSuratSiwo.class, in).setup().get();

        assertEquals("SIWO/2024/0007", text(siwo, R.id.txtNoPe));
        assertEquals("Agus Wijaya (Kepala Bagian Teknik)", text(siwo, R.id.txtNama));
        final ListView photos = (ListView) siwo.findViewById(R.id.listView);
        waitFor("the work-order photos", () -> rowCount(photos) == 3);
        // The first row is built directly from the adapter so its image view can be watched.
        final View first = photos.getAdapter().getView(0, null, photos);
        assertEquals("sebelum-perbaikan.jpg", text(first, R.id.txtFilename));
        // The photo counts as loaded once the view holds a Picasso drawable.
        waitFor("the first photo", () -> ((ImageView) first.findViewById(R.id.imgDokumen)).getDrawable() != null
                && ((ImageView) first.findViewById(R.id.imgDokumen)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // A good rating asks for no comment; BATAL sends nothing.
        click(siwo, R.id.btnPuas);
        Dialog good = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, good.findViewById(R.id.layoutKomentar).getVisibility());
        // The negative button closes the good-rating dialog without sending anything.
        good.findViewById(R.id.btnNegatif).performClick();
        assertFalse(good.isShowing());

        click(siwo, R.id.btnTidakPuas);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, rate.findViewById(R.id.layoutKomentar).getVisibility());
        ((EditText) rate.findViewById(R.id.edKomentar)).setText("Masih ada rembesan di sambungan");
        // Filling in the comment sends nothing; only the positive button submits the rating.
        assertNull(server.lastFields("kirimNilai"));
        rate.findViewById(R.id.btnPositif).performClick();

        final Dialog[] thanks = new Dialog[1];
        // The wait needs a new AlertDialog, distinct from the rating dialog, because the rating
        // dialog could still be the latest one.
        waitFor("the thank-you dialog", () -> (thanks[0] = ShadowDialog.getLatestDialog()) != rate
                && thanks[0] instanceof AlertDialog && thanks[0].isShowing());
        assertEquals("Terimaksih telah menilai pekerjaan kami.", text(thanks[0], android.R.id.message));
        Map<String, String> sent = server.lastFields("kirimNilai");
        assertEquals("SIWO/2024/0007", sent.get("nomor"));
        // The not-satisfied button sends nilai "050" along with the typed comment.
        assertEquals("050", sent.get("nilai"));
        assertEquals("Masih ada rembesan di sambungan", sent.get("komentar"));
        assertEquals(keyId, sent.get("key_id"));
        assertEquals("10003", sent.get("username"));
        assertTrue(handledLocally(keyId));
        assertEquals("1", serverStatus(keyId));

        ((AlertDialog) thanks[0]).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("the screen to close", siwo::isFinishing);
    }

    @Test
    public void minutesAreVerified() throws Exception {
        Intent in = openFromInbox("NOTIF NOTULEN");
        assertEquals(DetailSuratNotulen.class.getName(), in.getComponent().getClassName());
        final String keyId = in.getStringExtra("key_id");
        String link = in.getStringExtra("link");
        // The minutes link is the public verification address with the minutes number and the
        // user's id.
        assertEquals(PDAMConstants.URL_PUBLIC + "verifikasiNotulen/NOT~2024~0012/10001", link);
        final DetailSuratNotulen notulen = Robolectric.buildActivity(DetailSuratNotulen.class, in).setup().get();

        assertEquals(link, shadowOf((WebView) notulen.findViewById(R.id.webView)).getLastLoadedUrl());
        // Before verification the served page lists Budi as not having verified.
        assertTrue(page(link).contains("Budi Santoso: belum memverifikasi notulen ini."));
        assertEquals(View.VISIBLE, notulen.findViewById(R.id.contentVerfikasi).getVisibility());

        click(notulen, R.id.btnVerifikasi);
        assertEquals("Apakah anda akan memverifikasi ?", confirm());
        waitFor("the screen to close", notulen::isFinishing);

        Map<String, String> sent = server.lastFields("verifikasiNotulen");
        assertEquals("1", sent.get("verifikasi"));
        assertEquals(keyId, sent.get("key_id"));
        // The same page, fetched again, shows the verification recorded by the server.
        assertTrue(page(link).contains("Budi Santoso: sudah memverifikasi notulen ini."));
        assertTrue(handledLocally(keyId));
    }
}
