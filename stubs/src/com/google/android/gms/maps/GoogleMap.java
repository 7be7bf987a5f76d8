// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its markers, camera and listeners. A camera move tells the camera-change listener,
 * as a real map does when it has moved.
 */
public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker a_marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition a_position);
	}

	private final List<Marker> d_markers = new ArrayList<Marker>();
	private final UiSettings d_uiSettings = new UiSettings();
	private CameraPosition d_camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMarkerClickListener d_markerClickListener;
	private OnCameraChangeListener d_cameraChangeListener;

	public Marker addMarker(MarkerOptions a_options) {
		Marker marker = new Marker(d_markers, a_options);
		d_markers.add(marker);
		return marker;
	}

	// The markers on the map, as a person would see them
	public List<Marker> getMarkers() {
		return d_markers;
	}

	public CameraPosition getCameraPosition() {
		return d_camera;
	}

	/**
	 * Moves the camera at once and calls the listener before returning, unlike Google Maps, which
	 * animates and reports the change once the move ends.
	 */
	public void animateCamera(CameraUpdate a_update) {
		d_camera = new CameraPosition(a_update.d_target, a_update.d_zoom);
		if (d_cameraChangeListener != null) {
			d_cameraChangeListener.onCameraChange(d_camera);
		}
	}

	public Projection getProjection() {
		return new Projection(d_camera);
	}

	public UiSettings getUiSettings() {
		return d_uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener a_listener) {
		d_markerClickListener = a_listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener a_listener) {
		d_cameraChangeListener = a_listener;
	}

	// A tap on a marker, as a person would make it: tells the marker-click listener
	public boolean clickMarker(Marker a_marker) {
		// With no listener set this returns false and nothing else happens, where a real map would
		// centre on the marker and open its info window.
		return d_markerClickListener != null && d_markerClickListener.onMarkerClick(a_marker);
	}

	// No location layer is drawn
	public void setMyLocationEnabled(boolean a_enabled) {
	}
}
