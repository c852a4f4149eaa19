/*
 * Stand-in for the Facebook SDK's start-up call. The app-events service is not rebuilt.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
        Log.d("FacebookSdk", "App events are not sent");
    }
}
