/*
 * Cancels the notification with id 1, opens the url extra with whatever app handles a view intent
 * and finishes at once without setting any layout.
 */
package at.ralnelio.abfallguide;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ShowUrlActivity extends Activity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Clear notifications
        clearNotifications();

        String url = getIntent().getStringExtra("url");
        // With no url extra, only the notification is cleared before finishing.
        if(url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }

        finish();
    }

    /*
     * Notification stuff
     */
    private void clearNotifications()
    {
        NotificationManager manager = (NotificationManager)getSystemService(Activity.NOTIFICATION_SERVICE);
        manager.cancel(1);
    }
}
