/*
 * Robolectric tests for the frame around the search: the sidebar and its links, the imprint,
 * notification intents, the Google Play services check, the location permission flow,
 * location-driven distances, the filter across a recreation and a database upgrade. Each test
 * builds the app through the base class helpers, then drives views by clicks and reads the outcome
 * from Robolectric shadows: started intents, the latest dialog or toast, and the notification,
 * location and clipboard managers. getNextStartedActivity consumes recorded intents in order, so
 * each check reads the intent that the click just before it produced.
 */
package at.ralnelio.abfallguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import at.ralnelio.abfallguide.fineprint.ImprintFragment;
import at.ralnelio.abfallguide.model.DBUtil;
import at.ralnelio.abfallguide.search.SearchFormFragment;
import at.ralnelio.abfallguide.support.Prefs;
import at.ralnelio.abfallguide.support.Util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFrameTest extends AppTestBase {

    @Test
    public void theSidebarOpensTheFinePrintAndTheStoreLinks() throws Exception {
        // Opening the sidebar slides the main view left by exactly the sidebar width. The 0.5
        // tolerance absorbs rounding between the pixel dimension and the float translation. The
        // second click must bring it back to exactly zero.
        MainActivity main = startApp();
        main.findViewById(R.id.ab_menu).performClick();
        idle(1000);
        assertEquals(-main.getResources().getDimensionPixelSize(R.dimen.sidebar_width), main.findViewById(R.id.main).getTranslationX(), 0.5f);
        main.findViewById(R.id.ab_menu).performClick();
        idle(1000);
        assertEquals(0f, main.findViewById(R.id.main).getTranslationX(), 0f);

        // The imprint replaces the active fragment. Back must return to SearchFormFragment, which
        // shows the imprint was stacked above the search form.
        main.findViewById(R.id.sidebar_imprint).performClick();
        idle(100);
        assertTrue(main.getActiveFragment() instanceof ImprintFragment);
        // The call button only starts a dial intent. The tel: URI is read back from the recorded
        // intent.
        main.getActiveFragment().getView().findViewById(R.id.bt_call).performClick();
        assertEquals("tel:+43316000200", shadowOf(main).getNextStartedActivity().getDataString());
        main.onBackPressed();
        idle(100);
        assertTrue(main.getActiveFragment() instanceof SearchFormFragment);

        // These two entries are checked only through the title they set, not through a fragment
        // type.
        main.findViewById(R.id.sidebar_kooperationspartner).performClick();
        idle(100);
        assertEquals("Kooperationspartner", text(main, R.id.main_title));
        main.findViewById(R.id.sidebar_contact).performClick();
        idle(100);
        assertEquals("Kontakt", text(main, R.id.main_title));

        // Store links leave the app, so only the market URI of the started intent is checked. The
        // second one is checked by its prefix alone.
        main.findViewById(R.id.sidebar_klzapp).performClick();
        assertEquals("market://details?id=com.tailoredapps", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.sidebar_kleine_apps).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
    }

    @Test
    public void theImprintTitleShowsVersionAndPushIdAndCopiesTheId() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.sidebar_imprint).performClick();
        idle(100);
        TextView furtherInfos = main.getActiveFragment().getView().findViewById(R.id.further_infos);
        // LinkMovementMethod plus exactly two URLSpans means both links in the text can be tapped.
        assertTrue(furtherInfos.getMovementMethod() instanceof android.text.method.LinkMovementMethod);
        assertEquals(2, ((android.text.Spanned) furtherInfos.getText()).getSpans(0, furtherInfos.length(), android.text.style.URLSpan.class).length);
        // A long press on the imprint title opens a dialog. The test expects the dialog to hold
        // the app version and the current Firebase token, and the clipboard to hold the token
        // alone.
        main.getActiveFragment().getView().findViewById(R.id.main_title).performLongClick();

        String pushId = FirebaseInstanceId.getInstance().getToken();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version: 1.23\nPush-ID: " + pushId, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pushId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void notificationIntentsClearTheNotification() throws Exception {
        // runSplash comes first so the app's setup has run before MainActivity is built directly
        // below.
        runSplash();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A Notification.Builder given a channel id needs that channel registered, so the test
        // creates it before posting.
        manager.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "push").setContentTitle("Neu").build();

        // One notification is posted before each launch. A size of zero afterwards shows the
        // launch cleared it.
        manager.notify(1, notification);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pl", "payload");
        // The "pl" extra marks a launch from a push. Running setup through resume is enough to
        // clear the tray.
        Robolectric.buildActivity(MainActivity.class, push).setup();
        assertEquals(0, shadowOf(manager).size());

        manager.notify(1, notification);
        Intent url = new Intent(RuntimeEnvironment.getApplication(), ShowUrlActivity.class).putExtra("url", "https://guideadmin.example/news");
        // Only create() runs, so clearing the notification, forwarding the URL as a view intent
        // and finishing must all happen in onCreate.
        ShowUrlActivity show = Robolectric.buildActivity(ShowUrlActivity.class, url).create().get();
        assertEquals(0, shadowOf(manager).size());
        assertEquals("https://guideadmin.example/news", shadowOf(show).getNextStartedActivity().getDataString());
        assertTrue(show.isFinishing());
    }

    @Test
    public void playServicesAnswersDecideWhetherTheAppGoesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With services available and location granted, startup registers with Firebase, so
        // FcmSupport reports the current token.
        startApp();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), new at.ralnelio.abfallguide.fcm.FcmSupport(RuntimeEnvironment.getApplication()).getRegistrationId());
        // Clearing the "fcm" preferences removes the stored id. The next launch then shows whether
        // registration ran again.
        RuntimeEnvironment.getApplication().getSharedPreferences("fcm", 0).edit().clear().commit();

        // When an update is needed, no id is stored and a dialog offers the store. Its positive
        // button opens the listing for Google Play services.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", new at.ralnelio.abfallguide.fcm.FcmSupport(main).getRegistrationId());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
        // The activity waits for the store's result before deciding.
        assertFalse(main.isFinishing());
        // A cancelled store visit ends the app with the "required" toast.
        shadowOf(main).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.fatal_play_services_required), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        // An invalid service shows the "not supported" toast and finishes during setup, without a
        // dialog.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_INVALID);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.fatal_play_services_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLocationPermissionIsAskedForWithItsRationale() throws Exception {
        // With the permission denied and no rationale flag, the permission is requested as soon as
        // MainActivity is set up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        runSplash();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertPermissionRequested(main);

        // With the rationale flag set, nothing is started at first. A dialog with the lbl_gps text
        // comes up, and only its positive button leads to the request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.lbl_gps), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertPermissionRequested(main);
    }

    /**
     * Robolectric records a permission request as a started intent with the REQUEST_PERMISSIONS
     * action, so the request is read like any other started activity. Only the first requested
     * name is checked.
     */
    private static void assertPermissionRequested(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
    }

    @Test
    public void distancesFollowTheLocationAndSortTheResults() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The first fix is near Leibnitz at time 1000 ms. Startup must register exactly one GPS
        // update listener.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.78, 15.54, 1000));
        MainActivity main = startApp();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // Results are ordered by distance from the fix. The nearest row is shown in metres and the
        // fifth in kilometres.
        ListView list = SearchTest.search(main);
        assertEquals("Papiercontainer Bahnhof Leibnitz", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.distance)).getText().toString().endsWith(" m"));
        assertTrue(((TextView) list.getChildAt(4).findViewById(R.id.distance)).getText().toString().endsWith(" km"));

        // A newer fix near Gratkorn is taken on the next refresh, a minute later
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.136, 15.346, 1000 + 5 * 60 * 1000));
        idle(60_000);
        // A new search after the wait must put Gratkorn first, which proves the newer fix replaced
        // the old one.
        main.findViewById(R.id.ab_search).performClick();
        idle(100);
        list = SearchTest.search(main);
        assertEquals("Recyclinghof Gratkorn", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Pausing the activity must unregister the listener, leaving none.
        mainController.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aFixReplacesTheCurrentOneWhenNewerOrMoreAccurate() {
        // The reference fix is at 600000 ms with 50 m accuracy. Each case below changes age and
        // accuracy against it.
        Location current = fix(47, 15, 10 * 60 * 1000);
        current.setAccuracy(50);
        // With no current fix, any fix is better. The same fix is not better than itself.
        assertTrue(Util.isBetterLocation(current, null));
        assertFalse(Util.isBetterLocation(current, current));
        // One minute older but 10 m instead of 50 m, so greater accuracy wins.
        Location moreAccurate = fix(47, 15, 9 * 60 * 1000);
        moreAccurate.setAccuracy(10);
        assertTrue(Util.isBetterLocation(moreAccurate, current));
        // Ten minutes older loses even at 1 m accuracy.
        Location muchOlder = fix(47, 15, 0);
        muchOlder.setAccuracy(1);
        assertFalse(Util.isBetterLocation(muchOlder, current));
        // One minute newer loses when accuracy drops from 50 m to 500 m.
        Location newerButWorse = fix(47, 15, 11 * 60 * 1000);
        newerButWorse.setAccuracy(500);
        assertFalse(Util.isBetterLocation(newerButWorse, current));
    }

    @Test
    public void theSearchFilterSurvivesARecreation() throws Exception {
        runSplash();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Item 3 of the district list is Leibnitz.
        controller.get().findViewById(R.id.district).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 0);
        // After recreate both the filter field and the district label must show Leibnitz again, so
        // the choice is carried into the new activity.
        controller.recreate();
        idle(100);

        assertEquals("Leibnitz", controller.get().filter.district);
        assertEquals("Leibnitz", text(controller.get(), R.id.district));
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedAndImportedAgain() throws Exception {
        // Version 1 lacked the image, video, category and topvideo tables
        net.sqlcipher.database.SQLiteDatabase v1 = new DBUtil().getDatabase();
        // Dropping the tables and setting user_version to 1 makes the file look like a version 1
        // database.
        for (String table : new String[]{"image", "video", "category", "topvideo"}) {
            v1.execSQL("DROP TABLE " + table);
        }
        v1.execSQL("PRAGMA user_version = 1");
        // The helper singleton is cleared by reflection so that the next DBUtil opens the file
        // again and runs the upgrade, instead of reusing the open instance.
        setStatic(at.ralnelio.abfallguide.model.DBHelper.class, "sInstance", null);
        // A recent last update is stored first. After the upgrade it must read back as 0, which
        // forces a new import.
        new Prefs().setLastUpdate(System.currentTimeMillis() / 1000, "2026.1");

        // The four tables exist again but are empty after the upgrade.
        assertEquals(0, new DBUtil().getTopVideos().size());
        assertEquals(0, new Prefs().getLastUpdate().timestamp);
        // The splash then fetches the data once from the server and fills the category tree with
        // five categories.
        runSplash();
        assertEquals(1, server.getRequestCount());
        assertEquals(5, new DBUtil().getCategoriesFromCategoryTree().size());
    }

    /**
     * Builds a GPS fix from degrees and a time in milliseconds. Accuracy is left unset, so callers
     * set it when it matters.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }
}
