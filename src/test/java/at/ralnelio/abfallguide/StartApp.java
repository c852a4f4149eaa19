package at.ralnelio.abfallguide;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: the app from its launcher activity under Robolectric, with the
 * stand-in guide data server, through the import to the search form.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = startApp();
        System.out.println("Started " + main.getActiveFragment().getClass().getSimpleName()
                + " after importing " + server.getRequestCount() + " answer(s) of the guide data server");
        main.findViewById(R.id.district).performClick();
        ListAdapter districts = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < districts.getCount(); i++) {
            System.out.println("Bezirk: " + districts.getItem(i));
        }
    }
}
