/*
 * Covers the app from launch to logout: the intro's permission request and version check, the
 * forced update, login, the home screen's drawer and sync switch, the offline prompt, and logout
 * both succeeding and failing. Tests seed state with loggedInAs, the local letter database and the
 * app's preference helper. They then drive activities with Robolectric and compare what the app
 * stored, read through sf, with what the server received, read through server.lastFields. Stopping
 * the server, and restarting it on the configured port, covers failed and recovered connections.
 */
package pdam.eoffice.sim.eofficebaru;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import pdam.eoffice.sim.eofficebaru.activity.BuatSuratIzin;
import pdam.eoffice.sim.eofficebaru.activity.BuatSuratNew;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.fragments.AbsensiFragment;
import pdam.eoffice.sim.eofficebaru.fragments.DraftFragment;
import pdam.eoffice.sim.eofficebaru.fragments.InboxFragment;
import pdam.eoffice.sim.eofficebaru.fragments.IzinFragment;
import pdam.eoffice.sim.eofficebaru.fragments.NotulaFragment;
import pdam.eoffice.sim.eofficebaru.fragments.OutboxFragment;
import pdam.eoffice.sim.eofficebaru.fragments.ReadItemsFragment;
import pdam.eoffice.sim.eofficebaru.fragments.SppdFragment;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.intro.FragmentIntroDraft;
import pdam.eoffice.sim.eofficebaru.intro.FragmentIntroInbox;
import pdam.eoffice.sim.eofficebaru.intro.FragmentIntroLogin;
import pdam.eoffice.sim.eofficebaru.intro.FragmentIntroOutbox;
import pdam.eoffice.sim.eofficebaru.intro.FragmentIntroReadItems;
import pdam.eoffice.sim.eofficebaru.intro.MainIntro;
import stubserver.EofficeServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, forced update, login, home screen, logout. */
public class StartJobsTest extends JobTestBase {
    /**
     * The permissions the intro is expected to request, in the same order. RunApp grants this same
     * array before it starts.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The MIME type that the install intents must carry.
     */
    static final String APK = "application/vnd.android.package-archive";

    /**
     * Reads through the app's own helper, so each assertion sees exactly what the app saved.
     */
    private String sf(String key) {
        return PDAMHelpers.SF_GetValue(app, key);
    }

    /**
     * Waits until the intro's frame holds a resumed fragment of exactly this class. A subclass
     * does not match, because the classes are compared with ==.
     */
    private static void waitForPage(final MainIntro intro, final Class<?> page) throws Exception {
        waitFor(page.getSimpleName(), () -> {
            android.app.Fragment f = intro.getFragmentManager().findFragmentById(R.id.frameLayout);
            return f != null && f.getClass() == page && f.isResumed();
        });
    }

    /**
     * Only uniqe, keyId and sender vary, so the inserted letters differ only in those values.
     */
    private void insertLetter(EofficeModel model, String uniqe, String keyId, String sender) {
        model.insertInbox(uniqe, keyId, sender, "", "", "Nota Dinas", "1", "2024-06-03 08:15:00", "perihal", "isi",
                "memo", "10001", "0", "0", "0", "2024-06-14 08:00:00");
    }

    @Test
    public void launchAsksPermissionsChecksVersionMarksUnreadLettersAndStepsThroughTheIntro() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        EofficeModel model = new EofficeModel(app).open();
        insertLetter(model, "1", "171720000000010002", "10002");   // the server still lists it unread
        insertLetter(model, "2", "171720072000010005", "10005");   // 10001 already read it on the server

        MainIntro intro = Robolectric.buildActivity(MainIntro.class).setup().get();
        // The first activity the intro starts is the system permission request, caught as a start
        // for result.
        ShadowActivity.IntentForResult ask = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // No version check is sent before the permissions are granted.
        assertNull(server.lastFields("cekAppVersiBaru"));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so this result reports every
        // permission as granted.
        shadowOf(intro).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[PERMISSIONS.length]));

        waitForPage(intro, FragmentIntroLogin.class);
        assertEquals("10001", server.lastFields("cekAppVersiBaru").get("username"));
        assertEquals(PDAMConstants.APP_VERSION, server.lastFields("cekAppVersiBaru").get("app_ver"));
        // After the check, read_date follows the server's read state: 0 for the letter it still
        // lists as unread, 1 for the one already read.
        assertEquals("0", letterColumn(model.fetchAllInbox("10001", "0"), "171720000000010002", "read_date"));
        assertEquals("1", letterColumn(model.fetchAllInbox("10001", "0"), "171720072000010005", "read_date"));

        Button lanjut = (Button) intro.findViewById(R.id.btnKanan);
        assertEquals("TUTUP", text(intro, R.id.btnKiri));
        // The login page comes first. Four clicks then step through the other pages, each awaited
        // before the next click.
        for (Class<?> page : new Class<?>[]{FragmentIntroInbox.class, FragmentIntroOutbox.class,
                FragmentIntroReadItems.class, FragmentIntroDraft.class}) {
            lanjut.performClick();
            waitForPage(intro, page);
        }
        // On the last page the right button reads LOGIN, and clicking it starts the login screen
        // and finishes the intro.
        assertEquals("LOGIN", lanjut.getText().toString());
        lanjut.performClick();
        assertEquals(LoginPage.class.getName(), nextStarted(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void oldVersionDownloadsTheApkAndOpensIt() throws Exception {
        // Setting the server's current version to 1.1 puts the installed app behind it, so launch
        // forces an update.
        server.setCurrentVersion("1.1");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Registers an installer for the APK type so that the view intent can resolve.
        addViewer(new ComponentName("com.android.packageinstaller", "InstallStart"), APK);

        MainIntro intro = Robolectric.buildActivity(MainIntro.class).setup().get();
        Dialog update = waitForDialogWith(R.id.btnOk);
        assertEquals("Versi aplikasi anda sudah lama. Update akan berlangsung secara otomatis",
                text(update, R.id.txtMessage));
        update.findViewById(R.id.btnOk).performClick();

        Intent open = nextStarted(intro);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(APK, open.getType());
        // The launch update hands out the file as a content Uri under EOFFICE, with the file name
        // after external/.
        assertEquals("content://EOFFICE/external/eoffice-1.0.apk", open.getData().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "eoffice-1.0.apk");
        assertArrayEquals(download(PDAMConstants.URL_SERVER + "/e-office-new/file/apk/eoffice-1.0.apk"),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void launchRetriesTheVersionCheckWhenTheServerIsBack() throws Exception {
        // With the server down, the version check fails and the intro shows its retry prompt.
        server.stop();
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainIntro intro = Robolectric.buildActivity(MainIntro.class).setup().get();
        Dialog retry = waitForDialogWith(R.id.btnPositif);
        assertEquals("Mohon maaf tidak dapat tersambung dengan server. Ulangi lagi ?", text(retry, R.id.txtMessage));
        assertEquals("ULANGI", text(retry, R.id.btnPositif));

        // Restarting on the port taken from eoffice.server before ULANGI is clicked lets the
        // retried check succeed.
        server = EofficeServer.start(URI.create(System.getProperty("eoffice.server")).getPort());
        retry.findViewById(R.id.btnPositif).performClick();
        waitForPage(intro, FragmentIntroLogin.class);
        assertFalse(retry.isShowing());
    }

    @Test
    public void loginRefusedSaysSoThenAcceptedStoresTheProfileAndOpensHome() throws Exception {
        LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
        ((EditText) login.findViewById(R.id.edNip)).setText("10001");
        ((EditText) login.findViewById(R.id.edPassword)).setText("salah");
        click(login, R.id.btnLogin);
        waitFor("the refusal", () -> "NIP atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login stores nothing: NIP and LOGIN stay empty and no screen starts.
        assertEquals("", sf("NIP"));
        assertEquals("", sf("LOGIN"));
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.edPassword)).setText("rahasia");
        click(login, R.id.btnLogin);
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("10001", sf("NIP"));
        assertEquals("Budi Santoso", sf("NAMA"));
        assertEquals("Kepala Bagian Umum", sf("NAMA_JABATAN"));
        assertEquals("KBU", sf("KODE_JABATAN"));
        assertEquals("budi.santoso@pdam.example", sf("EMAIL"));
        assertEquals("Bagian Umum", sf("BAGIAN"));
        assertFalse(sf("SESSION").isEmpty());
        // IMEI must equal the device id that the login request sent.
        assertEquals(server.lastFields("login").get("deviceId"), sf("IMEI"));
        assertEquals("1", sf("LOGIN"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loggedInUserGoesStraightToHome() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
        // A stored login makes the login page forward to home without sending a login request.
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNull(server.lastFields("login"));
    }

    @Test
    public void homeShowsProfileSwitchesSyncAndSectionsAndOpensTheRightForm() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        android.view.View header = nav.getHeaderView(0);
        assertEquals("Budi Santoso", text(header, R.id.fullName));
        assertEquals("Staf", text(header, R.id.jabatan));
        assertEquals("Bagian Umum", text(header, R.id.txtBagian));

        // Each click flips the switch and writes SYNK as 1 or 0.
        SwitchCompat sync = (SwitchCompat) header.findViewById(R.id.synSwitch);
        assertFalse(sync.isChecked());
        sync.performClick();
        assertEquals("1", sf("SYNK"));
        assertTrue(sync.isChecked());
        sync.performClick();
        assertEquals("0", sf("SYNK"));
        assertFalse(sync.isChecked());

        // Insertion order is kept, ending on inbox and then izin, so the FAB check below starts in
        // the leave section.
        Map<Integer, Class<?>> sections = new LinkedHashMap<>();
        sections.put(R.id.ic_outbox, OutboxFragment.class);
        sections.put(R.id.ic_read, ReadItemsFragment.class);
        sections.put(R.id.ic_draft, DraftFragment.class);
        sections.put(R.id.ic_sppd, SppdFragment.class);
        sections.put(R.id.ic_notula, NotulaFragment.class);
        sections.put(R.id.ic_absensi, AbsensiFragment.class);
        sections.put(R.id.ic_inbox, InboxFragment.class);
        sections.put(R.id.ic_izin, IzinFragment.class);
        for (Map.Entry<Integer, Class<?>> s : sections.entrySet()) {
            home.onNavigationItemSelected(nav.getMenu().findItem(s.getKey()));
            home.getFragmentManager().executePendingTransactions();
            assertEquals(s.getValue(), home.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }

        // From the izin section the FAB opens the leave form, whose key_id ends with the user's
        // NIP. From inbox it opens the new-letter form.
        click(home, R.id.fab);
        Intent leave = nextStarted(home);
        assertEquals(BuatSuratIzin.class.getName(), leave.getComponent().getClassName());
        assertTrue(leave.getStringExtra("key_id").endsWith("10001"));
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.ic_inbox));
        click(home, R.id.fab);
        assertEquals(BuatSuratNew.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void homeOfflineAsksToTurnOnData() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        // Clearing the active network makes the app find no connection when it starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals("Mohon maaf. Mohon aktifkan paket data anda.", text(offline, R.id.txtMessage));
        // The offline prompt cannot be cancelled, and its negative button closes home.
        assertFalse(shadowOf(offline).isCancelable());
        offline.findViewById(R.id.btnNegatif).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutZeroesTheBadgeTellsTheServerAndClearsTheProfile() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        // A known session value lets the test check the session field of the logout request.
        PDAMHelpers.SF_SetValue(app, "SESSION", "sesi-10001");
        // One unread letter gives a badge of 1, so resetting it to 0 on logout can be seen.
        insertLetter(new EofficeModel(app).open(), "1", "171720000000010002", "10002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the inbox badge", () -> latestBadgeCount() == 1);
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.ic_logout));
        waitForDialogWith(R.id.btnPositif);
        // confirm is expected to return the prompt's text as well as accept it.
        assertEquals("Apakah anda yakin akan keluar ?", confirm());
        assertFalse("home waits for the server's answer", home.isFinishing());
        // The badge is already 0 right after confirming, while home is still waiting for the
        // reply.
        assertEquals(0, latestBadgeCount());

        // LOGIN turning 0 marks a finished logout. The profile keys are then empty and PARAM_INTRO
        // is 1.
        waitFor("the logout", () -> "0".equals(sf("LOGIN")));
        assertTrue(home.isFinishing());
        assertEquals("10001", server.lastFields("logOutNew").get("username"));
        assertEquals("sesi-10001", server.lastFields("logOutNew").get("session"));
        for (String key : new String[]{"NIP", "NAMA", "KODE_JABATAN", "NAMA_JABATAN", "EMAIL", "SESSION"}) {
            assertEquals(key, "", sf(key));
        }
        assertEquals("1", sf("PARAM_INTRO"));
    }

    @Test
    public void logoutTheServerCannotTakeKeepsHomeOpenAndSaysSo() throws Exception {
        loggedInAs("10001", "Budi Santoso");
        insertLetter(new EofficeModel(app).open(), "1", "171720000000010002", "10002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the inbox badge", () -> latestBadgeCount() == 1);
        // The server stops only after the badge appears, so startup succeeds and only the logout
        // request fails.
        server.stop();
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.ic_logout));
        waitForDialogWith(R.id.btnPositif);
        confirm();
        // The latest dialog after confirming is the waiting dialog, and its closing marks the end
        // of the failed request.
        final Dialog wait = ShadowDialog.getLatestDialog();
        waitFor("the logout to fail", () -> !wait.isShowing());
        assertFalse("a failed logout looks like a success", home.isFinishing());
        // The failure leaves home open, shows the slow-connection toast and keeps the stored
        // login.
        assertEquals("Koneksi internet anda lambat, mohon ulang kembali", ShadowToast.getTextOfLatestToast());
        assertEquals("1", sf("LOGIN"));
        assertEquals("10001", sf("NIP"));
    }
}
