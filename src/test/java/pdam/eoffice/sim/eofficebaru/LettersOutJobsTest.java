/*
 * Drives the outgoing-letter screens end to end under Robolectric. Each test logs in as a sender
 * and works a compose, reply, forward or draft screen through its real widgets. It then checks the
 * fields the server recorded for the request, and where a letter is sent it logs in as the
 * recipient and opens that letter from the inbox. Screens are never launched by the app here: each
 * step reads the Intent the previous screen started with nextStarted and builds the next activity
 * from it. The private steps chain in a fixed order: home gives the screen, compose and openLetter
 * follow its Intents, pick and attach stage recipients and files, and uploaded waits on the upload
 * request.
 */
package pdam.eoffice.sim.eofficebaru;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pdam.eoffice.sim.eofficebaru.activity.BalasSurat;
import pdam.eoffice.sim.eofficebaru.activity.BuatSuratNew;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratNew;
import pdam.eoffice.sim.eofficebaru.activity.EditSurat;
import pdam.eoffice.sim.eofficebaru.activity.TeruskanSurat;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.fragments.DraftFragment;
import pdam.eoffice.sim.eofficebaru.fragments.InboxFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reply, forward, compose and drafts against the stand-in server. */
public class LettersOutJobsTest extends JobTestBase {

    @Test
    public void composeSendsTheLetterAndItsAttachmentToTheRecipientsInbox() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        BuatSuratNew compose = compose(home());
        pick(compose, "Siti", "Siti Rahmawati");
        attach(compose, () -> click(compose, R.id.btnLampiran), "jadwal-pemadaman.txt");
        Spinner type = (Spinner) compose.findViewById(R.id.spType);
        final Spinner kind = (Spinner) compose.findViewById(R.id.spJenis);
        // The kind spinner is refilled from the type spinner, so the test waits for the first list
        // before changing the type; otherwise setSelection could act on a list that is still
        // loading.
        waitFor("the Internal kinds", () -> spinnerItems(kind).equals(Arrays.asList("Nota Dinas", "Surat Edaran", "Memo")));
        // Index 1 of the type spinner swaps the kinds to the second list, which the next wait
        // checks.
        type.setSelection(1);
        waitFor("the Keluar kinds", () -> spinnerItems(kind).equals(Arrays.asList("Surat Undangan", "Surat Pemberitahuan")));
        kind.setSelection(1);
        waitFor("the kind's toast", () -> "Surat Pemberitahuan".equals(ShadowToast.getTextOfLatestToast()));
        write(compose, "Pemadaman air zona selatan", "Pemadaman air zona selatan pada 2 Juli pukul 22.00.", "Mohon disebarkan.");
        click(compose, R.id.fab);
        // The FAB opens a confirmation dialog; nothing is sent until confirm answers it.
        confirm();
        waitFor("the letter sent", compose::isFinishing);
        Map<String, String> sent = server.lastFields("kirimEoffice");
        assertEquals("1", sent.get("kirim"));
        // The kind chosen by name on screen, "Surat Pemberitahuan", reaches the server as the code
        // "SP".
        assertEquals("SP", sent.get("jenis"));
        // The upload carries the letter's key_id, which is what ties the file to this letter on
        // the server.
        uploaded(sent.get("key_id"), "jadwal-pemadaman.txt");

        loggedInAs("10002", "Siti Rahmawati");
        Intent letter = openLetter(home(), "Pemadaman air zona selatan");
        assertEquals("Budi Santoso", letter.getStringExtra("full_name"));
        assertEquals("Surat Pemberitahuan", letter.getStringExtra("jenis"));
        // The file written by attach holds 29 bytes ("Lampiran " plus the 20-character name), so
        // its size shows as 0kB.
        assertEquals(Collections.singletonList("[0kB] jadwal-pemadaman.txt"), attachments(letter));
    }

    @Test
    public void replySendsTheMemoThatKirimFilledInAndItsAttachmentToTheSender() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        DetailSuratNew letter = Robolectric.buildActivity(DetailSuratNew.class,
                openLetter(home(), "Laporan keuangan triwulan II")).setup().get();
        // The reply menu item's id is spelled "replay" in the resources.
        letter.onOptionsItemSelected(new RoboMenuItem(R.id.replay));
        Intent toSender = nextStarted(letter);
        // The reply is addressed to the letter's sender, user 10002, not to the user who is logged
        // in.
        assertEquals("10002", toSender.getStringExtra("username"));
        final BalasSurat reply = Robolectric.buildActivity(BalasSurat.class, toSender).setup().get();
        // The reply screen prefills the subject with "Re : " before the original subject.
        assertEquals("Re : Laporan keuangan triwulan II", text(reply, R.id.txtPerihal));
        attach(reply, () -> reply.onOptionsItemSelected(new RoboMenuItem(R.id.ic_attachment)), "tanggapan.txt");

        click(reply, R.id.fab);
        // A one-element array lets the polling lambda hand back the snackbar it found, since a
        // lambda cannot assign a local variable.
        final Snackbar[] bar = new Snackbar[1];
        waitFor("the empty-note snackbar", () -> (bar[0] = SnackbarManager.getCurrentSnackbar()) != null && bar[0].isShowing());
        assertEquals("Catatan Kosong", text(bar[0], R.id.sb__text));
        // The snackbar's action fills the note field with the text checked below, so the reply can
        // go out without typing a note.
        bar[0].findViewById(R.id.sb__action).performClick();
        assertEquals("Mohon diperiksa sebelum rapat direksi.", text(reply, R.id.edCatatan));
        confirm();
        waitFor("the reply sent", reply::isFinishing);
        // Replies upload under new_key_id, the key of the new letter, not under the key of the
        // letter being answered.
        Map<String, String> sent = server.lastFields("kirimBalasan");
        assertEquals("Mohon diperiksa sebelum rapat direksi.", sent.get("catatan"));
        uploaded(sent.get("new_key_id"), "tanggapan.txt");

        loggedInAs("10002", "Siti Rahmawati");
        Intent answer = openLetter(home(), "Re : Laporan keuangan triwulan II");
        // On the sender's side the reply note arrives as the letter body, isi.
        assertEquals("Mohon diperiksa sebelum rapat direksi.", answer.getStringExtra("isi"));
        assertEquals(Collections.singletonList("[0kB] tanggapan.txt"), attachments(answer));
    }

    @Test
    public void forwardDeliversTheLetterNoteAndNewAttachmentToTheNewRecipient() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        DetailSuratNew letter = Robolectric.buildActivity(DetailSuratNew.class,
                openLetter(home(), "Undangan pelatihan pelayanan pelanggan")).setup().get();
        letter.onOptionsItemSelected(new RoboMenuItem(R.id.forward));
        final TeruskanSurat forward = Robolectric.buildActivity(TeruskanSurat.class, nextStarted(letter)).setup().get();
        // The forward screen prefixes the subject with "Fw : ".
        assertEquals("Fw : Undangan pelatihan pelayanan pelanggan", text(forward, R.id.txtPerihal));
        pick(forward, "Dewi", "Dewi Lestari");
        ((EditText) forward.findViewById(R.id.edCatatan)).setText("Mohon diumumkan ke petugas loket.");
        attach(forward, () -> forward.onOptionsItemSelected(new RoboMenuItem(R.id.ic_attachment)), "daftar-peserta.txt");
        click(forward, R.id.fab);
        confirm();
        waitFor("the letter forwarded", forward::isFinishing);
        Map<String, String> sent = server.lastFields("teruskanSurat");
        // nip records the forwarding user, 10001.
        assertEquals("10001", sent.get("nip"));
        uploaded(sent.get("new_key_id"), "daftar-peserta.txt");

        loggedInAs("10004", "Dewi Lestari");
        Intent forwarded = openLetter(home(), "Fw : Undangan pelatihan pelayanan pelanggan");
        assertEquals("Mohon diumumkan ke petugas loket.", forwarded.getStringExtra("memo"));
        // The forwarded letter keeps the original 1kB attachment first, then the file added while
        // forwarding.
        assertEquals(Arrays.asList("[1kB] undangan-pelatihan.pdf", "[0kB] daftar-peserta.txt"), attachments(forwarded));
    }

    @Test
    public void forwardLeftThroughTheExitDialogDropsItsStagedRecipients() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        // The forward screen is built directly from a key_id, without the inbox, because only its
        // exit path is under test.
        TeruskanSurat forward = Robolectric.buildActivity(TeruskanSurat.class,
                new Intent(app, TeruskanSurat.class).putExtra("key_id", "171720036000010003")).setup().get();
        pick(forward, "Dewi", "Dewi Lestari");
        forward.onBackPressed();
        // confirm returns the message of the dialog it answers; here it is the save-on-exit
        // question.
        assertEquals("Apakah anda akan menyimpan pesan ?", confirm());
        assertTrue(forward.isFinishing());
        // new_key_id is private, so reflection reads it to find the maillog rows that pick staged
        // under that key.
        Field newKeyId = TeruskanSurat.class.getDeclaredField("new_key_id");
        newKeyId.setAccessible(true);
        Cursor staged = new EofficeModel(app).open().fetchAllMaillog((String) newKeyId.get(forward));
        // Leaving through the dialog must leave no staged recipient rows behind for that key.
        assertEquals(0, staged.getCount());
        staged.close();
    }

    @Test
    public void draftsAreListedSearchedEditedSentSavedAndDeleted() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        ActivityController<HomeActivity> homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeCtl.get();
        BuatSuratNew compose = compose(home);
        write(compose, "Rapat koordinasi distribusi", "Rapat koordinasi distribusi hari Senin.", "Konsep.");
        pick(compose, "Agus", "Agus Wijaya");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.ic_save_surat));
        confirm();
        waitFor("the draft saved", compose::isFinishing);
        // Saving instead of sending posts the same request with kirim "0".
        assertEquals("0", server.lastFields("kirimEoffice").get("kirim"));

        final ListView drafts = (ListView) openSection(home, R.id.ic_draft, DraftFragment.class).findViewById(R.id.listViewInbox);
        // The new draft comes first, ahead of the two drafts the server already held.
        waitFor("the drafts", () -> rowTexts(drafts, R.id.txtPerihal).equals(Arrays.asList(
                "Rapat koordinasi distribusi", "Undangan sosialisasi tarif baru", "Usulan jadwal piket kantor")));
        assertEquals("Agus Wijaya", rowTexts(drafts, R.id.txtNama).get(0));
        MenuItem search = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("piket", true);
        waitFor("the search result", () -> rowTexts(drafts, R.id.txtPerihal).equals(
                Collections.singletonList("Usulan jadwal piket kantor")));

        // Delete: the list reloads without it.
        EditSurat edit = editDraft(homeCtl, drafts, "Usulan jadwal piket kantor");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.ic_delete));
        confirm();
        backHome(homeCtl, edit, drafts, "Rapat koordinasi distribusi", "Undangan sosialisasi tarif baru");

        // Change and send: it leaves the drafts and reaches the recipient added here.
        edit = editDraft(homeCtl, drafts, "Rapat koordinasi distribusi");
        // The draft reopens with the recipient it was saved with.
        assertEquals(Collections.singletonList("Agus Wijaya"), rowTexts((ListView) edit.findViewById(R.id.listPenerima), R.id.txtNama));
        ((EditText) edit.findViewById(R.id.edIsi)).setText("Rapat koordinasi distribusi hari Selasa.");
        // pick appends to the staged list, so Rina is expected after Agus.
        pick(edit, "Rina", "Agus Wijaya", "Rina Kurniasih");
        click(edit, R.id.fab);
        confirm();
        backHome(homeCtl, edit, drafts, "Undangan sosialisasi tarif baru");
        // Sending an edited draft goes through editEoffice with kirim "1", and the letter drops
        // out of the drafts.
        assertEquals("1", server.lastFields("editEoffice").get("kirim"));

        // Change and save: it stays, changed.
        edit = editDraft(homeCtl, drafts, "Undangan sosialisasi tarif baru");
        ((EditText) edit.findViewById(R.id.edPerihal)).setText("Undangan sosialisasi tarif 2025");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.ic_save_surat));
        confirm();
        // Saving an edited draft keeps it in the list under its changed subject.
        backHome(homeCtl, edit, drafts, "Undangan sosialisasi tarif 2025");

        loggedInAs("10006", "Rina Kurniasih");
        Intent sent = openLetter(home(), "Rapat koordinasi distribusi");
        assertEquals("Rapat koordinasi distribusi hari Selasa.", sent.getStringExtra("isi"));
        assertEquals("Budi Santoso", sent.getStringExtra("full_name"));
    }

    @Test
    public void aPullOnTheDraftsWhoseRequestFailsLeavesNoRowsTheListNoLongerHas() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        HomeActivity home = home();
        final View section = openSection(home, R.id.ic_draft, DraftFragment.class);
        final ListView drafts = (ListView) section.findViewById(R.id.listViewInbox);
        // The drafts are loaded from the server before it stops, so the list has rows the failed
        // pull could leave behind.
        waitFor("the drafts", () -> rowCount(drafts) == 2);
        // Stopping the server makes the swipe's refresh request fail.
        server.stop();
        swipe(section);
        // The request's progress dialog closing marks the end of the failed request.
        waitFor("the failed request", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The empty view shows, not rows that the adapter no longer has (a tap on one would read past its end).
        assertEquals(0, drafts.getCount());
        assertEquals(View.GONE, drafts.getVisibility());
    }

    @Test
    public void composeRefusesALetterWithoutRecipientOrSubject() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        BuatSuratNew compose = compose(home());
        // The subject is left empty and no recipient is picked, so both checks can fail.
        write(compose, "", "Isi surat.", "Catatan.");
        click(compose, R.id.fab);
        confirm();
        // The recipient check runs before the subject check, so the first refusal names the
        // missing recipient.
        waitFor("the no-recipient toast", () -> "Mohon tambahkan penerima surat".equals(toastText()));

        pick(compose, "Siti", "Siti Rahmawati");
        click(compose, R.id.fab);
        confirm();
        waitFor("the empty-subject toast", () -> "Perihal tidak boleh kosong".equals(toastText()));
        // Neither refusal sends anything, and the screen stays open.
        assertNull(server.lastFields("kirimEoffice"));
        assertFalse(compose.isFinishing());
    }

    // ---- steps ----

    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** HomeActivity's FAB opens the compose screen with its key_id. */
    private BuatSuratNew compose(HomeActivity home) throws Exception {
        // The home screen's FAB starts the compose screen; its Intent is captured instead of being
        // launched.
        click(home, R.id.fab);
        Intent intent = nextStarted(home);
        assertEquals(BuatSuratNew.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BuatSuratNew.class, intent).setup().get();
    }

    private static void write(Activity screen, String perihal, String isi, String memo) {
        ((EditText) screen.findViewById(R.id.edPerihal)).setText(perihal);
        ((EditText) screen.findViewById(R.id.edIsi)).setText(isi);
        ((EditText) screen.findViewById(R.id.edMemo)).setText(memo);
    }

    /** Types into the recipient box, taps the first suggestion, then waits for the staged list. */
    private static void pick(Activity screen, String typed, String... staged) throws Exception {
        final AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.txtBarang);
        box.requestFocus();
        box.setText(typed);
        // The box filters on a worker thread. Under the test its window never gets focus, so the
        // drop-down that the box opens by itself in a focused window is opened here.
        waitFor("suggestions for " + typed, () -> box.getAdapter().getCount() == 1);
        box.showDropDown();
        // AutoCompleteTextView has no public getter for its drop-down list, so reflection reaches
        // mPopup to tap the first row.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        tap(((ListPopupWindow) popup.get(box)).getListView(), 0);
        final ListView list = (ListView) screen.findViewById(R.id.listPenerima);
        // The recipient list must equal the whole staged list given, which makes the order of
        // recipients part of the check.
        waitFor("recipients " + Arrays.toString(staged), () -> rowTexts(list, R.id.txtNama).equals(Arrays.asList(staged)));
    }

    /** The ATTACH flow: the chooser opens, a small file comes back, the list shows it. */
    private void attach(Activity screen, Runnable open, final String name) throws Exception {
        // Read permission is granted up front so the attach action goes straight to the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The contents are tiny, so every attachment made here lists at 0kB.
            out.write(("Lampiran " + name).getBytes(StandardCharsets.UTF_8));
        }
        // open runs the screen's own attach trigger (a button or a menu item); chooseFile then
        // answers the chooser with the file.
        open.run();
        chooseFile(screen, file);
        final ListView files = (ListView) screen.findViewById(R.id.lvLampiran);
        waitFor("attachment " + name, () -> rowTexts(files, R.id.txtFilename).equals(Collections.singletonList(name)));
    }

    private void uploaded(final String keyId, String name) throws Exception {
        // This polls because the upload arrives after the screen's own request; it matches on
        // key_id so that an earlier upload is not taken for this one.
        waitFor("the upload of " + name, () -> server.lastFields("uploadFileToFolder") != null
                && keyId.equals(server.lastFields("uploadFileToFolder").get("key_id")));
        assertEquals(name, server.lastFields("uploadFileToFolder").get("namaFile"));
    }

    /** Swipes the inbox, taps the letter with that subject and returns the detail screen's Intent. */
    private static Intent openLetter(HomeActivity home, final String perihal) throws Exception {
        View root = shownSection(home, InboxFragment.class);
        // The swipe forces a fresh pull so the inbox shows letters sent by the previous user.
        swipe(root);
        final ListView list = (ListView) root.findViewById(R.id.listViewInbox);
        waitFor("inbox letter " + perihal, () -> rowTexts(list, R.id.txtPerihal).contains(perihal));
        // The row is tapped by its position among the subjects currently shown.
        tap(list, rowTexts(list, R.id.txtPerihal).indexOf(perihal));
        Intent detail = nextStarted(home);
        assertEquals(DetailSuratNew.class.getName(), detail.getComponent().getClassName());
        return detail;
    }

    /** The attachment list of the letter's detail screen (getLampiranMail). */
    private static List<String> attachments(Intent letter) throws Exception {
        DetailSuratNew detail = Robolectric.buildActivity(DetailSuratNew.class, letter).setup().get();
        final ListView list = (ListView) detail.findViewById(R.id.listView);
        // The attachment list fills asynchronously after the detail screen loads.
        waitFor("the attachments", () -> rowCount(list) > 0);
        return rowTexts(list, R.id.txtFilename);
    }

    /** Taps the draft; the home screen goes to the background while EditSurat is open. */
    private static EditSurat editDraft(ActivityController<HomeActivity> homeCtl, ListView drafts, String perihal)
            throws Exception {
        tap(drafts, rowTexts(drafts, R.id.txtPerihal).indexOf(perihal));
        Intent intent = nextStarted(homeCtl.get());
        // The home screen is paused and stopped as if covered by EditSurat, so that backHome can
        // restart it.
        homeCtl.pause().stop();
        EditSurat edit = Robolectric.buildActivity(EditSurat.class, intent).setup().get();
        assertEquals(perihal, text(edit, R.id.edPerihal));
        return edit;
    }

    /** EditSurat closes on the server's success; back on the home screen the draft list shows these. */
    private static void backHome(ActivityController<HomeActivity> homeCtl, final EditSurat edit, final ListView drafts,
                                 String... perihal) throws Exception {
        waitFor("EditSurat closed", edit::isFinishing);
        // Restarting and resuming the home screen is what reloads the draft list that the
        // following check reads.
        homeCtl.restart().resume();
        final List<String> expected = Arrays.asList(perihal);
        waitFor("the drafts " + expected, () -> rowTexts(drafts, R.id.txtPerihal).equals(expected));
    }

    // ---- reading the screen ----

    /** The latest toast's text, the custom_toast layout's message included. */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Toasts built on the custom_toast layout hold their text in a view; other toasts fall
        // back to the shadow's recorded text.
        if (toast != null && toast.getView() != null && toast.getView().findViewById(R.id.custom_toast_message) != null) {
            return text(toast.getView(), R.id.custom_toast_message);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
