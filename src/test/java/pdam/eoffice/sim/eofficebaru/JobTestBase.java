/*
 * Base of the Robolectric tests. Each test gets a freshly started EofficeServer and the
 * Robolectric application, and the helpers drive screens, wait for asynchronous work and inspect
 * the results. The app's network replies and AsyncTasks finish off the main thread, so tests call
 * waitFor or waitForReplies to pump the main looper until a condition holds before asserting.
 * Several helpers read private library fields by reflection: AsyncTask's serial executor, Volley's
 * current requests, SwipeRefreshLayout's listener and FileProvider's cache. Those helpers
 * therefore depend on the libraries' internal field names.
 */
package pdam.eoffice.sim.eofficebaru;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import stubserver.EofficeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each job's test against a fresh stand-in server on the port of the eoffice.server setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * Started before every test and stopped after it.
     */
    protected EofficeServer server;
    /**
     * The Robolectric application of this test. Helpers use it for preferences, broadcasts,
     * permissions, packages and storage.
     */
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Only the port of the property's URI is used; getPort gives -1 when the URI names no
        // port.
        server = EofficeServer.start(URI.create(System.getProperty("eoffice.server")).getPort());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped before the cache is touched, so a reflection failure below still
        // leaves the port free.
        server.stop();
        // FileProvider keeps each authority's roots in a static cache, which would point the next
        // test at this test's external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The profile that LoginPage stores after the server accepts the user. */
    protected void loggedInAs(String nip, String nama) {
        PDAMHelpers.SF_SetValue(app, "NIP", nip);
        PDAMHelpers.SF_SetValue(app, "NAMA", nama);
        PDAMHelpers.SF_SetValue(app, "NAMA_JABATAN", "Staf");
        PDAMHelpers.SF_SetValue(app, "BAGIAN", "Bagian Umum");
        // Each value is committed at once by SF_SetValue, so a screen started right after this
        // call sees the whole profile.
        PDAMHelpers.SF_SetValue(app, "LOGIN", "1");
    }

    /** Lets the main looper and the network threads run until the condition holds (15 s at most). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed check, so a condition that already holds
        // returns at once. Each round advances the main looper's clock by 10 ms, which runs posted
        // tasks and delayed ones now due. It then sleeps 10 ms of real time so the network threads
        // can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * True when no AsyncTask runs or waits. AsyncTask.execute() sets the serial executor's active task at once and
     * clears it when doInBackground has returned; the pool alone shows nothing while its new worker thread starts.
     */
    protected static boolean noBackgroundWork() throws Exception {
        Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
        active.setAccessible(true);
        // Reading under the executor's monitor, which its synchronized methods also hold while
        // setting and clearing mActive, gives the current value.
        synchronized (AsyncTask.SERIAL_EXECUTOR) { return active.get(AsyncTask.SERIAL_EXECUTOR) == null; }
    }

    /** Lets the main looper run until the background work is done and Volley has delivered every reply. */
    protected static void waitForReplies() throws Exception {
        // Background work is awaited first because it can queue the Volley requests checked next.
        // In the reverse order the set could look empty before those requests are added.
        waitFor("the background work", JobTestBase::noBackgroundWork);
        Field queue = PDAMAppController.class.getDeclaredField("requestQueue");
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        queue.setAccessible(true);
        current.setAccessible(true);
        // Volley keeps each request in mCurrentRequests from add until it finishes, and it
        // finishes only after delivery. An empty set therefore means every listener has run.
        final Set<?> requests = (Set<?>) current.get(queue.get(PDAMAppController.getInstance()));
        // The lock is the set itself, which RequestQueue also locks when it adds and finishes
        // requests.
        waitFor("the replies", () -> { synchronized (requests) { return requests.isEmpty(); } });
    }

    /** Taps an attachment while the server is down: the screen tells so and opens nothing. */
    protected static void tapWhileServerIsDown(Activity screen, ListView files, int row) throws Exception {
        tap(files, row);
        // Either outcome ends the wait, so a wrongly started activity fails the assertions below
        // instead of timing out.
        waitFor("the download to end", () -> "Koneksi internet anda lambat, mohon ulang kembali".equals(ShadowToast.getTextOfLatestToast())
                || shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("Koneksi internet anda lambat, mohon ulang kembali", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity also takes the intent off the queue, unlike the peek used while
        // waiting.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The next activity the given one started, waiting for it. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda. Each call takes one intent off the
        // queue, so repeated calls give the activities in the order they started.
        waitFor("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The count of the app's latest launcher badge broadcast, -1 when it sent none. */
    protected int latestBadgeCount() {
        // Every badge broadcast is scanned and the last one wins; for example, counts 3 then 0
        // give 0. A badge broadcast without the extra counts as -1.
        int count = -1;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) {
                count = broadcast.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    protected static void click(Activity screen, int id) {
        // The decor view holds the whole window, so ids outside the content layout are found too.
        click(screen.getWindow().getDecorView(), id);
    }

    /** A pull on the list, as the person's swipe gives it: the listener the screen registered runs. */
    protected static void swipe(View root) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout_listView);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Chooses an item of HomeActivity's drawer and gives the view of the section it shows. */
    protected static View openSection(HomeActivity home, int item, Class<? extends Fragment> section) throws Exception {
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        // The item is chosen by calling the activity's listener directly, so the drawer never
        // needs to be open.
        home.onNavigationItemSelected(drawer.getMenu().findItem(item));
        return shownSection(home, section);
    }

    /** The view of the section HomeActivity shows, once it is of that type. */
    protected static View shownSection(final HomeActivity home, final Class<? extends Fragment> section) throws Exception {
        final Fragment[] shown = new Fragment[1];
        // The wait lasts until the fragment in content_frame has the given class and a view, since
        // fragment transactions commit later on the main looper.
        waitFor(section.getSimpleName(), () -> section.isInstance(shown[0] = home.getFragmentManager()
                .findFragmentById(R.id.content_frame)) && shown[0].getView() != null);
        return shown[0].getView();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The rows the list's adapter gives, -1 while the list has no adapter. */
    protected static int rowCount(ListView list) {
        // -1 lets a test tell a list that is not loaded yet from an empty one (0).
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    protected static String rowText(ListView list, int position, int id) {
        // A new row view is built from the adapter every time, with no recycled view, so it shows
        // the adapter's current data even if the list never laid out.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** The text of view id in each row the list's adapter gives. */
    protected static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rowCount(list); i++) texts.add(rowText(list, i, id));
        return texts;
    }

    /** A tap on the row, as the person gives it. */
    protected static void tap(ListView list, int position) {
        // A position of -1, as indexOf on rowTexts gives for missing text, fails with "row not
        // shown" instead of an adapter error.
        assertTrue("row not shown", position >= 0);
        // performItemClick runs the list's OnItemClickListener with the same arguments a touch
        // would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    protected static List<String> spinnerItems(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // A spinner with no adapter gives an empty list. Items go through String.valueOf, so a
        // null item shows as "null".
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    /** The latest dialog, once it shows and holds a view with that id. */
    protected static Dialog waitForDialogWith(final int id) throws Exception {
        // The dialog must be showing and hold the view, so a dialog that is already dismissed, or
        // one of another kind, does not end the wait.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the confirmation on top (custom_dialog); gives its message. */
    protected static String confirm() {
        // The latest dialog is taken without waiting, so call this only after waitForDialogWith or
        // another wait.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no confirmation showing", dialog.isShowing());
        String message = text(dialog, R.id.txtMessage);
        dialog.findViewById(R.id.btnPositif).performClick();
        return message;
    }

    /** The value of a column in the cursor's row of that letter, null when no row has it; the cursor is closed. */
    protected static String letterColumn(Cursor rows, String keyId, String column) {
        try {
            while (rows.moveToNext()) {
                // getColumnIndexOrThrow makes a cursor that lacks key_id or the column fail loudly
                // instead of reading index -1.
                if (keyId.equals(rows.getString(rows.getColumnIndexOrThrow("key_id")))) {
                    return rows.getString(rows.getColumnIndexOrThrow(column));
                }
            }
            return null;
        } finally {
            // The cursor is closed on every path, including a found row and an exception.
            rows.close();
        }
    }

    /** A small image written where a camera or gallery app would leave it. */
    protected File jpegFile(String name) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        // An 8x8 image of one color keeps the file small while it is still a valid JPEG that
        // BitmapFactory decodes.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 136, 229));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The file chooser the screen opened gives back that file, as a file or gallery app does. */
    protected static void chooseFile(Activity screen, File file) {
        // getNextStartedActivityForResult keeps the request code, so receiveResult below reaches
        // the screen's onActivityResult with the code it used.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();   // the same chooser, so that nextStarted gives what follows
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A file Uri is the kind getPathFromURI resolves straight to the file's own path, without
        // any copy.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** An installed app that opens files of that type. */
    protected void addViewer(ComponentName viewer, String type) throws Exception {
        // The activity must be registered before a filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType matches the given MIME type, for example "application/pdf", and throws
        // MalformedMimeTypeException for a malformed type.
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The device's GPS, its use granted, puts it at that place. */
    protected void locateDeviceAt(double latitude, double longitude) {
        // With fine permission granted and GPS enabled, PDAMGPSTracker's getLocation finds this
        // fix as GPS's last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The current time makes this fix newer than any earlier one, so the newest-wins choice in
        // getLocation picks it.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** A request to the stand-in server as the app sends it (form fields, UTF-8); its reply. */
    protected static String post(String endpoint, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields come as name, value pairs; for example, post("x", "a", "1", "b", "2 3") sends
        // "a=1&b=2+3". An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(PDAMConstants.URL_PUBLIC + endpoint).openConnection();
        // setDoOutput makes HttpURLConnection send a POST, as the app's form requests do.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a server error fails the test here.
        return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    /** The server's status of a letter in 10001's inbox: "0" still to answer, "1" read. */
    protected static String serverStatus(String keyId) throws Exception {
        // The status is read from the server itself, not from the app's local data, so a test sees
        // what the app actually sent.
        JSONArray inbox = new JSONObject(post("getAllInbox", "username", "10001", "uniqe_id", "0"))
                .getJSONObject("response").getJSONArray("dataInbox");
        for (int i = 0; i < inbox.length(); i++) {
            if (inbox.getJSONObject(i).getString("key_id").equals(keyId)) return inbox.getJSONObject(i).getString("status");
        }
        // A missing letter fails the test with its key id instead of returning a status.
        throw new AssertionError("not in the server's inbox: " + keyId);
    }

    /** What the server gives at that address. */
    protected static byte[] download(String url) throws Exception {
        return readAll(new URL(url).openStream());
    }

    private static byte[] readAll(InputStream stream) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read blocks until data arrives or the stream ends and gives -1 at the end, which
            // ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
