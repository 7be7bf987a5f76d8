// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Works out the visible region of a portrait 360 x 640 dp map from the camera, in the Web
 * Mercator projection where the whole world is 256 dp wide at zoom 0.
 */
public class Projection {

	private static final double WIDTH = 360;
	private static final double HEIGHT = 640;

	private final CameraPosition d_camera;

	Projection(CameraPosition a_camera) {
		d_camera = a_camera;
	}

	/**
	 * Only this query exists; the real Projection also converts between screen points and
	 * coordinates.
	 */
	public VisibleRegion getVisibleRegion() {
		double world = 256 * Math.pow(2, d_camera.zoom);
		double x = (d_camera.target.longitude + 180) / 360 * world;
		double latRad = Math.toRadians(d_camera.target.latitude);
		double y = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * world;

		double west = -180;
		double east = 180;
		if (WIDTH < world) {
			west = wrap((x - WIDTH / 2) / world * 360 - 180);
			east = wrap((x + WIDTH / 2) / world * 360 - 180);
		}
		double north = latitude(Math.max(0, y - HEIGHT / 2), world);
		double south = latitude(Math.min(world, y + HEIGHT / 2), world);
		return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}

	private static double latitude(double a_y, double a_world) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * a_y / a_world))));
	}

	private static double wrap(double a_longitude) {
		return ((a_longitude + 540) % 360) - 180;
	}
}
