/*
 * Shows the activity's search result cursor both as a list and as a clustered map, with one of the
 * two containers visible at a time. onCreateView builds the list adapter and an optional category
 * header and footer. It then sets up the map asynchronously: cluster manager, marker icons and
 * info windows first, then markers from the same cursor, and a camera fit once the map has loaded.
 * onResume hands the current cursor to the list adapter and chooses the empty-state text, and
 * onDestroy detaches and closes it. Marker titles carry each item's id, which the info window
 * adapter parses back to reload the entry from the database.
 */
package at.ralnelio.abfallguide.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.ralnelio.abfallguide.App;
import at.ralnelio.abfallguide.BaseFragment;
import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.model.MediaElement;
import at.ralnelio.abfallguide.support.Prefs;
import at.ralnelio.abfallguide.support.Util;
import at.ralnelio.guides.commons.support.Communication;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.smartadserver.android.library.SASBannerView;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultFragment extends BaseFragment {

    private static final String TAG = SearchResultFragment.class.getSimpleName();

    /**
     * Set in onAttach. The fragment reads the search cursor, the category filter and the database
     * through it, and navigates to details with it.
     */
    private MainActivity mActivity;
    private ListView mListView;
    private ResultListAdapter mResultAdapter;
    /**
     * Either this list container or mMapContainer is visible, switched by
     * toggleResultRepresentation.
     */
    private View mListContainer;

    private View mMapContainer;
    /**
     * Null until the getMapAsync callback in onCreateView delivers the map.
     */
    private GoogleMap mMap;
    /**
     * The four marker icons are created in the map callback before the cluster manager exists, so
     * CustomClusterRenderer never reads them unset.
     */
    private BitmapDescriptor mOpenMarker;
    private BitmapDescriptor mWillOpenMarker;
    private BitmapDescriptor mClosedMarker;
    private BitmapDescriptor mUnknownMarker;

    /**
     * Icons are square because both sizes come from one dimension, truncated to whole pixels in
     * onCreateView.
     */
    private int mIconWidth;
    private int mIconHeight;

    private Prefs mPrefs;

    /**
     * Assigned only when a category filter is active, so it stays null otherwise.
     */
    private String mCategoryDescriptionTxt;

    /**
     * Null until the map is ready, which is why addMarkers and removeAllMarkers check it before
     * use.
     */
    private ClusterManager<Abfall> mClusterManager;

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id is the row id the cursor adapter reports for the tapped row. Header and
            // footer are added as not selectable, so they never reach this listener.
            mActivity.showDetails(id);
        }
    };
    private final View.OnClickListener mStateClickListener = (v) -> showStateInfoDialog();
    /**
     * The view's tag is the row's Abfall, set on the icon container in bindView.
     */
    private final View.OnClickListener mIconsClickListener = (v) -> showIconInfoDialog((Abfall) v.getTag());
    private final ClusterManager.OnClusterItemInfoWindowClickListener<Abfall> mInfoWindowClickListener = new ClusterManager.OnClusterItemInfoWindowClickListener<Abfall>() {
        @Override
        public void onClusterItemInfoWindowClick(Abfall abfall) {
            mActivity.showDetails(abfall.getId());
        }
    };

    /**
     * Coordinates of the current results, excluding any at exactly 0,0. Being a set, duplicate
     * coordinates count once. They are used only to fit the camera in adjustMapBounds.
     */
    private final Set<LatLng> mAbfallPositions = new HashSet<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host is not a MainActivity. Everything else in this
        // fragment relies on that type.
        mActivity = (MainActivity) activity;
        mPrefs = new Prefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_result, container, false);
        mIconHeight = mIconWidth = (int) getResources().getDimension(R.dimen.search_result_icon_height);

        // List
        mListContainer = root.findViewById(R.id.list_container);
        mListView = (ListView) root.findViewById(R.id.listview);
        // Starts without a cursor. onResume supplies the activity's search cursor each time the
        // fragment resumes.
        mResultAdapter = new ResultListAdapter(mActivity, null, 0);
        mListView.setAdapter(mResultAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

        // * CREATE CATEGORY HEADER AND FOOTEER
        // Create the list header of container filtering is active
        if (mActivity.filter.category != null){
            // Header and footer are only considered while a category filter is active.
            mCategoryDescriptionTxt = mActivity.DB.getCategoryDescription(mActivity.filter.category);
            // If this category has no description ignore it
            if (!(mCategoryDescriptionTxt.isEmpty())) {

                // add a text header to the list
                View header = mActivity.getLayoutInflater().inflate(R.layout.lsit_header, null);
                TextView tv_header_category_description = (TextView) header.findViewById(R.id.category_description);
                tv_header_category_description.setText(mCategoryDescriptionTxt);

                // add an optional footer with information what to add and what not to add
                View footer = mActivity.getLayoutInflater().inflate(R.layout.list_footer, null);
                TextView tv_footer_category_add_description = (TextView) footer.findViewById(R.id.category_waste_add_description);
                TextView tv_footer_category_not_add_description = (TextView) footer.findViewById(R.id.category_waste_not_add_description);

                // The first keyword the lower-cased description contains sets the header text
                // color and the footer texts. The footer is only added to the list on a match,
                // while the header below is added for any non-empty description. Example: a
                // description containing "biotonne" skips the first four branches and uses the bio
                // strings.
                if (mCategoryDescriptionTxt.toLowerCase().contains("papiercontainer")) {
                    tv_header_category_description.setTextColor(Color.parseColor("#D11414"));
                    tv_footer_category_add_description.setText(R.string.category_paper_add);
                    tv_footer_category_not_add_description.setText(R.string.category_paper_not_add);
                    mListView.addFooterView(footer, null, false);
                } else if (mCategoryDescriptionTxt.toLowerCase().contains("glascontainer")) {
                    tv_header_category_description.setTextColor(Color.parseColor("#146D1C"));
                    tv_footer_category_add_description.setText(R.string.category_glass_add);
                    tv_footer_category_not_add_description.setText(R.string.category_glass_not_add);
                    mListView.addFooterView(footer, null, false);
                } else if (mCategoryDescriptionTxt.toLowerCase().contains("gelbe tonne")) {
                    tv_header_category_description.setTextColor(Color.parseColor("#F9E900"));
                    tv_footer_category_add_description.setText(R.string.category_plastic_add);
                    tv_footer_category_not_add_description.setText(R.string.category_plastic_not_add);
                    mListView.addFooterView(footer, null, false);
                } else if (mCategoryDescriptionTxt.toLowerCase().contains("blaue tonne")) {
                    tv_header_category_description.setTextColor(Color.parseColor("#3A3FA5"));
                    tv_footer_category_add_description.setText(R.string.category_metal_add);
                    tv_footer_category_not_add_description.setText(R.string.category_metal_not_add);
                    mListView.addFooterView(footer, null, false);
                } else if (mCategoryDescriptionTxt.toLowerCase().contains("biotonne")) {
                    tv_header_category_description.setTextColor(Color.parseColor("#A56330"));
                    tv_footer_category_add_description.setText(R.string.category_bio_add);
                    tv_footer_category_not_add_description.setText(R.string.category_bio_not_add);
                    mListView.addFooterView(footer, null, false);
                } else if (mCategoryDescriptionTxt.toLowerCase().contains("restmülltonne")) {
                    tv_header_category_description.setTextColor(Color.parseColor("#A0A0A0"));
                    tv_footer_category_add_description.setText(R.string.category_rest_add);
                    tv_footer_category_not_add_description.setText(R.string.category_rest_not_add);
                    mListView.addFooterView(footer, null, false);
                }

                // Added as not selectable, so tapping the header triggers no item click.
                mListView.addHeaderView(header, null, false);

                // Fonts are applied to the footer even when no keyword matched and it was never
                // added to the list.
                Util.applyCustomFont(App.sSourceSansProBold, footer, R.id.category_waste_add, R.id.category_waste_not_add);
                Util.applyCustomFont(App.sSourceSansProRegular, footer, R.id.category_waste_add_description, R.id.category_waste_not_add_description);
            }
        }
        // Map
        mMapContainer = root.findViewById(R.id.map_container);
        // A new map fragment is created on every onCreateView and placed into R.id.map by the
        // transaction further down.
        MapFragment mapFragment = MapFragment.newInstance();
        SASBannerView recSettingsBanner = (SASBannerView) root.findViewById(R.id.banner);
        Util.initAdBanner(recSettingsBanner, "(ros)");

        // Continues once the map is available
        mapFragment.getMapAsync((GoogleMap map) -> {
            mMap = map;

            mOpenMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_open);
            mWillOpenMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_will_open);
            mClosedMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_closed);
            mUnknownMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_unknown);

            // The my-location layer is enabled only when fine location permission is held.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }

            // The custom renderer is installed before any items are added, so every marker is
            // drawn with the state icons.
            mClusterManager = new ClusterManager<>(mActivity, mMap);
            mClusterManager.setRenderer(new CustomClusterRenderer(mActivity, mMap, mClusterManager));

            mClusterManager.setOnClusterItemInfoWindowClickListener(mInfoWindowClickListener);

            mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
            // The map forwards camera, marker and info window events to the cluster manager, which
            // regroups items on zoom changes and passes item info window clicks on to
            // mInfoWindowClickListener.
            mMap.setOnCameraChangeListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);
            mMap.setOnInfoWindowClickListener(mClusterManager);

            // Updates the location and zoom of the MapView at the position
            // of the user's current location;
            // if no location present center and zoom such that all markers
            // can be seen.
            MapsInitializer.initialize(mActivity);

            // Add markers to map
            removeAllMarkers();
            if (mActivity.searchResultCursor != null) {
                addMarkers(mActivity.searchResultCursor);
            }

            // Waits for map layout because newLatLngBounds with padding needs the map's size.
            mMap.setOnMapLoadedCallback(() -> {
                // adjust bounds etc. before initial display
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last known location may be null, which adjustMapBounds treats the same
                    // as having no location.
                    adjustMapBounds(App.getLastKnownLocation());
                } else {
                    adjustMapBounds(null);
                }
            });
        });

        // Set the map fragment
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        Util.applyCustomFont(App.sRobotoSlabLight, root, R.id.main_title);
        Util.applyCustomFont(App.sSourceSansProSemiBold, mListContainer, R.id.no_hits_info, R.id.category_description);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // changeCursor closes the cursor previously held by the adapter. The count check below
        // expects searchResultCursor to be non-null.
        mResultAdapter.changeCursor(mActivity.searchResultCursor);
        mListView.setSelectionAfterHeaderView();
        // With no results, the no-hits text appears only if a category filter is active and its
        // description is empty. An empty list with a described category shows only the header.
        if (mActivity.searchResultCursor.getCount() == 0) {
            // If users search does not have any result (since they have fdirst selected a specific category) show text that
            // something is wrong with the users search
            if (mActivity.filter.category != null && mCategoryDescriptionTxt.isEmpty()) {
                mListContainer.findViewById(R.id.no_hits_info).setVisibility(View.VISIBLE);
            } else { // Showing empty list
                mListContainer.findViewById(R.id.no_hits_info).setVisibility(View.GONE);
            }
        } else {
            // Showing content
            mListContainer.findViewById(R.id.listview).setVisibility(View.VISIBLE);
            mListContainer.findViewById(R.id.no_hits_info).setVisibility(View.GONE);

            // Shows the state info dialog once, on the first non-empty result. Prefs records this
            // so it is not shown again.
            if (!mPrefs.isStateInfoShown()) {
                showStateInfoDialog();
                mPrefs.setStateInfoShown(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This will close the cursor!
        mResultAdapter.changeCursor(null);
    }

    @Override
    public void updateMenu() {
        super.updateMenu();

        // TODO: find another way to pass the main activity to this fragment
        ImageView abMaplistToggle = (ImageView) getActivity().findViewById(R.id.ab_maplist_toggle);
        abMaplistToggle.setVisibility(View.VISIBLE);
        abMaplistToggle.setImageResource(R.drawable.ic_action_map);
    }

    /**
     * Swaps the two containers and returns the icon for the view now hidden. Example: with the
     * list visible, the list is hidden, the map is shown, and ic_action_list is returned so the
     * toggle can offer the list again.
     */
    public int toggleResultRepresentation() {
        if (mListContainer.getVisibility() == View.VISIBLE) {
            mListContainer.setVisibility(View.GONE);
            mMapContainer.setVisibility(View.VISIBLE);
            return R.drawable.ic_action_list;
        } else {
            mListContainer.setVisibility(View.VISIBLE);
            mMapContainer.setVisibility(View.GONE);
            return R.drawable.ic_action_map;
        }
    }

    /**
     * Will put a marker for each item in this cursor to the map.
     *
     * @param cursor the search result cursor
     */
    private void addMarkers(Cursor cursor) {
        // Walks the whole cursor from its first row, so the cursor's position is changed.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Always create a new Abfall object from this cursor to avoid
            // changing objects that are already existing on the map.
            final Abfall abfall = new Abfall(cursor, 2);

            // Items are added only once the map exists, but positions are collected either way.
            if (mClusterManager != null) {
                mClusterManager.addItem(abfall);
            }

            // Items at exactly 0,0 still go into the cluster manager but are left out of the
            // bounds.
            if (abfall.getPosition().latitude != 0 || abfall.getPosition().longitude != 0) {
                mAbfallPositions.add(abfall.getPosition());
            }

            cursor.moveToNext();
        }
    }

    private void removeAllMarkers() {
        if (mClusterManager != null) {
            mClusterManager.clearItems();
        }
        mAbfallPositions.clear();
    }

    /**
     * Given only a location and no results, zooms to level 10 on the user. Otherwise it fits all
     * result positions plus the location, if any, with 64 px padding. With neither, the camera
     * stays where it is.
     */
    private void adjustMapBounds(Location currentLocation) {
        LatLng currentPosition = null;
        if (currentLocation != null) {
            currentPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        if (mAbfallPositions.isEmpty() && currentPosition != null) {
            // Zoom level 10 centred on the user applies only when no result has a usable position.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 10.0f));
        } else if (!mAbfallPositions.isEmpty()) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(calculateBounds(currentPosition, mAbfallPositions), 64));
        }
    }

    /**
     * LatLngBounds.Builder.build throws on zero points. adjustMapBounds calls this only with a
     * non-empty position set.
     */
    private LatLngBounds calculateBounds(LatLng currentPosition, Set<LatLng> abfallPositions) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (currentPosition != null) {
            builder.include(currentPosition);
        }
        for (LatLng position : abfallPositions) {
            builder.include(position);
        }
        return builder.build();
    }

    /**
     * List adapter to display the search result.
     */
    class ResultListAdapter extends CursorAdapter {

        public ResultListAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public int getViewTypeCount() {
            // there are two different row types exist:
            //  - regular items, and
            //  - ad banners
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // the third row shows an advertisement
            return (position == 2) ? 1 : 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            // The ad layout is chosen only if the device is online when the row view is inflated.
            // An offline inflation gives a plain layout, which bindView tolerates by checking for
            // a missing banner.
            boolean showAds = cursor.getPosition() == 2 && Communication.isOnline(mActivity);
            if (showAds) {
                view = mActivity.getLayoutInflater().inflate(R.layout.item_list_result_with_ad, parent, false);
            } else {
                view = mActivity.getLayoutInflater().inflate(R.layout.item_list_result, parent, false);
            }
            // Click listeners are attached once per new view. bindView only refreshes the data,
            // including the icon container's tag.
            view.findViewById(R.id.status).setOnClickListener(mStateClickListener);
            view.findViewById(R.id.icon_container).setOnClickListener(mIconsClickListener);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView status = (ImageView) view.findViewById(R.id.status);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView address = (TextView) view.findViewById(R.id.address);
            TextView distance = (TextView) view.findViewById(R.id.distance);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageView imageOverlay = (ImageView) view.findViewById(R.id.image_overlay);
            ViewGroup iconContainer = (ViewGroup) view.findViewById(R.id.icon_container);

            // Always create a new Abfall object from this cursor to avoid
            // changing objects that are already existing in the adapter
            // beneath.
            final Abfall abfall = new Abfall(cursor, 1);

            // Set background for background of receycle stations
            if (abfall.isHighlight()) {
                // Highlighted rows get a translucent tint. Other rows are reset to 0 because
                // recycled views may still carry the tint.
                view.setBackgroundColor(0x26E6D200);
            } else {
                view.setBackgroundColor(0);
            }

            // The state is computed for the current time, so the icon can change between binds.
            status.setImageResource(Abfall.getStateDrawableId(abfall.getState(new Date())));
            name.setText(abfall.getAppellation());
            address.setText(abfall.getAddress());

            // Show a preview image of an associated media file, in case there
            // is one.
            List<MediaElement> mediaElements = abfall.getMediaElements();
            // Only the first media element is previewed. The overlay marks it as a video.
            if (!mediaElements.isEmpty()) {
                image.setVisibility(View.VISIBLE);

                // Load image directly by using the image view
                Picasso.with(getActivity()).load(Uri.parse(
                        mediaElements.get(0).getPreviewUrl()
                )).into(image);

                // Show overlay only for videos
                if (mediaElements.get(0).isVideo()) {
                    imageOverlay.setVisibility(View.VISIBLE);
                } else {
                    imageOverlay.setVisibility(View.INVISIBLE);
                }
            } else {
                image.setVisibility(View.GONE);
                imageOverlay.setVisibility(View.GONE);
            }

            // Prepare icons of opening hours for later
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mIconWidth, mIconHeight);

            // Generate and set one ImageView per icon
            iconContainer.removeAllViews();
            iconContainer.setTag(abfall);
            for (String icon : abfall.getIcons()) {
                // Each icon name is lower-cased into a drawable name, e.g. "Glas" looks up
                // ic_icon_glas. getIdentifier returns 0 when no such drawable exists, which falls
                // back to ic_icon_unknown and logs a warning.
                int resId = getResources().getIdentifier("ic_icon_" + icon.toLowerCase(), "drawable", mActivity.getApplication().getPackageName());
                if (resId == 0) {
                    resId = R.drawable.ic_icon_unknown;
                    Log.w(TAG, "Missing drawable ic_icon_" + icon.toLowerCase());
                }

                ImageView iconView = new ImageView(mActivity);
                iconView.setImageResource(resId);
                iconView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.info_window_image_on_map_right_padding), 0);
                iconContainer.addView(iconView, layoutParams);
            }

            // Distance is shown only when it is not -1 and fine location permission is not denied.
            if (abfall.getDistance() != -1 && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {
                // Set distance
                distance.setVisibility(View.VISIBLE);
                distance.setText(Util.getReadableDistance(abfall.getDistance()));
            } else {
                distance.setVisibility(View.GONE);
            }

            Util.applyCustomFont(App.sSourceSansProBold, view, R.id.name, R.id.distance);
            Util.applyCustomFont(App.sSourceSansProSemiBold, view, R.id.address);

            // SAS ADVERTISEMENTS
            // The banner row is initialized on every bind.
            boolean showAds = cursor.getPosition() == 2;
            if (showAds) {
                SASBannerView baseBanner = (SASBannerView) view.findViewById(R.id.banner);

                // Keep the banner and its children from taking focus.
                if (baseBanner != null) {
                    Util.initAdBanner(baseBanner, "(ros)");
                    removeFocus(baseBanner);
                }
            }
        }

        /**
         * Remove any visual focus effect from the given view (or the view hierarchy).
         */
        private void removeFocus(View bannerElement) {
            // Set view and all childs as not focusable
            bannerElement.setFocusable(false);
            bannerElement.setFocusableInTouchMode(false);

            // If this View is a ViewGroup, go through all children and set not focusable
            if (bannerElement instanceof ViewGroup) {
                ViewGroup bannerElementViewGroup = (ViewGroup) bannerElement;
                for (int i = 0; i < bannerElementViewGroup.getChildCount(); i++) {
                    removeFocus(bannerElementViewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * For a list of waste containers, set the marker Bitmap matching the opening state.
     */
    class CustomClusterRenderer extends DefaultClusterRenderer<Abfall> {

        // TODO: move to bindView like list

        public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<Abfall> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Abfall abfall, MarkerOptions markerOptions) {
            // The title carries the id as decimal text, which getInfoContents parses back. Cluster
            // markers get no title.
            markerOptions.title("" + abfall.getId());
            Abfall.State state = abfall.getState(new Date());
            // OPEN, WILL_OPEN and CLOSED map to their own icons. Any other state gets the unknown
            // icon.
            switch (state) {
                case OPEN:
                    markerOptions.icon(mOpenMarker);
                    break;

                case WILL_OPEN:
                    markerOptions.icon(mWillOpenMarker);
                    break;

                case CLOSED:
                    markerOptions.icon(mClosedMarker);
                    break;

                default:
                    markerOptions.icon(mUnknownMarker);
                    break;
            }
        }
    }

    /**
     * Custom Google info window adapter to display entries from the waste container list.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // Will return null to use the default info window but with custom contents
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Only item markers have a title, so cluster markers show no info window.
            if (marker.getTitle() == null) {
                // A cluster without any element don't show info
                return null;
            }

            View infoWindow = mActivity.getLayoutInflater().inflate(R.layout.map_info_window, null);

            // Loads the entry from the database by the id parsed from the title, instead of
            // reusing the cluster item.
            Abfall abfall = mActivity.DB.getAbfall(Long.parseLong(marker.getTitle()));

            // Set the correct values to the views
            TextView name = (TextView) infoWindow.findViewById(R.id.name);
            TextView address = (TextView) infoWindow.findViewById(R.id.address);
            ViewGroup iconContainer = (ViewGroup) infoWindow.findViewById(R.id.icon_container);

            name.setText(abfall.getAppellation());
            address.setText(abfall.getAddress());

            // Prepare icons of opening hours for later
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mIconWidth, mIconHeight);

            // Generate and set one ImageView per icon
            iconContainer.removeAllViews();
            // Uses the same icon lookup as bindView, but a missing drawable falls back silently
            // without logging.
            for (String icon : abfall.getIcons()) {
                int resId = getResources().getIdentifier("ic_icon_" + icon.toLowerCase(), "drawable", mActivity.getApplication().getPackageName());
                if (resId == 0) {
                    resId = R.drawable.ic_icon_unknown;
                }

                ImageView iconView = new ImageView(mActivity);
                iconView.setImageResource(resId);
                iconView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.info_window_image_on_map_right_padding), 0);
                iconContainer.addView(iconView, layoutParams);
            }

            Util.applyCustomFont(App.sSourceSansProBold, infoWindow, R.id.name);
            Util.applyCustomFont(App.sSourceSansProRegular, infoWindow, R.id.address);

            return infoWindow;
        }
    }
}
