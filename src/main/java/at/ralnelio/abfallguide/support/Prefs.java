/*
 * Reads and writes the app's settings in one private shared-preferences file, opened through
 * App.getContext() so a Prefs can be made without a Context at hand. Each getter falls back to a
 * default when its key was never written, so a fresh install reads no import yet and no flags set.
 */
package at.ralnelio.abfallguide.support;

import android.content.Context;
import android.content.SharedPreferences;

import at.ralnelio.abfallguide.App;

/**
 * The app's settings, kept in its shared preferences.
 */
public class Prefs {

    private static final String PREFS_NAME = "abfallguide";
    private static final String KEY_LAST_UPDATE_TIMESTAMP = "last_update_timestamp";
    private static final String KEY_LAST_UPDATE_VERSION = "last_update_version";
    private static final String KEY_SHOW_CONTEST = "show_contest";
    private static final String KEY_STATE_INFO_SHOWN = "state_info_shown";

    private final SharedPreferences mPrefs;

    public Prefs() {
        mPrefs = App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The server's timestamp (in seconds) and data version of the last finished import; the
     * timestamp is 0 before the first one.
     */
    public LastUpdateInfo getLastUpdate() {
        LastUpdateInfo info = new LastUpdateInfo();
        info.timestamp = mPrefs.getLong(KEY_LAST_UPDATE_TIMESTAMP, 0);
        info.version = mPrefs.getString(KEY_LAST_UPDATE_VERSION, "");
        return info;
    }

    /**
     * commit writes the timestamp and version in one edit and returns only once they are stored,
     * unlike the asynchronous apply used for the state-info flag.
     */
    public void setLastUpdate(long timestamp, String version) {
        mPrefs.edit()
                .putLong(KEY_LAST_UPDATE_TIMESTAMP, timestamp)
                .putString(KEY_LAST_UPDATE_VERSION, version)
                .commit();
    }

    public boolean isShowContest() {
        return mPrefs.getBoolean(KEY_SHOW_CONTEST, false);
    }

    public boolean isStateInfoShown() {
        return mPrefs.getBoolean(KEY_STATE_INFO_SHOWN, false);
    }

    public void setStateInfoShown(boolean shown) {
        mPrefs.edit().putBoolean(KEY_STATE_INFO_SHOWN, shown).apply();
    }

    /**
     * A plain value holder filled by getLastUpdate; each call returns a new one.
     */
    public static class LastUpdateInfo {
        public long timestamp;
        public String version;
    }
}
