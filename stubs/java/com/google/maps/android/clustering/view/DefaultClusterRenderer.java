/*
 * Stand-in for the Maps utility library's DefaultClusterRenderer. Items are not clustered: each
 * item gets a marker of its own, set up through the app's hook.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap mMap;
    private final Map<Marker, T> mMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Puts one marker per item on the map, in place of the earlier ones. */
    public void onClustersChanged(Collection<T> items) {
        for (Marker marker : mMarkers.keySet()) {
            marker.remove();
        }
        mMarkers.clear();
        for (T item : items) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, options);
            mMarkers.put(mMap.addMarker(options), item);
        }
    }

    public T getClusterItem(Marker marker) {
        return mMarkers.get(marker);
    }
}
