/*
 * Stand-in for Google Maps' GoogleMap. A map renderer is not rebuilt: markers are views in the
 * map fragment's view, a tap on one asks the marker listener and then shows the info window from
 * the info window adapter, and a tap on that window reaches the info window listener.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final ViewGroup mView;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private View mInfoWindow;
    private CameraPosition mCameraPosition;

    GoogleMap(ViewGroup view) {
        mView = view;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** The stand-in map shows no location of its own. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** The map counts as loaded once its view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mView.post(callback::onMapLoaded);
    }

    public void animateCamera(CameraUpdate update) {
        // Unlike Maps, the camera jumps with no animation, and the listener runs inside this call.
        mCameraPosition = new CameraPosition(update.target, update.zoom);
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    /**
     * Null before any animateCamera; the real map always reports a position.
     */
    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(mView.getContext(), options);
        marker.getView().setOnClickListener(v -> {
            // On false this only opens the info window; the real map also centres the camera on
            // the marker.
            if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                showInfoWindow(marker);
            }
        });
        mView.addView(marker.getView());
        return marker;
    }

    private void showInfoWindow(final Marker marker) {
        if (mInfoWindow != null) {
            mView.removeView(mInfoWindow);
        }
        View window = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
        if (window == null && mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView title = new TextView(mView.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(v -> {
            if (mInfoWindowClickListener != null) {
                mInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        mInfoWindow = window;
        mView.addView(window, mView.indexOfChild(marker.getView()) + 1);
    }
}
