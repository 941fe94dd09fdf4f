/*
 * Walks the app screen by screen in the order a user would see them and saves a numbered PNG of
 * each. Each activity is built from the intent the previous one started. shot lets the main looper
 * run for two seconds before drawing, and the shots counter gives every file a two-digit order
 * prefix.
 */
package pdam.eoffice.sim.eofficebaru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import pdam.eoffice.sim.eofficebaru.intro.MainIntro;

import static org.robolectric.Shadows.shadowOf;
import static pdam.eoffice.sim.eofficebaru.JobTestBase.click;
import static pdam.eoffice.sim.eofficebaru.JobTestBase.nextStarted;
import static pdam.eoffice.sim.eofficebaru.JobTestBase.swipe;

/**
 * Runs the app under Robolectric against the stand-in server that is already running at the eoffice.server address
 * (java stubs/server/stubserver/EofficeServer.java 18080): intro.MainIntro, the five intro pages, LoginPage
 * (10001 / rahasia), HomeActivity and each drawer section (inbox and outbox pulled to fetch their letters),
 * saving a PNG of each screen to target/screenshots (the build directory's).
 * Not part of the normal test run: mvn -B test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Count of images saved so far. It is incremented before use, so the first file is 01.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        // Granting the permissions that StartJobsTest lists up front keeps the intro from stopping
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartJobsTest.PERMISSIONS);
        Activity intro = Robolectric.buildActivity(MainIntro.class).setup().get();
        // Each page is shot before btnKanan is clicked, so the fifth click, on the last page,
        // starts the login screen.
        for (int page = 1; page <= 5; page++) {
            shot(intro, "intro-" + page);
            click(intro.getWindow().getDecorView(), R.id.btnKanan);
        }
        Activity login = Robolectric.buildActivity(LoginPage.class, nextStarted(intro)).setup().get();
        ((EditText) login.findViewById(R.id.edNip)).setText("10001");
        ((EditText) login.findViewById(R.id.edPassword)).setText("rahasia");
        shot(login, "login");
        click(login.getWindow().getDecorView(), R.id.btnLogin);
        // Home is built from the intent that the login click started, after a successful login
        // against the server.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStarted(login)).setup().get();
        shot(home, "home");
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);   // no slide: Robolectric draws no frames to run it
        shot(home, "drawer");
        drawer.closeDrawer(GravityCompat.START, false);
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        int[] sections = {R.id.ic_inbox, R.id.ic_outbox, R.id.ic_read, R.id.ic_draft, R.id.ic_izin, R.id.ic_sppd,
                R.id.ic_notula, R.id.ic_absensi};
        for (int id : sections) {
            home.onNavigationItemSelected(nav.getMenu().findItem(id));
            // The drawer selection is followed by pending transactions, so the fragment's view
            // exists before swipe pulls it.
            if (id == R.id.ic_inbox || id == R.id.ic_outbox) {   // these two lists fill from the server on a pull
                home.getFragmentManager().executePendingTransactions();
                swipe(home.getFragmentManager().findFragmentById(R.id.content_frame).getView());
            }
            // The file name is the menu id's entry name without its first three characters, so
            // ic_notula becomes notula.
            shot(home, home.getResources().getResourceEntryName(id).substring(3));
        }
    }

    /** Lets the screen load (requests, images) for two seconds, then draws its window to target/screenshots. */
    private void shot(Activity activity, String name) throws Exception {
        // Real time passes in 20 ms sleeps while the looper is idled by the same amount, so
        // network replies and posted UI work both land before drawing.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        View root = activity.getWindow().getDecorView();
        // The qualifier's 360dp by 640dp screen at xhdpi is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The build.dir property overrides target as the parent directory.
        File dir = new File(System.getProperty("build.dir", "target"), "screenshots");
        dir.mkdirs();
        // The counter is zero-padded: the sixth shot, login, is saved as 06-login.png.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
