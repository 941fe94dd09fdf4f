/*
 * Drives the leave-request screens end to end under Robolectric against the test server:
 * HomeActivity's leave section lists requests, BuatSuratIzin fills in and sends a new one, and
 * DetailSuratIzin shows the verifiers and deletes a request. Every test first logs in as NIP
 * 10001. Most tests then call openLeaveSection, which stores the HomeActivity controller in home,
 * so list(), nomorsAfterReturn and openDetail only work after it. A screen started from Home is
 * not launched by itself here, so the test builds it from the Intent Home started. Results are
 * checked on screen, in the stored shared values and in the fields the server last received for
 * each call.
 */
package pdam.eoffice.sim.eofficebaru;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pdam.eoffice.sim.eofficebaru.activity.BuatSuratIzin;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratIzin;
import pdam.eoffice.sim.eofficebaru.fragments.IzinFragment;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The leave section of HomeActivity, BuatSuratIzin and DetailSuratIzin. */
public class LeaveJobsTest extends JobTestBase {

    /**
     * Controller of the HomeActivity under test. It is null until openLeaveSection sets it, so
     * every helper that reads it needs that call first.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void logIn() {
        // Runs before each test so the screens see a logged-in user. The server checks below, such
        // as the username sent with getSuratIzin and the NIP prefix of the saved photo, depend on
        // NIP 10001.
        loggedInAs("10001", "Budi Santoso");
    }

    /** HomeActivity with the leave section chosen in the drawer, its list loaded. */
    private ListView openLeaveSection() throws Exception {
        // setup() runs create, start and resume, so the drawer can be used at once.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        openSection(home.get(), R.id.ic_izin, IzinFragment.class);
        // The list fills asynchronously after the section opens, so the helper waits for at least
        // one row. Returning straight away would hand callers an empty list.
        waitFor("the leave list", () -> rowCount(list()) > 0);
        return list();
    }

    /** The list of the fragment HomeActivity shows now. */
    private ListView list() {
        // The fragment is looked up again on every call because pausing and resuming Home, or
        // choosing another section, can leave a different view in the content frame, and a cached
        // ListView could be stale.
        View root = home.get().getFragmentManager().findFragmentById(R.id.content_frame).getView();
        return (ListView) root.findViewById(R.id.listViewInbox);
    }

    /** The user comes back to Home (onResume reloads the list when REFRESH_STATUS is "1"); the rows' numbers. */
    private List<String> nomorsAfterReturn(final int count) throws Exception {
        // Pausing and resuming triggers onResume. Waiting for the exact count, not just for some
        // rows, keeps the old rows from being read before the reload replaces them.
        home.pause().resume();
        waitFor("the reloaded list", () -> rowCount(list()) == count);
        return rowTexts(list(), R.id.txtNomor);
    }

    /** The row of the request with that number. */
    private static int row(ListView list, String nomor) {
        // Gives -1 when no row has that number, so callers depend on the number being in the
        // loaded list.
        return rowTexts(list, R.id.txtNomor).indexOf(nomor);
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void pickDate(Activity a, int button, int year, int month, int day) {
        // The button opens the picker, and the latest dialog is taken as that picker.
        click(a, button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 8 makes the form field show 09.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date listener write into the form's field before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DetailSuratIzin openDetail(ListView list, String nomor) throws Exception {
        // The tap makes Home start DetailSuratIzin, and nextStarted gives the Intent it used. The
        // activity is then built from that Intent with the extras the row put in it.
        tap(list, row(list, nomor));
        return Robolectric.buildActivity(DetailSuratIzin.class, nextStarted(home.get())).setup().get();
    }

    /** The verifier rows of the detail screen: name, position and state as the screen words them. */
    private static List<String> verifiers(DetailSuratIzin detail) {
        ListView lv = (ListView) detail.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rowCount(lv); i++) {
            // Joins the three columns with " | " so a test can compare whole rows or split out one
            // column. leaveDetailShowsVerifiersAndDeletes splits out the state this way.
            out.add(rowText(lv, i, R.id.txtNamaLengkap) + " | " + rowText(lv, i, R.id.txtKeterangan) + " | "
                    + rowText(lv, i, R.id.txtVerifikasi));
        }
        return out;
    }

    @Test
    public void leaveListShowsTheRequestsAndStoresTheAddress() throws Exception {
        ListView list = openLeaveSection();

        // The seeded requests are listed with the highest number first.
        assertEquals(Arrays.asList("CUTI/2024/0008", "CUTI/2024/0006", "CUTI/2024/0004", "CUTI/2024/0001"),
                rowTexts(list, R.id.txtNomor));
        int i = row(list, "CUTI/2024/0006");
        // The start date is split into a day view and a month-year view, and the end date shows
        // only its day.
        assertEquals("03", rowText(list, i, R.id.txtTglMulai));
        assertEquals("Jun 2024", rowText(list, i, R.id.txtBlnMulai));
        assertEquals("07", rowText(list, i, R.id.txtTglSelesai));
        // The request's address, not its reason ("Liburan keluarga").
        assertEquals("Jl. Raya Batu No. 5, Malang", rowText(list, i, R.id.txtAlamat));
        // Loading the list also stores the employee's own address in the shared values, separately
        // from each request's address.
        assertEquals("Jl. Melati No. 12, Sidoarjo", PDAMHelpers.SF_GetValue(app, "ALAMAT_PEGAWAI"));
    }

    @Test
    public void aPullWhoseRequestFailsLeavesNoRowsTheListNoLongerHas() throws Exception {
        final ListView list = openLeaveSection();
        // With the server stopped, the pull's request fails.
        server.stop();
        swipe(home.get().getFragmentManager().findFragmentById(R.id.content_frame).getView());
        // The progress dialog closing marks the end of the failed request.
        waitFor("the failed request", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The empty view shows, not rows that the adapter no longer has (a tap on one would read past its end).
        assertEquals(0, list.getCount());
        // Both the adapter count and the hidden list are checked, so no stale row stays on screen
        // to be tapped.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void leaveListLeftBeforeItsReplyArrives() throws Exception {
        openLeaveSection();
        swipe(home.get().getFragmentManager().findFragmentById(R.id.content_frame).getView());
        // Home is destroyed while the swipe's reply is still pending. The test passes if the late
        // reply is handled without failing and the request still carried the user's name.
        home.pause().stop().destroy();
        waitForReplies();
        assertEquals("10001", server.lastFields("getSuratIzin").get("username"));
    }

    @Test
    public void leaveRequestIsSentWithPhotoAndAppearsInTheList() throws Exception {
        openLeaveSection();
        click(home.get(), R.id.fab);
        Intent intent = nextStarted(home.get());
        assertEquals(BuatSuratIzin.class.getName(), intent.getComponent().getClassName());
        final BuatSuratIzin form = Robolectric.buildActivity(BuatSuratIzin.class, intent).setup().get();

        // The remaining-days text is filled in by a background request, so it is awaited before
        // the form is read. The phone number is already filled in when the form opens.
        waitFor("the remaining days", () -> text(form, R.id.txtSisa).startsWith("Sisa Hari"));
        assertEquals("Sisa Hari : Cuti Tahunan (5)", text(form, R.id.txtSisa));
        assertEquals("081234500001", text(form, R.id.no_telepon));
        // The types the leave list stored.
        assertEquals(Arrays.asList("Cuti Tahunan", "Cuti Besar", "Cuti Sakit", "Cuti Melahirkan", "Cuti Alasan Penting"),
                spinnerItems((Spinner) form.findViewById(R.id.spType)));

        // The end date is set one day after the start.
        pickDate(form, R.id.btnTglMulai, 2025, 8, 1);
        pickDate(form, R.id.btnTglSelesai, 2025, 8, 2);
        assertEquals("01-09-2025", text(form, R.id.tglMulai));
        type(form, R.id.alamat, "Jl. Pantai No. 9, Banyuwangi");
        type(form, R.id.no_telepon, "081299990000");
        type(form, R.id.keterangan, "Menjenguk orang tua");

        File photo = jpegFile("surat_dokter.jpg");
        byte[] jpg = Files.readAllBytes(photo.toPath());
        click(form, R.id.imgFile);
        // btnRealisasi in the attachment dialog leads to choosing a file, and chooseFile hands the
        // photo back to the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRealisasi).performClick();
        chooseFile(form, photo);

        click(form, R.id.fab);
        // confirm() answers the save dialog and returns its message, which is compared here.
        assertEquals("Apakah anda akan menyimpan pesan ?", confirm());
        waitFor("the form to close", form::isFinishing);

        Map<String, String> sent = server.lastFields("addCutiNew");
        // The type spinner was left at its first entry, which is sent as ijin_id "1".
        assertEquals("1", sent.get("ijin_id"));
        // The end date is sent as the form shows it, day-month-year.
        assertEquals("02-09-2025", sent.get("tanggal_selesai"));
        // The photo is sent as Base64 of the file's bytes with no line breaks, so it must match
        // the whole file byte for byte.
        assertEquals(Base64.encodeToString(jpg, Base64.NO_WRAP), sent.get("foto"));
        // The new request's number is read from the toast by removing its fixed prefix.
        String nomor = ShadowToast.getTextOfLatestToast().replace("Pengajuan cuti tersimpan dengan nomor ", "");
        assertTrue(nomor, nomor.startsWith("CUTI/"));
        // This flag is what makes Home reload the list when the user comes back.
        assertEquals("1", PDAMHelpers.SF_GetValue(app, PDAMConstants.REFRESH_STATUS));

        // Five rows are expected: the four seeded requests plus the new one, which comes first.
        assertEquals(nomor, nomorsAfterReturn(5).get(0));
        assertEquals("Jl. Pantai No. 9, Banyuwangi", rowText(list(), 0, R.id.txtAlamat));
        assertEquals("01", rowText(list(), 0, R.id.txtTglMulai));
        assertEquals("Sep 2025", rowText(list(), 0, R.id.txtBlnMulai));
    }

    @Test
    public void photoTakenWhileTheSystemRecreatedTheFormIsSent() throws Exception {
        openLeaveSection();
        click(home.get(), R.id.fab);
        ActivityController<BuatSuratIzin> form = Robolectric.buildActivity(BuatSuratIzin.class, nextStarted(home.get())).setup();
        waitFor("the remaining days", () -> text(form.get(), R.id.txtSisa).startsWith("Sisa Hari"));
        click(form.get(), R.id.imgFile);
        // btnOrder in the same dialog starts the camera for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOrder).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The system recreates the form while the camera app is in front; the camera writes the photo where it was told.
        form.recreate();
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output file lies in the app's pictures folder, under the last path segment
        // of the EXTRA_OUTPUT Uri.
        File taken = new File(pictures, output.getLastPathSegment());
        Files.copy(jpegFile("kamera.jpg").toPath(), taken.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(form.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        // Once the result is handled, the capture file no longer exists under its own name. The
        // photo is later found under a name starting with the user's NIP.
        assertFalse(taken.exists());

        // The recreated form loads its remaining days again before it is filled in.
        waitFor("the remaining days", () -> text(form.get(), R.id.txtSisa).startsWith("Sisa Hari"));
        // The date fields are typed into directly, without the picker.
        for (int id : new int[]{R.id.tglMulai, R.id.tglSelesai}) type(form.get(), id, "01-09-2025");
        type(form.get(), R.id.keterangan, "Sakit");
        click(form.get(), R.id.fab);
        confirm();
        waitFor("the form to close", form.get()::isFinishing);
        // Exactly one file with the NIP prefix must remain, and its bytes must be what the server
        // received.
        File[] saved = pictures.listFiles((dir, name) -> name.startsWith("10001_"));
        assertEquals(1, saved.length);
        assertEquals(Base64.encodeToString(Files.readAllBytes(saved[0].toPath()), Base64.NO_WRAP),
                server.lastFields("addCutiNew").get("foto"));
    }

    @Test
    public void emptyLeaveFieldsAreRefusedWithTheirMessages() throws Exception {
        // The form is built directly, with a key_id made of the current milliseconds followed by
        // the NIP. Home's leave list is never opened here, so no leave types are stored.
        BuatSuratIzin form = Robolectric.buildActivity(BuatSuratIzin.class,
                new Intent(app, BuatSuratIzin.class).putExtra("key_id", System.currentTimeMillis() + "10001")).setup().get();
        // "diisi" only makes these fields non-empty.
        for (int id : new int[]{R.id.tglMulai, R.id.tglSelesai, R.id.alamat}) type(form, id, "diisi");

        click(form, R.id.fab);
        confirm();
        // The phone number is checked on its own and has its own message.
        assertEquals("NO. TELEPON MOHON DILENGKAPI", ShadowToast.getTextOfLatestToast());

        type(form, R.id.no_telepon, "081299990000");
        click(form, R.id.fab);
        confirm();
        assertEquals("TERDAPAT ISIAN YANG KOSONG, MOHON LENGKAPI TERLEBIH DAHULU", ShadowToast.getTextOfLatestToast());

        // Every field filled, but no leave type: the leave list that stores the types was never opened.
        type(form, R.id.keterangan, "Sakit");
        // Clearing the toasts makes sure the message read below comes from this click and not from
        // the identical earlier one.
        ShadowToast.reset();
        click(form, R.id.fab);
        confirm();
        assertEquals("TERDAPAT ISIAN YANG KOSONG, MOHON LENGKAPI TERLEBIH DAHULU", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // A null here shows that no addCutiNew request reached the server at all.
        assertNull(server.lastFields("addCutiNew"));
    }

    @Test
    public void leaveDetailShowsVerifiersAndDeletes() throws Exception {
        ListView list = openLeaveSection();
        DetailSuratIzin refused = openDetail(list, "CUTI/2024/0006");
        assertEquals("Jl. Raya Batu No. 5, Malang", text(refused, R.id.txtAlamat));
        // The detail screen shows the day and the month-year together in one field.
        assertEquals("03 Jun 2024", text(refused, R.id.txtTglMulai));
        assertEquals(Arrays.asList(
                "Rudi Hartono | Direktur Utama | Tidak setuju (Bertepatan dengan audit)",
                "Rina Kurniasih | Kepala Bagian SDM | Menunggu Proses Verifikasi"), verifiers(refused));

        final DetailSuratIzin detail = openDetail(list, "CUTI/2024/0004");
        assertEquals("Cuti Alasan Penting", text(detail, R.id.txtJenisCuti));
        // The third column of the first verifier holds the approval, its note and its timestamp.
        assertEquals("Setuju (Silakan) Tgl : 2024-05-03 10:00:00", verifiers(detail).get(0).split(" \\| ")[2]);

        click(detail, R.id.fab);
        // The delete confirmation names the request number.
        assertEquals("Apakah anda akan menghapus ijin dengan nomor CUTI/2024/0004?", confirm());
        waitFor("the detail to close", detail::isFinishing);
        assertEquals("Pengajuan cuti CUTI/2024/0004 dihapus", ShadowToast.getTextOfLatestToast());
        assertEquals("1", PDAMHelpers.SF_GetValue(app, PDAMConstants.REFRESH_STATUS));

        // On return, the deleted request is gone and three of the four seeded requests remain, in
        // the same order.
        assertEquals(Arrays.asList("CUTI/2024/0008", "CUTI/2024/0006", "CUTI/2024/0001"), nomorsAfterReturn(3));
    }
}
