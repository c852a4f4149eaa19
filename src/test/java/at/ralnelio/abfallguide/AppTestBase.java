package at.ralnelio.abfallguide;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import at.ralnelio.abfallguide.model.DBHelper;
import at.ralnelio.abfallguide.model.DBUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import guideserver.GuideDataServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the stand-in guide data server on a copy of its data file and resets the app's singletons
 * between tests.
 */
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File data;
    protected GuideDataServer server;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        setStatic(DBHelper.class, "sInstance", null);
        setStatic(DBUtil.class, "useHook", false);
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        data = temp.newFile("guide-data.json");
        Files.copy(new File(GuideDataServer.DATA_FILE).toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new GuideDataServer(data, credentials()).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String credentials() {
        return "USERNAME:PASSWORD";
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper (and its clock) for a while. */
    protected static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }

    /** Idles until the activity starts another one, and returns that intent. */
    protected static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.nanoTime() < end) {
            idle(100);
        }
        assertNotNull("no activity started", next);
        return next;
    }

    /** The text of a TextView under the active screen. */
    protected static String text(MainActivity main, int id) {
        return ((android.widget.TextView) main.getActiveFragment().getView().findViewById(id)).getText().toString();
    }

    /** Every item that the action bar shows lies within its width. */
    protected static void assertActionBarFits(MainActivity main) throws InterruptedException {
        idle(100);
        ViewGroup bar = main.findViewById(R.id.actionbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View item = bar.getChildAt(i);
            if (item.getVisibility() == View.VISIBLE) {
                assertTrue(main.getResources().getResourceEntryName(item.getId()), item.getRight() <= bar.getWidth());
            }
        }
    }

    /** Starts the app's launcher activity as Android would. */
    protected static ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /** Runs the splash through its import; returns the intent it then starts. */
    protected static Intent runSplash() throws Exception {
        return nextStartedActivity(launch().get());
    }

    /** Imports the data, then opens the screen the splash leads to. */
    protected MainActivity startApp() throws Exception {
        Intent next = runSplash();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(100);
        return mainController.get();
    }
}
