/*
 * Opens the videos screen from the main activity's action button and checks the two top videos in
 * order. A tap must start VideoActivity with the clip URL under the extra "Url", and the player
 * must set and start that URI. Back from that root screen then returns to the search form.
 */
package at.ralnelio.abfallguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import at.ralnelio.abfallguide.videos.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideosTest extends AppTestBase {

    @Test
    public void theVideosButtonListsTheTopVideosAndATapPlaysOne() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.ab_videos).performClick();
        idle(100);

        ListView list = main.findViewById(R.id.listview);
        // Robolectric lays out no list rows by itself; populateItems builds them so that the child
        // count and titles can be read.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Richtig trennen", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Der Weg des Altglases", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // Position 1 is the second video, whose URL the intent must carry.
        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://guideadmin.example/media/altglas.mp4", play.getStringExtra("Url"));

        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals("https://guideadmin.example/media/altglas.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Back from a root screen leads to the search
        main.onBackPressed();
        idle(100);
        assertEquals(at.ralnelio.abfallguide.search.SearchFormFragment.class, main.getActiveFragment().getClass());
    }
}
