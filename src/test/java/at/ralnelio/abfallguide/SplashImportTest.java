/*
 * Runs the launcher splash under Robolectric against the guide data server set up by AppTestBase
 * and checks what its import leaves behind: the version and timestamp in Prefs, the rows DBUtil
 * reads back, and the activity started next. Tests change the served data by reading, editing and
 * rewriting the data file, then call ageLastImport so that the next splash asks the server again;
 * a second splash within the hour sends no request. Other cases cover the tap that skips the
 * splash, back, a refused first import with its retry and cancel buttons, and the contest flag in
 * shared preferences.
 */
package at.ralnelio.abfallguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.model.DBUtil;
import at.ralnelio.abfallguide.support.Prefs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashImportTest extends AppTestBase {

    @Test
    public void launcherImportsTheDataAndOpensTheSearchForm() throws Exception {
        // runSplash hands back the intent the splash started, so the test can check where it
        // leads.
        Intent next = runSplash();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // One splash run sends one request to the server.
        assertEquals(1, server.getRequestCount());
        Prefs.LastUpdateInfo info = new Prefs().getLastUpdate();
        assertEquals("2026.1", info.version);
        // A stored time above zero shows that the import was recorded.
        assertTrue(info.timestamp > 0);
        DBUtil db = new DBUtil();
        assertEquals(2, db.getTopVideos().size());
        assertEquals("Glascontainer Hauptplatz", db.getAbfall(102).getAppellation());

        MainActivity main = startApp();
        main.findViewById(R.id.district).performClick();
        ListAdapter districts = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals("Alle", districts.getItem(0));
        assertEquals("Graz-Umgebung", districts.getItem(2));
        // The overlay stays hidden because the database now holds data; after the refused import
        // below, the same view is visible.
        assertEquals(View.GONE, main.findViewById(R.id.no_data_overlay).getVisibility());
    }

    @Test
    public void laterImportsTakeTheChangesAndKeepFavorites() throws Exception {
        runSplash();
        DBUtil db = new DBUtil();
        // A favourite is set locally and saved before the delta, to check whether the import keeps
        // it.
        Abfall favorite = db.getAbfall(101);
        favorite.setFavorite(true);
        db.insertOrUpdateAbfall(favorite);

        // A delta: 101 and 102 changed, 105 deleted
        long changed = System.currentTimeMillis() / 1000 + 10;
        // changed is ten seconds past now, counted in seconds as the recorded timestamp is, so the
        // edited CH stamps lie after the last import.
        JSONObject json = readData();
        JSONArray entries = json.getJSONArray("addupdate");
        // Entry 0 is 101 and entry 1 is 102, as the phone and appellation checks below show.
        entries.getJSONObject(0).put("CH", changed).put("PH", "+43316999999");
        entries.getJSONObject(1).put("CH", changed).put("AP", "Glascontainer Hauptplatz Nord");
        // Deletions come as their own array of CH and ID records.
        json.getJSONArray("delete").put(new JSONObject().put("CH", changed).put("ID", 105));
        writeData(json);
        // Without pushing the last import two hours back, this splash would send no request (see
        // noRequestWithinAnHourOfTheLastImport).
        ageLastImport();
        runSplash();

        assertEquals(2, server.getRequestCount());
        assertEquals("Glascontainer Hauptplatz Nord", db.getAbfall(102).getAppellation());
        assertNull(db.getAbfall(105));
        // 104 was not in the delta and stays as first imported.
        assertEquals("Papiercontainer Bahnhof Leibnitz", db.getAbfall(104).getAppellation());
        assertEquals("+43316999999", db.getAbfall(101).getPhone());
        // The favourite set above survives a delta that rewrote entry 101.
        assertTrue(db.getAbfall(101).isFavorite());

        // A new version replaces everything
        json.put("version", "2027.1");
        // On top of the delta data: one entry dropped, entry 0 renumbered to 201 and one category
        // removed.
        entries.remove(3);
        entries.getJSONObject(0).put("ID", 201);
        json.getJSONArray("category").remove(4);
        writeData(json);
        ageLastImport();
        runSplash();

        // 104 and 101 are gone with the old set; the entry now numbered 201 comes back as a
        // favourite, while 102 is not one.
        assertNull(db.getAbfall(104));
        assertNull(db.getAbfall(101));
        assertTrue(db.getAbfall(201).isFavorite());
        assertFalse(db.getAbfall(102).isFavorite());
        assertFalse(db.getCategoriesFromCategoryTree().contains("Problemstoffe"));
        assertEquals("2027.1", new Prefs().getLastUpdate().version);
    }

    @Test
    public void noRequestWithinAnHourOfTheLastImport() throws Exception {
        runSplash();
        // This run follows the first import directly, so no request is sent, yet the splash still
        // leads to MainActivity.
        Intent next = runSplash();

        assertEquals(1, server.getRequestCount());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aTapSkipsTheSplashOnceDataExistsAndBackEndsIt() throws Exception {
        runSplash();
        // Data exist from the first run, which the tap-to-skip needs.
        ageLastImport();
        SplashActivity splash = (SplashActivity) launch().get();
        splash.findViewById(R.id.splashscreen).performClick();
        // Without the skip the splash would wait for its 3 s on the main looper's clock, which stands still here
        Intent next = null;
        // Polls in real time, at most 40 × 50 ms = 2 s, because the start after the tap is checked
        // without advancing the looper.
        for (int i = 0; i < 40 && next == null; i++) {
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        splash = (SplashActivity) launch().get();
        splash.onBackPressed();
        // 4 s of idle passes the splash's 3 s wait, so a start would show up here if back had not
        // ended the splash.
        idle(4000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aRefusedFirstImportOffersRetryAndCancel() throws Exception {
        // A server with other credentials replaces the default one, so the first import is
        // refused.
        server.stop();
        server = new guideserver.GuideDataServer(data, "USERNAME:WRONG").start();
        SplashActivity splash = (SplashActivity) launch().get();
        AlertDialog dialog = null;
        // Up to 100 rounds of idle(100) for the failure dialog to appear.
        for (int i = 0; i < 100 && dialog == null; i++) {
            idle(100);
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Datenimport fehlgeschlagen", shadowOf(dialog).getTitle().toString());
        // While the dialog is open nothing starts, even past the splash's 3 s wait.
        idle(4000);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The positive button retries, and a second request reaches the server.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && server.getRequestCount() < 2; i++) {
            idle(100);
        }
        assertEquals(2, server.getRequestCount());

        // The negative button gives up and still opens MainActivity, whose overlay and retry
        // button lead back to the splash.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = nextStartedActivity(splash);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_overlay).getVisibility());
        main.findViewById(R.id.bt_retrydataimport).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theContestFlagOpensTheContest() throws Exception {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the flag is in place before the
        // splash reads it.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("abfallguide", 0)
                .edit().putBoolean("show_contest", true).commit();
        Intent next = runSplash();
        assertEquals("at.ralnelio.abfallguide.contest.ContestActivity", next.getComponent().getClassName());

        android.app.Activity contest = org.robolectric.Robolectric.buildActivity(at.ralnelio.abfallguide.contest.ContestActivity.class, next).setup().get();
        contest.findViewById(R.id.bt_continue).performClick();
        // The contest's continue button moves on to MainActivity and finishes the contest.
        assertEquals(MainActivity.class.getName(), shadowOf(contest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(contest.isFinishing());
    }

    /**
     * Moves the recorded import 7200 s (two hours) into the past and keeps its version, so the
     * next splash is outside the one-hour window and asks the server again.
     */
    private void ageLastImport() {
        Prefs prefs = new Prefs();
        prefs.setLastUpdate(prefs.getLastUpdate().timestamp - 7200, prefs.getLastUpdate().version);
    }

    /**
     * Reads the whole data file as UTF-8 JSON.
     */
    private JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Overwrites the file the server was started with, so the next request gets the edited JSON.
     */
    private void writeData(JSONObject json) throws Exception {
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
