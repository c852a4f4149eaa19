package at.ralnelio.guides.commons.support;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags
{
    /**
     * FLAG_IMMUTABLE exists only from API 23 (M), so older versions get FLAG_UPDATE_CURRENT alone.
     */
    public static int getFlags()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Replace the extras of an existing PendingIntent and mark it immutable where supported
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
