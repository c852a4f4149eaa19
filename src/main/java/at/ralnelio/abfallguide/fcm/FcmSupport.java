package at.ralnelio.abfallguide.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Registers the app for push messages and keeps the push token.
 */
public class FcmSupport {

    private static final String PREFS_NAME = "fcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final SharedPreferences mPrefs;

    public FcmSupport(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Gets the push token from Firebase Cloud Messaging and keeps it. */
    public void register() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            mPrefs.edit().putString(KEY_REGISTRATION_ID, token).apply();
        }
    }

    /** The kept push token; "" before the first registration. */
    public String getRegistrationId() {
        return mPrefs.getString(KEY_REGISTRATION_ID, "");
    }
}
