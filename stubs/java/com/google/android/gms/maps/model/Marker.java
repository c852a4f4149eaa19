/*
 * Stand-in for Google Maps' Marker: a marker the map shows as a view of its own.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final ImageView mView;

    public Marker(Context context, MarkerOptions options) {
        mPosition = options.position;
        mTitle = options.title;
        mView = new ImageView(context);
        if (options.icon != null) {
            mView.setImageResource(options.icon.resourceId);
        }
        mView.setTag(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    /** The view that stands for this marker on the map. */
    public ImageView getView() {
        return mView;
    }
}
