/*
 * Stand-in for Google Play services (com.google.android.gms.maps.GoogleMap): only the members the app calls.
 * There is no map renderer: the map keeps its markers, camera and listeners in memory and shows a plain view
 * (the SupportMapFragment's FrameLayout) holding one clickable row per marker, labelled with the marker's title
 * and drawn with its icon (markers drawn exactly over each other share a row, the last one on top). Clicking a
 * marker row shows its info window (from the InfoWindowAdapter, as the real map does) at the bottom of the view;
 * clicking the info window calls the OnInfoWindowClickListener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Content description of the view that holds the shown info window. */
    public static final String INFO_WINDOW_DESCRIPTION = "Info window";

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = MIN_ZOOM;
    private InfoWindowAdapter infoWindowAdapter = null;
    private OnInfoWindowClickListener infoWindowClickListener = null;

    // the plain view the map is shown in (null while the fragment has no view)
    private FrameLayout mapView = null;
    private LinearLayout markerRows = null;
    private FrameLayout infoWindow = null;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
            return;
        }
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = clampZoom(update.zoom);
        }
    }

    /** The stand-in has no animation: the camera is moved at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
        if (markerRows != null) {
            markerRows.removeAllViews();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        int width = mapView == null ? 0 : mapView.getWidth();
        int height = mapView == null ? 0 : mapView.getHeight();
        return new Projection(cameraTarget, cameraZoom, width, height, density());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (markerRows != null) {
            addMarkerRow(marker);
        }
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    // ---- the plain view ----

    /** Called by SupportMapFragment when its view is created (or with null when it is destroyed). */
    void attachView(FrameLayout view) {
        mapView = view;
        markerRows = null;
        infoWindow = null;
        if (view == null) {
            return;
        }
        markerRows = new LinearLayout(view.getContext());
        markerRows.setOrientation(LinearLayout.VERTICAL);
        view.addView(markerRows, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (Marker marker : markers) {
            addMarkerRow(marker);
        }
    }

    private void addMarkerRow(Marker marker) {
        // a marker drawn exactly over an earlier one (same place, icon, title and snippet) hides it: one row
        for (int i = 0; i < markerRows.getChildCount(); i++) {
            View row = markerRows.getChildAt(i);
            if (looksSame((Marker) row.getTag(), marker)) {
                row.setTag(marker);
                return;
            }
        }
        Context context = markerRows.getContext();
        TextView row = new TextView(context);
        row.setText(marker.getTitle() == null ? "" : marker.getTitle());
        row.setContentDescription(marker.getTitle());
        if (marker.getIconResourceId() != 0) {
            row.setCompoundDrawablesWithIntrinsicBounds(marker.getIconResourceId(), 0, 0, 0);
        }
        row.setTag(marker);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the info window is all a row click does here; the real map's default
                // marker click also moves the camera to centre on the marker.
                showInfoWindow((Marker) v.getTag());
            }
        });
        markerRows.addView(row);
    }

    private static boolean looksSame(Marker a, Marker b) {
        return a.getPosition().equals(b.getPosition()) && a.getIconResourceId() == b.getIconResourceId()
                && (a.getTitle() == null ? b.getTitle() == null : a.getTitle().equals(b.getTitle()))
                && (a.getSnippet() == null ? b.getSnippet() == null : a.getSnippet().equals(b.getSnippet()));
    }

    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        if (mapView == null) {
            return;
        }
        View contents = null;
        if (infoWindowAdapter != null) {
            contents = infoWindowAdapter.getInfoWindow(marker);
            if (contents == null) {
                contents = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (contents == null) {
            if (marker.getTitle() == null) {
                // the default info window is only shown for a marker with a title
                return;
            }
            TextView text = new TextView(mapView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            contents = text;
        }
        // an adapter may hand back the same view each time
        if (contents.getParent() instanceof ViewGroup) {
            ((ViewGroup) contents.getParent()).removeView(contents);
        }
        infoWindow = new FrameLayout(mapView.getContext());
        infoWindow.setContentDescription(INFO_WINDOW_DESCRIPTION);
        infoWindow.addView(contents);
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mapView.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    private void hideInfoWindow() {
        if (infoWindow != null && mapView != null) {
            infoWindow.removeAllViews();
            mapView.removeView(infoWindow);
        }
        infoWindow = null;
    }

    // ---- the camera ----

    private float density() {
        return mapView == null ? 1.0f : mapView.getResources().getDisplayMetrics().density;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // centres the bounds and picks the largest zoom that shows them inside the view less the padding
    private void fitBounds(LatLngBounds bounds, int padding) {
        cameraTarget = bounds.getCenter();
        int width = mapView == null ? 0 : mapView.getWidth() - 2 * padding;
        int height = mapView == null ? 0 : mapView.getHeight() - 2 * padding;
        // Before layout this stub just centres the camera and keeps the zoom, whereas the real map
        // throws IllegalStateException for a bounds update while the map has no size.
        if (width <= 0 || height <= 0) {
            // the view is not laid out: keep the zoom
            return;
        }
        double spanX = Projection.mercatorX(bounds.northeast.longitude) - Projection.mercatorX(bounds.southwest.longitude);
        double spanY = Projection.mercatorY(bounds.southwest.latitude) - Projection.mercatorY(bounds.northeast.latitude);
        double tile = 256.0 * density();
        double zoomX = spanX > 0 ? Math.log(width / (tile * spanX)) / Math.log(2) : MAX_ZOOM;
        double zoomY = spanY > 0 ? Math.log(height / (tile * spanY)) / Math.log(2) : MAX_ZOOM;
        cameraZoom = clampZoom((float) Math.min(zoomX, zoomY));
    }
}
