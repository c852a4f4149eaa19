/*
 * Stand-in for Google Play services' availability check. Play services can't be had here: the
 * services count as available unless setAvailability gives another answer (for a test).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {

    private static int sAvailability = ConnectionResult.SUCCESS;

    public static void setAvailability(int connectionResult) {
        sAvailability = connectionResult;
    }

    public static int isGooglePlayServicesAvailable(android.content.Context context) {
        return sAvailability;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** The dialog's button opens the services' store page; its result reaches the activity with requestCode. */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play-Dienste fehlen oder sind veraltet (Fehler " + errorCode + ").")
                .setPositiveButton("Aktualisieren", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), requestCode))
                .create();
    }
}
