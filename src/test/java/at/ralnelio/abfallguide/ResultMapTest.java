/*
 * Robolectric test of the search results in map mode. It switches the results from list to map,
 * checks one marker per hit with an icon chosen by the hit's opening state, and checks that the
 * camera is centred on the hits. It then opens an info window whose click leads to the detail
 * fragment. Markers are found as tags on the child views of the map fragment's view, and each
 * marker's title carries the hit's id for the database lookup.
 */
package at.ralnelio.abfallguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.model.DBUtil;
import at.ralnelio.abfallguide.search.AbfallDetailFragment;
import at.ralnelio.abfallguide.search.SearchResultFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ResultMapTest extends AppTestBase {

    /**
     * The expected marker drawable for each of the four opening states. It is compared against the
     * resource each marker icon was created from.
     */
    private static final Map<Abfall.State, Integer> MARKERS = Map.of(
            Abfall.State.OPEN, R.drawable.ic_marker_open, Abfall.State.WILL_OPEN, R.drawable.ic_marker_will_open,
            Abfall.State.CLOSED, R.drawable.ic_marker_closed, Abfall.State.UNKNOWN, R.drawable.ic_marker_unknown);

    /**
     * A fixed screen size and density, with native graphics so drawables are really created, as
     * the resource id checks need.
     */
    @Test
    @Config(qualifiers = "w360dp-h720dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theToggleShowsOneMarkerPerHitAndAnInfoWindowOpensTheDetails() throws Exception {
        MainActivity main = startApp();
        SearchTest.search(main);
        SearchResultFragment results = (SearchResultFragment) main.getActiveFragment();

        ImageView toggle = main.findViewById(R.id.ab_maplist_toggle);
        // In map mode the toggle shows the list icon, the map container is shown and the list
        // container is gone.
        toggle.performClick();
        assertEquals(R.drawable.ic_action_list, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_container).getVisibility());
        assertActionBarFits(main);

        MapFragment mapFragment = (MapFragment) results.getChildFragmentManager().findFragmentById(R.id.map);
        ViewGroup mapView = (ViewGroup) mapFragment.getView();
        DBUtil db = new DBUtil();
        // Five children for the five hits of a search with an empty filter.
        assertEquals(5, mapView.getChildCount());
        Marker gratkorn = null;
        for (int i = 0; i < mapView.getChildCount(); i++) {
            Marker marker = (Marker) mapView.getChildAt(i).getTag();
            // The marker title is parsed as the entry's id, so its position and state icon are
            // checked against the database row.
            Abfall abfall = db.getAbfall(Long.parseLong(marker.getTitle()));
            assertEquals(abfall.getPosition(), marker.getPosition());
            // The state is computed for the current time, as the marker icon was.
            assertEquals((int) MARKERS.get(abfall.getState(new Date())),
                    shadowOf(marker.getView().getDrawable()).getCreatedFromResId());
            if (abfall.getId() == 103) {
                gratkorn = marker;
            }
        }

        // The camera is fitted to the hits: centred on their bounding box
        GoogleMap[] map = new GoogleMap[1];
        // The assertions read map[0] right after this call, so they rely on the callback having
        // run inside getMapAsync. The array only lets the lambda hand the map out.
        mapFragment.getMapAsync(m -> map[0] = m);
        // The centre is halfway between the extreme hits: 46.9561 latitude and 15.4475 longitude.
        assertEquals((46.7763 + 47.1359) / 2, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals((15.3461 + 15.5489) / 2, map[0].getCameraPosition().target.longitude, 1e-9);

        // Clicking a marker view inserts its info window as the next child of the map view. It
        // shows the name and the entry's two icons.
        gratkorn.getView().performClick();
        View infoWindow = mapView.getChildAt(mapView.indexOfChild(gratkorn.getView()) + 1);
        assertEquals("Recyclinghof Gratkorn", ((TextView) infoWindow.findViewById(R.id.name)).getText().toString());
        assertEquals(2, ((ViewGroup) infoWindow.findViewById(R.id.icon_container)).getChildCount());
        // Clicking the info window opens the details of that entry.
        infoWindow.performClick();
        idle(100);
        assertTrue(main.getActiveFragment() instanceof AbfallDetailFragment);
        assertEquals("Recyclinghof Gratkorn", text(main, R.id.name));
    }
}
