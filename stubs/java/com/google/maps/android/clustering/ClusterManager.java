/*
 * Stand-in for the Maps utility library's ClusterManager. Items are not clustered: on every
 * camera change the renderer gives each item a marker, and a tap on a marker's info window
 * reaches the listener with that marker's item.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final List<T> mItems = new ArrayList<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterItemInfoWindowClickListener<T> mItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        mItemInfoWindowClickListener = listener;
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    public void cluster() {
        mRenderer.onClustersChanged(mItems);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Clusters again on every camera change; the library's version skips it when the zoom is
        // unchanged.
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returns false so the map's default tap runs; the library's ClusterManager hands the tap
        // to its marker collections.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = mRenderer.getClusterItem(marker);
        if (item != null && mItemInfoWindowClickListener != null) {
            mItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }
}
