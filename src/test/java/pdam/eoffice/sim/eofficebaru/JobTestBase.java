package pdam.eoffice.sim.eofficebaru;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import stubserver.EofficeServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each job's test against a fresh stand-in server on the port of the eoffice.server setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected EofficeServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = EofficeServer.start(URI.create(System.getProperty("eoffice.server")).getPort());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // FileProvider keeps each authority's roots in a static cache, which would point the next
        // test at this test's external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The profile that LoginPage stores after the server accepts the user (job J3). */
    protected void loggedInAs(String nip, String nama) {
        PDAMHelpers.SF_SetValue(app, "NIP", nip);
        PDAMHelpers.SF_SetValue(app, "NAMA", nama);
        PDAMHelpers.SF_SetValue(app, "NAMA_JABATAN", "Staf");
        PDAMHelpers.SF_SetValue(app, "BAGIAN", "Bagian Umum");
        PDAMHelpers.SF_SetValue(app, "LOGIN", "1");
    }

    /** Lets the main looper and the network threads run until the condition holds (15 s at most). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The next activity the given one started, waiting for it. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** A pull on the list, as the person's swipe gives it: the listener the screen registered runs. */
    protected static void swipe(View root) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout_listView);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
