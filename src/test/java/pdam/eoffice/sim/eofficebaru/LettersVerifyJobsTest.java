package pdam.eoffice.sim.eofficebaru;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

/** Jobs J14-J16: the letters that are verified or rated (KPI, SIWO, minutes), opened from the inbox. */
public class LettersVerifyJobsTest extends JobTestBase {

    private HomeActivity home;

    /** Budi's inbox after a swipe; the row of that jenis is tapped. Returns the Intent the inbox starts. */
    private Intent openFromInbox(final String jenis) throws Exception {
        loggedInAs("10001", "Budi Santoso");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        swipe(home.findViewById(R.id.content_frame));
        final ListView list = (ListView) home.findViewById(R.id.listViewInbox);
        final int[] row = new int[1];
        waitFor("the " + jenis + " row", () -> (row[0] = rowOf(list, jenis)) >= 0);
        shadowOf(list).performItemClick(row[0]);
        return nextStarted(home);
    }

    private static int rowOf(ListView list, String jenis) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if (jenis.equals(c.getString(c.getColumnIndexOrThrow("jenis")))) return i;
        }
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the owner's local letter has left the inbox and is among the read items. */
    private boolean handledLocally(String keyId) {
        EofficeModel model = new EofficeModel(app).open();
        return !contains(model.fetchAllInbox("10001", "0"), keyId) && contains(model.fetchAllReadItems("10001", ""), keyId);
    }

    private static boolean contains(Cursor c, String keyId) {
        try {
            while (c.moveToNext()) if (keyId.equals(c.getString(c.getColumnIndexOrThrow("key_id")))) return true;
            return false;
        } finally {
            c.close();
        }
    }

    /** The stand-in's reply to a request as the app sends them (POST form fields), or to a GET when no fields are given. */
    private static String ask(String url, String... fields) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (fields.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject api(String endpoint, String... fields) throws Exception {
        return new JSONObject(ask(PDAMConstants.URL_PUBLIC + endpoint, fields)).getJSONObject("response");
    }

    /** The confirm dialog the last tap opened: its positive button is pressed. */
    private static Dialog confirm(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(message, text(d.getWindow().getDecorView(), R.id.txtMessage));
        d.findViewById(R.id.btnPositif).performClick();
        return d;
    }

    @Test
    public void j14KpiLetterIsVerified() throws Exception {
        Intent in = openFromInbox("LAPORAN KPI");
        assertEquals(DetailSuratKPI.class.getName(), in.getComponent().getClassName());
        final String keyId = in.getStringExtra("key_id");
        final DetailSuratKPI kpi = Robolectric.buildActivity(DetailSuratKPI.class, in).setup().get();

        assertEquals("LAPORAN KPI", ((Toolbar) kpi.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals("Dewi Lestari", text(kpi.getWindow().getDecorView(), R.id.txtNama));
        assertEquals("Kepala Bagian Hubungan Langganan", text(kpi.getWindow().getDecorView(), R.id.txtJabatan));
        assertEquals("Laporan KPI Bagian Hubungan Langganan Juni 2024", text(kpi.getWindow().getDecorView(), R.id.txtPerihal));
        final ListView files = (ListView) kpi.findViewById(R.id.listView);
        waitFor("the attachments", () -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        assertTrue(text(files.getAdapter().getView(0, null, files), R.id.txtFilename).endsWith("kB] kpi-hublang-juni-2024.pdf"));

        click(kpi.getWindow().getDecorView(), R.id.fab);
        confirm("Apakah anda akan memverifikasi KPI ?");
        waitFor("the screen to close", kpi::isFinishing);

        assertEquals("Verifikasi KPI berhasil disimpan", ShadowToast.getTextOfLatestToast());
        assertTrue(handledLocally(keyId));
        Map<String, String> sent = server.lastFields("verifikasiSuratKPINew");
        assertEquals("10001", sent.get("username"));
        assertEquals(keyId, sent.get("id"));
        assertTrue(api("verifikasiSuratKPINew", "username", "10001", "id", keyId).getString("message")
                .startsWith("KPI sudah diverifikasi pada "));
    }

    @Test
    public void inboxOpensTugasKpiAsKpiTask() throws Exception {
        Intent in = openFromInbox("TUGAS KPI");
        assertEquals(DetailSuratKPI.class.getName(), in.getComponent().getClassName());
        assertEquals("tug", in.getStringExtra("kpi"));
        DetailSuratKPI kpi = Robolectric.buildActivity(DetailSuratKPI.class, in).setup().get();
        assertEquals("TUGAS KPI", ((Toolbar) kpi.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    @Test
    public void j15SiwoWorkIsRated() throws Exception {
        Intent in = openFromInbox("NOTIF SIWO");
        assertEquals(DetailSuratSiwo.class.getName(), in.getComponent().getClassName());
        final String keyId = in.getStringExtra("key_id");
        final DetailSuratSiwo siwo = Robolectric.buildActivity(DetailSuratSiwo.class, in).setup().get();
        View screen = siwo.getWindow().getDecorView();

        assertEquals("SIWO/2024/0007", text(screen, R.id.txtNoPe));
        assertEquals("Agus Wijaya (Kepala Bagian Teknik)", text(screen, R.id.txtNama));
        final ListView photos = (ListView) siwo.findViewById(R.id.listView);
        waitFor("the work-order photos", () -> photos.getAdapter() != null && photos.getAdapter().getCount() == 3);
        final View first = photos.getAdapter().getView(0, null, photos);
        assertEquals("sebelum-perbaikan.jpg", text(first, R.id.txtFilename));
        waitFor("the first photo", () -> ((ImageView) first.findViewById(R.id.imgDokumen)).getDrawable() != null
                && ((ImageView) first.findViewById(R.id.imgDokumen)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // A good rating asks for no comment; BATAL sends nothing.
        click(screen, R.id.btnPuas);
        Dialog good = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, good.findViewById(R.id.layoutKomentar).getVisibility());
        good.findViewById(R.id.btnNegatif).performClick();
        assertFalse(good.isShowing());

        click(screen, R.id.btnTidakPuas);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, rate.findViewById(R.id.layoutKomentar).getVisibility());
        assertEquals("KIRIM", ((TextView) rate.findViewById(R.id.btnPositif)).getText().toString());
        ((EditText) rate.findViewById(R.id.edKomentar)).setText("Masih ada rembesan di sambungan");
        assertNull(server.lastFields("kirimNilai"));
        rate.findViewById(R.id.btnPositif).performClick();

        final Dialog[] thanks = new Dialog[1];
        waitFor("the thank-you dialog", () -> (thanks[0] = ShadowDialog.getLatestDialog()) != rate
                && thanks[0] instanceof AlertDialog && thanks[0].isShowing());
        assertEquals("Terimaksih telah menilai pekerjaan kami.", text(thanks[0].getWindow().getDecorView(), android.R.id.message));
        Map<String, String> sent = server.lastFields("kirimNilai");
        assertEquals("SIWO/2024/0007", sent.get("nomor"));
        assertEquals("050", sent.get("nilai"));
        assertEquals("Masih ada rembesan di sambungan", sent.get("komentar"));
        assertEquals(keyId, sent.get("key_id"));
        assertEquals("1", api("setTanggalRespon", "nip", "10001", "key_id", keyId).getString("dibaca"));
        assertTrue(handledLocally(keyId));

        ((AlertDialog) thanks[0]).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("the screen to close", siwo::isFinishing);
    }

    @Test
    public void j16MinutesAreVerified() throws Exception {
        Intent in = openFromInbox("NOTIF NOTULEN");
        assertEquals(DetailSuratNotulen.class.getName(), in.getComponent().getClassName());
        final String keyId = in.getStringExtra("key_id");
        String link = in.getStringExtra("link");
        assertEquals(PDAMConstants.URL_PUBLIC + "verifikasiNotulen/NOT~2024~0012/10001", link);
        final DetailSuratNotulen notulen = Robolectric.buildActivity(DetailSuratNotulen.class, in).setup().get();

        assertEquals(link, shadowOf((WebView) notulen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(ask(link).contains("Budi Santoso: belum memverifikasi notulen ini."));
        assertEquals(View.VISIBLE, notulen.findViewById(R.id.contentVerfikasi).getVisibility());

        click(notulen.getWindow().getDecorView(), R.id.btnVerifikasi);
        confirm("Apakah anda akan memverifikasi ?");
        waitFor("the screen to close", notulen::isFinishing);

        Map<String, String> sent = server.lastFields("verifikasiNotulen");
        assertEquals("1", sent.get("verifikasi"));
        assertEquals(keyId, sent.get("key_id"));
        assertTrue(ask(link).contains("Budi Santoso: sudah memverifikasi notulen ini."));
        assertTrue(handledLocally(keyId));
    }

    @Test
    public void minutesFromNotulaListAreNotVerified() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.ic_notula));
        final ListView[] list = new ListView[1];
        waitFor("the minutes list", () -> (list[0] = (ListView) home.findViewById(R.id.listViewInbox)).getAdapter() != null
                && list[0].getAdapter().getCount() > 0);
        shadowOf(list[0]).performItemClick(0);
        Intent in = nextStarted(home);
        assertEquals("1", in.getStringExtra("is_draft"));
        DetailSuratNotulen notulen = Robolectric.buildActivity(DetailSuratNotulen.class, in).setup().get();

        // The verify bar is hidden for these (MinutesJobsTest); a tap that still reaches the button is refused.
        click(notulen.getWindow().getDecorView(), R.id.btnVerifikasi);
        confirm("Apakah anda akan memverifikasi ?");
        waitFor("the refusal", () -> "MOHON MAAF, NOTULEN TIDAK DAPAT DIVERIFIKASI".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.lastFields("verifikasiNotulen"));
        assertFalse(notulen.isFinishing());
    }
}
