/*
 * Drives the travel-order (SPPD) screens end to end under Robolectric. Each test logs in, opens
 * the SPPD section from the home drawer and follows the Intent every screen starts into
 * DetailSPPD, RealisasiKegiatan or RealisasiBiaya, building the next activity from that captured
 * Intent. The helpers chain together: openSppdList stores the HomeActivity in `home`, and
 * openDetail reads it to collect the started Intent, so openDetail only works after openSppdList.
 * Tests check the values shown in views and the form fields the test server recorded through
 * server.lastFields.
 */
package pdam.eoffice.sim.eofficebaru;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Map;

import pdam.eoffice.sim.eofficebaru.activity.DetailSPPD;
import pdam.eoffice.sim.eofficebaru.activity.RealisasiBiaya;
import pdam.eoffice.sim.eofficebaru.activity.RealisasiKegiatan;
import pdam.eoffice.sim.eofficebaru.fragments.SppdFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Travel orders, their activity documentation and their cost realisation. */
public class TravelJobsTest extends JobTestBase {
    /**
     * Set by openSppdList and read by openDetail and by the search test's toolbar lookup; it holds
     * nothing useful before openSppdList has run.
     */
    private HomeActivity home;

    /** Home → drawer "SPPD": the fragment's list once it has loaded. */
    private ListView openSppdList() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) openSection(home, R.id.ic_sppd, SppdFragment.class).findViewById(R.id.listViewInbox);
        // The fragment has no adapter until its data has arrived, so this wait guards every
        // getCount and row read that callers make afterwards.
        waitFor("the SPPD list", () -> list.getAdapter() != null);
        return list;
    }

    /** Taps a row of the SPPD list and opens the detail screen with the Intent the app starts. */
    private DetailSPPD openDetail(ListView list, int position) throws Exception {
        tap(list, position);
        Intent intent = nextStarted(home);
        // Fails fast if the tap opened some other screen; building DetailSPPD from this same
        // Intent gives it the extras the list put there.
        assertEquals(DetailSPPD.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailSPPD.class, intent).setup().get();
    }

    /** The first order of the user (RAB/2024/0031) → btnRealisasiKegiatan → RealisasiKegiatan. */
    private RealisasiKegiatan openKegiatan() throws Exception {
        DetailSPPD detail = openDetail(openSppdList(), 0);
        click(detail, R.id.btnRealisasiKegiatan);
        Intent intent = nextStarted(detail);
        assertEquals(RealisasiKegiatan.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RealisasiKegiatan.class, intent).setup().get();
    }

    /**
     * Passing null as convertView makes the adapter inflate a fresh row, so any position can be
     * read even when the list has never been laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Linear search on the "title" key of each item map, re-reading getCount on every pass. It
     * returns the first match or -1; waits use -1 as "not there yet" and the delete step uses it
     * as "gone". Items that are not Map<String, String> throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Map<String, String>) list.getItemAtPosition(i)).get("title"))) return i;
        }
        return -1;
    }

    @Test
    public void listSearchAndDetailOfTravelOrders() throws Exception {
        ListView list = openSppdList();
        // User 10001 sees two orders, RAB/2024/0031 first and RAB/2024/0035 second.
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("RAB/2024/0031", text(first, R.id.txtNama));
        assertEquals("Jakarta DKI Jakarta", text(first, R.id.txtTujuan));
        assertEquals("Rapat koordinasi nasional perusahaan air minum", text(first, R.id.txtIsi));
        assertEquals("2 Peserta", text(first, R.id.txtPeserta));
        assertEquals("RAB/2024/0035", rowText(list, 1, R.id.txtNama));

        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // The toolbar menu may be inflated after setup, so the test waits for the search item
        // before touching it.
        waitFor("the search action", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // The action view is expanded before the query is set, and setQuery with true submits at
        // once.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Surabaya", true);
        // Both conditions are required, so the wait cannot pass on the old two-row list or on a
        // single row that is not 0035.
        waitFor("the search result", () -> list.getAdapter().getCount() == 1
                && "RAB/2024/0035".equals(rowText(list, 0, R.id.txtNama)));
        // Proves the keyword went to the server as the getSppd "keyword" field rather than being
        // filtered only on the device.
        assertEquals("Surabaya", server.lastFields("getSppd").get("keyword"));

        // After the search, position 0 is RAB/2024/0035, the detail checked below.
        DetailSPPD detail = openDetail(list, 0);
        assertEquals("RAB/2024/0035", ((Toolbar) detail.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals("Rudi Hartono", text(detail, R.id.txtNamaDirAd));
        assertEquals("2 Hari", text(detail, R.id.txtLama));
        assertEquals("24 Juni 2024", text(detail, R.id.txtTglMulai));
        assertEquals("25 Juni 2024", text(detail, R.id.txtTglSelesai));
        assertEquals("Mobil Dinas", text(detail, R.id.txtKendaraan));
        assertEquals("Surabaya, Jawa Timur", text(detail, R.id.txtTujuan));
        assertEquals("Survei jaringan pipa transmisi", text(detail, R.id.txtTujuanPerjalanan));
        assertEquals("Agus Wijaya", text(detail, R.id.txtNamaLeader));
        ListView peserta = (ListView) detail.findViewById(R.id.listView);
        // Three participants are listed; only rows 1 and 2 are checked by name.
        assertEquals(3, peserta.getAdapter().getCount());
        assertEquals("Budi Santoso", rowText(peserta, 1, R.id.txtNama));
        assertEquals("Dewi Lestari", rowText(peserta, 2, R.id.txtNama));
    }

    @Test
    public void addEditAndDeleteActivityDocumentationWithGps() throws Exception {
        // Granted before the screen opens, so the gallery pick runs with the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The new entry's address shows these coordinates as "lat,lng" with a comma and no space.
        locateDeviceAt(-6.1754, 106.8272);

        RealisasiKegiatan screen = openKegiatan();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Pembukaan rapat koordinasi", rowText(list, 0, R.id.txtKeterangan));
        assertEquals("Daftar Hadir", rowText(list, 1, R.id.txtJenis));

        // Add: FAB → gallery → the picked file → Simpan.
        File photo = jpegFile("diskusi-kelompok.jpg");
        // The bytes are read before the pick because the test compares them with the server's copy
        // later.
        byte[] bytes = Files.readAllBytes(photo.toPath());
        click(screen, R.id.fab);
        waitForDialogWith(R.id.btnGallery).findViewById(R.id.btnGallery).performClick();
        chooseFile(screen, photo);
        Dialog add = waitForDialogWith(R.id.edKeterangan);
        ((EditText) add.findViewById(R.id.edKeterangan)).setText("Diskusi kelompok");
        ((Spinner) add.findViewById(R.id.spJenis)).setSelection(2);
        add.findViewById(R.id.btnPositif).performClick();
        // The new row is found by file name, because its position in the list is not fixed.
        waitFor("the new entry", () -> rowOf(list, "diskusi-kelompok.jpg") >= 0);
        View added = row(list, rowOf(list, "diskusi-kelompok.jpg"));
        assertEquals("-6.1754,106.8272", text(added, R.id.txtAlamat));
        assertEquals("Diskusi kelompok", text(added, R.id.txtKeterangan));
        assertEquals("Laporan Kegiatan", text(added, R.id.txtJenis));
        @SuppressWarnings("unchecked")
        String image = ((Map<String, String>) list.getItemAtPosition(rowOf(list, "diskusi-kelompok.jpg"))).get("image");
        // The stored "image" URL must serve exactly the bytes of the picked file.
        assertArrayEquals(bytes, download(image));

        // Edit: row tap → dialog → Simpan.
        tap(list, rowOf(list, "diskusi-kelompok.jpg"));
        Dialog edit = waitForDialogWith(R.id.spJenis);
        // The edit dialog opens with the entry's saved type, index 2, already selected.
        assertEquals(2, ((Spinner) edit.findViewById(R.id.spJenis)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.edKeterangan)).setText("Diskusi kelompok hari kedua");
        ((Spinner) edit.findViewById(R.id.spJenis)).setSelection(0);
        edit.findViewById(R.id.btnPositif).performClick();
        waitFor("the edited entry", () -> rowOf(list, "diskusi-kelompok.jpg") >= 0 && "Diskusi kelompok hari kedua"
                .equals(rowText(list, rowOf(list, "diskusi-kelompok.jpg"), R.id.txtKeterangan)));
        assertEquals("Foto Kegiatan", rowText(list, rowOf(list, "diskusi-kelompok.jpg"), R.id.txtJenis));

        // Delete: long-press → Batal keeps the file and the screen; long-press → Hapus.
        int at = rowOf(list, "diskusi-kelompok.jpg");
        // The listener is invoked directly with a freshly built row, since a Robolectric list has
        // no real touch handling.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, at), at, list.getItemIdAtPosition(at));
        Dialog ask = waitForDialogWith(R.id.txtMessage);
        ask.findViewById(R.id.btnNegatif).performClick();
        assertFalse(ask.isShowing());
        assertFalse("Batal closes only the confirmation", screen.isFinishing());
        assertEquals(3, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, at), at, list.getItemIdAtPosition(at));
        waitForDialogWith(R.id.txtMessage);
        confirm();
        // Deletion is confirmed once the count is back to the two entries that were there before
        // the add.
        waitFor("the entry to go", () -> list.getAdapter().getCount() == 2);
        assertEquals(-1, rowOf(list, "diskusi-kelompok.jpg"));
        // download must raise FileNotFoundException for the removed file; any other exception
        // fails the test.
        try {
            download(image);
            fail("the server still serves the deleted file");
        } catch (FileNotFoundException expected) {
        }
        // Deleting an entry keeps the documentation screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void activityWhoseAttachmentListIsNullOpensEmpty() throws Exception {
        // The attachment extra is the JSON text "null", not an empty array; the screen must open
        // with no rows instead of failing to parse it.
        Intent intent = new Intent(app, RealisasiKegiatan.class).putExtra("realisasiKegiatan", "null")
                .putExtra("jenisDokumen", "[{\"nama\":\"Foto Kegiatan\"}]").putExtra("nomor", "RAB/2024/0031").putExtra("nip", "10001");
        RealisasiKegiatan screen = Robolectric.buildActivity(RealisasiKegiatan.class, intent).setup().get();
        assertEquals(0, rowCount((ListView) screen.findViewById(R.id.listView)));
    }

    @Test
    public void cameraPhotoAfterFreshGrantIsHandledAndCancelledCaptureDoesNotCrash() throws Exception {
        RealisasiKegiatan screen = openKegiatan();
        ListView list = (ListView) screen.findViewById(R.id.listView);

        // No camera permission yet: the first tap asks, the grant starts the camera.
        click(screen, R.id.fab);
        waitForDialogWith(R.id.btnCamera).findViewById(R.id.btnCamera).performClick();
        // The first camera tap requests CAMERA, since the permission is not held yet.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric records the request but never answers it, so the test delivers the grant
        // itself with the request's own code.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the capture Intent is already started, with no second tap.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File shot = jpegFile("capture.jpg");
        // The result's data Uri points at the test's own file, standing for the photo the camera
        // app saved.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        Dialog preview = waitForDialogWith(R.id.edKeterangan);
        // Once the preview is open the camera's file no longer exists, because the app keeps its
        // own copy.
        assertFalse("the camera's file is replaced by the app's copy", shot.exists());
        ((EditText) preview.findViewById(R.id.edKeterangan)).setText("Foto lokasi");
        preview.findViewById(R.id.btnPositif).performClick();
        waitFor("the photo entry", () -> list.getAdapter().getCount() == 3);
        // The uploaded name is digits followed by .jpg, not the camera's "capture.jpg".
        assertTrue(server.lastFields("saveFileKegiatan").get("filename").matches("\\d+\\.jpg"));

        // Granted now: a capture the user cancels returns no data.
        click(screen, R.id.fab);
        waitForDialogWith(R.id.btnCamera).findViewById(R.id.btnCamera).performClick();
        camera = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled capture returns null data; the app shows the error toast and adds no row, so
        // the count stays 3.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Something wrong in processing!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());

        // A camera app that gives back no data, or only its thumbnail with no file Uri: no photo
        // to preview or send.
        for (Intent noPhoto : new Intent[]{null, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))}) {
            // The toast count is taken first because every case shows the same text, so only a
            // rising count proves a new toast.
            int toasts = ShadowToast.shownToastCount();
            click(screen, R.id.fab);
            waitForDialogWith(R.id.btnCamera).findViewById(R.id.btnCamera).performClick();
            camera = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, noPhoto);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Something wrong in processing!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void costRealisationIsEditedAndSaved() throws Exception {
        DetailSPPD detail = openDetail(openSppdList(), 0);
        click(detail, R.id.btnRealisasiBiaya);
        Intent intent = nextStarted(detail);
        assertEquals(RealisasiBiaya.class.getName(), intent.getComponent().getClassName());
        RealisasiBiaya screen = Robolectric.buildActivity(RealisasiBiaya.class, intent).setup().get();
        // Remaining = received − realised: item 2 shows 2500000 − 0 = 2500000, and item 1 shows
        // 1500000 realised with 0 left.
        assertEquals("2500000", text(screen, R.id.txtBiaya2Teriam));
        assertEquals("0", text(screen, R.id.txtBiaya2Relisasi));
        assertEquals("2500000", text(screen, R.id.txtBiaya2Sisa));
        assertEquals("1500000", text(screen, R.id.txtBiaya1Relisasi));
        assertEquals("0", text(screen, R.id.txtBiaya1Sisa));

        // The l2 row opens the amount dialog for item 2.
        screen.findViewById(R.id.l2).performClick();
        Dialog amount = waitForDialogWith(R.id.edRealisasi);
        // An empty field and a decimal are both refused: the toast appears, the dialog stays open
        // and the shown amount stays 0.
        for (String refused : new String[]{"", "2350000.5"}) {
            ((EditText) amount.findViewById(R.id.edRealisasi)).setText(refused);
            amount.findViewById(R.id.btnPositif).performClick();
            assertEquals("MOHON MAAF, REALISASI BIAYA HARUS DI ISI DENGAN ANGKA", ShadowToast.getTextOfLatestToast());
            assertTrue(amount.isShowing());
            assertEquals("0", text(screen, R.id.txtBiaya2Relisasi));
        }
        ((EditText) amount.findViewById(R.id.edRealisasi)).setText("2350000");
        amount.findViewById(R.id.btnPositif).performClick();
        assertEquals("2350000", text(screen, R.id.txtBiaya2Relisasi));
        assertEquals("150000", text(screen, R.id.txtBiaya2Sisa));

        // Saving takes two steps: a confirmation dialog, then a result dialog closed with
        // btnTutup. The amounts must survive both.
        click(screen, R.id.fab);
        waitForDialogWith(R.id.txtMessage);
        confirm();
        Dialog done = waitForDialogWith(R.id.btnTutup);
        done.findViewById(R.id.btnTutup).performClick();
        assertEquals("2350000", text(screen, R.id.txtBiaya2Relisasi));
        assertEquals("150000", text(screen, R.id.txtBiaya2Sisa));
        assertEquals("400000", text(screen, R.id.txtBiaya5Sisa));

        // The server keeps it: the next opening shows the saved amount.
        click(detail, R.id.btnRealisasiBiaya);
        // Opening the cost screen again from the same detail screen puts JSON with a "response"
        // object in the Intent, and its realisasi2 now reads 2350000.
        JSONObject saved = new JSONObject(nextStarted(detail).getStringExtra("realisasiBiaya")).getJSONObject("response");
        assertEquals(2350000, saved.getInt("realisasi2"));
    }
}
