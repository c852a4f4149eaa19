/*
 * Hosts the app's screens as fragments swapped in one container, driven by action bar and sidebar
 * buttons that all share one click listener. Search state lives in the public filter and
 * searchResultCursor fields: performSearch, showDetails and showFavorite move between results and
 * details. The filter survives recreation through the saved instance state. While the activity is
 * resumed and fine location is granted, a handler reruns a runnable every minute that recomputes
 * stored distances in the database when a better fix arrives; onPause stops both location updates
 * and that loop. Play services availability gates FcmSupport registration and the location work in
 * onResume.
 */
package at.ralnelio.abfallguide;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.ralnelio.abfallguide.fcm.FcmSupport;
import at.ralnelio.abfallguide.fineprint.ContactFragment;
import at.ralnelio.abfallguide.fineprint.CoopPartnerFragment;
import at.ralnelio.abfallguide.fineprint.ImprintFragment;
import at.ralnelio.abfallguide.model.DBUtil;
import at.ralnelio.abfallguide.search.AbfallDetailFragment;
import at.ralnelio.abfallguide.search.FavoritesFragment;
import at.ralnelio.abfallguide.search.SearchFormFragment;
import at.ralnelio.abfallguide.search.SearchResultFragment;
import at.ralnelio.abfallguide.support.Util;
import at.ralnelio.abfallguide.videos.VideoListFragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Main entry point
 * Hosts several fragments to deliver functionality
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Created in onCreate before the first fragment is shown; performSearch queries it and the
     * distance runnable writes through it.
     */
    public DBUtil DB;

    /**
     * Delay between distance refresh runs: 60000 ms, one minute.
     */
    private static final long REFRESH_DISTANCES_INTERVAL_MILLIS = 60000L;

    /**
     * Distinct request codes let onRequestPermissionsResult and onActivityResult tell their own
     * callbacks apart; 1001 is handed to the Play services error dialog.
     */
    private static final int REQUEST_CODE_PERMISSION_GPS = 1;
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    /**
     * Every id here gets mNavItemClickListener in onCreate, so each must exist in activity_main or
     * findViewById returns null and onCreate fails; a new id also needs a matching case in the
     * listener's switch.
     */
    private static final int[] NAV_ITEM_IDS = new int[] {
            R.id.ab_back,
            R.id.ab_videos,
            R.id.ab_favorites,
            R.id.ab_maplist_toggle,
            R.id.ab_menu,
            R.id.ab_search,
            R.id.sidebar_kooperationspartner,
            R.id.sidebar_contact,
            R.id.sidebar_imprint,
            R.id.sidebar_kleine_apps,
            R.id.sidebar_klzapp,
    };

    // Fragment related
    private FragmentManager mFragmentMgr;
    /**
     * Each fragment is created once in onCreate and reused, so the click listener can compare
     * identity with getActiveFragment to avoid reloading the screen already shown.
     */
    private SearchFormFragment mFormFragment;
    private SearchResultFragment mResultFragment;
    private AbfallDetailFragment mDetailFragment;
    private VideoListFragment mVideoListFragment;
    private CoopPartnerFragment mCoopPartner;
    private FavoritesFragment mFavoritesFragment;
    private ContactFragment mContactFragment;
    private ImprintFragment mImprintFragment;
    /**
     * Root view that slides left to reveal the sidebar; its translationX is nonzero while the
     * sidebar is open or animating.
     */
    private View mContainer;

    // Last search result
    public Cursor searchResultCursor;
    /**
     * Current search criteria: reset by the search button, replaced by performSearch and restored
     * from the saved bundle under the key filter.
     */
    public DBUtil.SearchFilter filter = new DBUtil.SearchFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContainer = findViewById(R.id.main);

        // Register button click listeners
        for(int i : NAV_ITEM_IDS)
            findViewById(i).setOnClickListener(mNavItemClickListener);

        // Tapping the sidebar container closes the sidebar
        findViewById(R.id.sidebar_container).setOnClickListener(v -> closeSidebar());

        // Initialize global DB
        DB = new DBUtil();

        // Restore previous filter
        if(savedInstanceState != null) {
            // After recreation the filter stored by onSaveInstanceState comes back; a missing
            // entry keeps the default filter created above.
            DBUtil.SearchFilter f = (DBUtil.SearchFilter) savedInstanceState.getSerializable("filter");
            if(f != null) filter = f;
        }

        // Initialize fragments
        mFragmentMgr = getFragmentManager();
        mFormFragment = new SearchFormFragment();
        mResultFragment = new SearchResultFragment();
        mDetailFragment = new AbfallDetailFragment();
        mVideoListFragment = new VideoListFragment();
        mCoopPartner = new CoopPartnerFragment();
        mFavoritesFragment = new FavoritesFragment();
        mContactFragment = new ContactFragment();
        mImprintFragment = new ImprintFragment();

        // Show first fragment
        setFragment(mFormFragment, false);

        // Apply custom font
        Util.applyCustomFont(App.sSourceSansProBold, findViewById(R.id.sidebar), R.id.sidebar_contact, R.id.sidebar_imprint, R.id.sidebar_klzapp);
        Util.applyCustomFont(App.sSourceSansProBold, findViewById(R.id.actionbar), R.id.ab_back, R.id.ab_search, R.id.ab_videos, R.id.ab_favorites, R.id.ab_menu);

        // Play services
        if(checkPlayServices())
            (new FcmSupport(this)).register();

        // Location services
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
            checkGpsPermission();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Latch the work of our app into facebook's app metrics
        AppEventsLogger.activateApp(this);

        // Clear notification center
        clearNotifications();

        // Location and notification handling run only when Play services report success; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if(checkPlayServices()) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Restarts the updates that onPause switched off; posting the runnable runs it at
                // once, and it then reschedules itself every minute.
                App.enableLocationUpdates(true);

                // Update distance values
                mHandler.post(mRefreshDistancesRunnable);
            }

            // Runs on every resume, not just the first, so a launch intent carrying the
            // notification extra cancels that notification again whenever the activity returns.
            checkAndHandleNotificationIntent(getIntent());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Latch the work of our app into facebook's app metrics
        AppEventsLogger.deactivateApp(this);

        // Disable location updates
        App.enableLocationUpdates(false);

        // Do not refresh distances in the background
        mHandler.removeCallbacks(mRefreshDistancesRunnable);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Store search filter
        outState.putSerializable("filter", filter);

        // Pairs with the restore in onCreate under the same key filter.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        Fragment f = getActiveFragment();

        // A fragment that asks to return to search is handled as a tap on the search button, which
        // resets the filter and makes the form the root screen; otherwise normal back-stack
        // handling applies.
        if(f instanceof BaseFragment && ((BaseFragment)f).backToSearch())
            findViewById(R.id.ab_search).performClick();
        else
            super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Outcome of the Play services recovery dialog: cancelling ends the activity because the
        // app needs those services; any other result just returns, and the following onResume
        // checks again.
        if(requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if(resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.fatal_play_services_required, Toast.LENGTH_SHORT).show();

                finish();
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Clear notifications
        clearNotifications();

        // Check for notification
        checkAndHandleNotificationIntent(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Any touch closes the sidebar
        if(mContainer.getTranslationX() != 0f) {
            closeSidebar();
        }

        return super.dispatchTouchEvent(ev);
    }

    /*
     * Private stuff
     */
    private void checkAndHandleNotificationIntent(Intent intent)
    {
        // Only intents carrying the pl extra count as notification launches; the payload itself is
        // not read here.
        if(intent == null || !intent.hasExtra("pl"))
            return;

        // Cancel that notification
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(1);
    }

    /*
     * Fragment communication
     */
    public void performSearch(DBUtil.SearchFilter filter)
    {
        // Stored so it is saved with the instance state and is the filter the search button later
        // resets.
        this.filter = filter;

        String orderByColumn;
        // Sorting by distance needs both the permission and a last known location; for example, a
        // granted permission with no fix yet still orders by appellation.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || App.getLastKnownLocation() == null)
            orderByColumn = "appellation"; // no GPS or no GPS fix yet -> order by name
        else
            orderByColumn = "distance";

        // Replaces any earlier cursor in searchResultCursor before the result fragment is shown.
        searchResultCursor = DB.findAbfall(filter, orderByColumn);

        setFragment(mResultFragment, true);
    }

    public void showDetails(long abfallId)
    {
        mDetailFragment.setAbfallId(abfallId);
        // Added on top of the results instead of replacing them, so back reveals the existing list
        // underneath.
        addFragment(mDetailFragment, true);
    }

    public void showFavorite(long abfallId)
    {
        mDetailFragment.setAbfallId(abfallId);
        // From favorites the detail fragment replaces the current screen; back still returns
        // because the transaction is on the back stack.
        setFragment(mDetailFragment, true);
    }

    /*
     * Utility
     */
    protected void setFragmentAsRoot(Fragment f)
    {
        // Pops every back stack entry synchronously before the replace, so the new fragment
        // becomes the bottom screen and back then leaves the activity.
        mFragmentMgr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = mFragmentMgr.beginTransaction();
        ft.replace(R.id.fragment_container, f);
        ft.commit();
    }

    /**
     * With backStackable false the replace cannot be undone by back, as with the first search form
     * in onCreate.
     */
    protected void setFragment(Fragment f, boolean backStackable)
    {
        FragmentTransaction ft = mFragmentMgr.beginTransaction();
        if(backStackable) {
            ft.addToBackStack(null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }

        ft.replace(R.id.fragment_container, f);
        ft.commit();
    }

    /**
     * Like setFragment, but the current fragment stays in the container underneath the new one.
     */
    protected void addFragment(Fragment f, boolean backStackable)
    {
        FragmentTransaction ft = mFragmentMgr.beginTransaction();
        if(backStackable) {
            ft.addToBackStack(null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }

        ft.add(R.id.fragment_container, f);
        ft.commit();
    }

    public Fragment getActiveFragment()
    {
        // The click listener compares this by identity with the cached fragment instances.
        return mFragmentMgr.findFragmentById(R.id.fragment_container);
    }

    /*
     * Public sidebar stuff
     */
    public void openSidebar()
    {
        // Shifts the main view left by sidebar_width pixels; dispatchTouchEvent and the menu
        // button treat any nonzero translation as open.
        mContainer.animate()
                .translationX(-getResources().getDimensionPixelSize(R.dimen.sidebar_width))
                .start();
    }

    public void closeSidebar()
    {
        mContainer.animate()
                .translationX(0f)
                .start();
    }

    /*
     * External intents
     */
    public void callPhoneNumber(String phNumber)
    {
        // Null or empty numbers are ignored; otherwise ACTION_DIAL opens the dialer prefilled with
        // a tel URI, and the user still places the call.
        if(TextUtils.isEmpty(phNumber))
            return;

        String uri = "tel:" + phNumber;

        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse(uri));
        startActivity(i);
    }

    private void gotoPlayStore()
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens a publisher search through the market URI scheme, in a new task.
        i.setData(Uri.parse("market://search?q=pub:Example Publisher"));
        startActivity(i);
    }

    private void gotoKLZApp()
    {
        // Launches the other app when its package has a launch intent; otherwise opens its store
        // page under the same package name.
        Intent i = getPackageManager().getLaunchIntentForPackage("com.tailoredapps");
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else { // app not installed -> play store
            i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.tailoredapps"));
            startActivity(i);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices()
    {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns true only on SUCCESS. A recoverable error shows the Play services dialog, whose
        // outcome arrives in onActivityResult with REQUEST_CODE_RECOVER_PLAY_SERVICES; an
        // unrecoverable one shows a toast and finishes the activity. Both failures return false,
        // so callers skip registration and location work.
        if (result != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(result))
            {
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
                if (dialog != null)
                    dialog.show();
            }
            else
            {
                Toast.makeText(this, R.string.fatal_play_services_not_supported, Toast.LENGTH_LONG).show();
                finish();
            }

            return false;
        }

        return true;
    }

    /*
     * Notification stuff
     */
    private void clearNotifications()
    {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Cancels only the notification with id 1, the same one checkAndHandleNotificationIntent
        // cancels.
        manager.cancel(1);
    }

    /*
     * Runtime permissions
     */
    private void checkGpsPermission()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the explanation dialog comes first and the request is sent
            // only on yes; no leaves location off. Either request path reports back through
            // onRequestPermissionsResult.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.lbl_gps);
                builder.setPositiveButton(android.R.string.yes, (dialog, which) ->
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_GPS));
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_GPS);
            }
        }
        else {
            // Permission already granted
            App.enableLocationUpdates(true);

            // Update distance values
            mHandler.post(mRefreshDistancesRunnable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode)
        {
            case REQUEST_CODE_PERMISSION_GPS:
                // An empty grantResults array means the request was interrupted, so it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    App.enableLocationUpdates(true);

                    // Update distance values
                    mHandler.post(mRefreshDistancesRunnable);
                }
                break;
        }

    }

    /*
     * Distances refresher
     */
    private final Runnable mRefreshDistancesRunnable = new Runnable() {

        // Fix from the last refresh; starts null and is replaced only after DB.refreshDistances
        // has run.
        private Location mLastLocation;

        @Override
        public void run()
        {
            // The finally block reschedules even after the early returns, so a missing or worse
            // fix just waits another minute; only removeCallbacks in onPause stops the loop.
            try {
                Location newLocation = App.getLastKnownLocation();
                if(newLocation == null)
                    return;

                if(!Util.isBetterLocation(newLocation, mLastLocation))
                    return;

                DB.refreshDistances(newLocation);

                mLastLocation = newLocation;
            }
            finally {
                mHandler.postDelayed(this, REFRESH_DISTANCES_INTERVAL_MILLIS);
            }
        }
    };

    /*
     * Click Listener
     */
    private final View.OnClickListener mNavItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.ab_back: closeSidebar(); onBackPressed(); break;
                case R.id.ab_search:
                    closeSidebar();
                    // Resetting first means the search button always starts from empty criteria.
                    filter.reset();

                    // If the form is already shown, it is only refilled from the reset filter;
                    // otherwise the back stack is cleared and the form becomes the root.
                    if(mFormFragment != getActiveFragment()) {
                        setFragmentAsRoot(mFormFragment);
                    }
                    else {
                        mFormFragment.applyFilterToUI(filter);
                    }
                    break;
                case R.id.ab_videos: closeSidebar(); if(mVideoListFragment != getActiveFragment()) setFragmentAsRoot(mVideoListFragment); break;
                case R.id.ab_favorites: closeSidebar(); if(mFavoritesFragment != getActiveFragment()) setFragmentAsRoot(mFavoritesFragment); break;
                case R.id.ab_maplist_toggle: {
                    // The result fragment switches its mode and returns the icon for it, which is
                    // set on the tapped toggle.
                    int newResId = mResultFragment.toggleResultRepresentation();
                    ((ImageView) v).setImageResource(newResId);
                    break;
                }
                case R.id.ab_menu: {
                    // Uses the same nonzero-translation test as dispatchTouchEvent to decide
                    // between closing and opening.
                    if(mContainer.getTranslationX() != 0f)
                        closeSidebar();
                    else
                        openSidebar();
                    break;
                }

                case R.id.sidebar_kooperationspartner: closeSidebar(); if(mCoopPartner != getActiveFragment()) setFragmentAsRoot(mCoopPartner); break;
                case R.id.sidebar_contact: closeSidebar(); if(mContactFragment != getActiveFragment()) setFragmentAsRoot(mContactFragment); break;
                case R.id.sidebar_imprint: closeSidebar(); if(mImprintFragment != getActiveFragment()) setFragmentAsRoot(mImprintFragment); break;
                case R.id.sidebar_klzapp: closeSidebar(); gotoKLZApp(); break;
                case R.id.sidebar_kleine_apps: closeSidebar(); gotoPlayStore(); break;
            }
        }
    };

    /*
     * Recurring stuff
     */
    private final Handler mHandler = new Handler();
}
