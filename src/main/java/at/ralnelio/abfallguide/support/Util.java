package at.ralnelio.abfallguide.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.smartadserver.android.library.SASBannerView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens.
 */
public class Util {

    /** A fix this much newer or older than the current one counts as significantly so. */
    private static final long SIGNIFICANT_LOCATION_AGE_MILLIS = 2 * 60 * 1000;

    /** An accuracy this many metres worse counts as significantly less accurate. */
    private static final float SIGNIFICANT_ACCURACY_LOSS_METERS = 200f;

    /**
     * Sets the typeface on those of the given ids under root that are TextViews.
     */
    public static void applyCustomFont(Typeface typeface, View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(typeface);
            }
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String formatDateTime(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDay(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Midnight at the start of the given date's day, in the default time zone.
     */
    public static Date beginOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * A day's two ranges (start, end, start, end in minutes since midnight) as text, e.g.
     * "08:00 - 12:00, 13:00 - 17:00". A range whose end is not after its start is left out, and a
     * day without any range reads "geschlossen".
     */
    public static String formatOpeningHours(int[] day) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < day.length; i += 2) {
            if (day[i + 1] > day[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(String.format(Locale.GERMAN, "%02d:%02d - %02d:%02d",
                        day[i] / 60, day[i] % 60, day[i + 1] / 60, day[i + 1] % 60));
            }
        }
        return text.length() == 0 ? "geschlossen" : text.toString();
    }

    /**
     * Metres as text: "850 m" below one kilometre, "1,2 km" from there on.
     */
    public static String getReadableDistance(long meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return String.format(Locale.GERMAN, "%.1f km", meters / 1000.0);
    }

    /**
     * The items joined by ", "; null gives "".
     */
    public static String buildList(String[] items) {
        return items == null ? "" : TextUtils.join(", ", items);
    }

    /**
     * Opens the contacts app's insert screen filled with the given name, phone, email and address.
     */
    public static void addContact(Context context, String name, String phone, String email, String address) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        context.startActivity(intent);
    }

    /** 0 when there is no drawable of that name. */
    public static int getDrawableResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** 0 when there is no string of that name. */
    public static int getStringResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static void initAdBanner(SASBannerView banner, String pageId) {
        if (banner != null) {
            banner.loadAd(pageId);
        }
    }

    /**
     * Whether the newer fix should replace the current one: always when there is no current fix,
     * for a fix that is significantly newer, or one that is more accurate; a newer fix that is not
     * less accurate, or not significantly less accurate from the same provider, too.
     */
    public static boolean isBetterLocation(Location newer, Location current) {
        if (current == null) {
            return true;
        }

        long timeDelta = newer.getTime() - current.getTime();
        if (timeDelta > SIGNIFICANT_LOCATION_AGE_MILLIS) {
            return true;
        }
        if (timeDelta < -SIGNIFICANT_LOCATION_AGE_MILLIS) {
            return false;
        }

        float accuracyDelta = newer.getAccuracy() - current.getAccuracy();
        if (accuracyDelta < 0) {
            return true;
        }
        boolean isNewer = timeDelta > 0;
        if (isNewer && accuracyDelta == 0) {
            return true;
        }
        return isNewer && accuracyDelta <= SIGNIFICANT_ACCURACY_LOSS_METERS
                && TextUtils.equals(newer.getProvider(), current.getProvider());
    }
}
