package app.projection;

import app.geometry.Point2;

import com.google.android.gms.maps.model.LatLng;

/**
 * Mercator projection implementation
 */
public class MercatorProjection {
	final double worldSize;

	/**
	 * Constructor
	 * @param worldSize the world size
	 */
	public MercatorProjection(double worldSize) {
		this.worldSize = worldSize;
	}

	/**
	 * Converts a latitude and longitude to a X,Y point
	 * @param latLng the coordinates
	 * @return a LegacyPoint
	 */
	public LegacyPoint toPoint(LatLng latLng) {
		double siny = Math.sin(Math.toRadians(latLng.latitude));

		double x, y;
		// Longitude -180..180 maps to 0..1, so 0 gives 0.5, then scaled by worldSize.
		x = (latLng.longitude / 360 + 0.5);
		// y grows southward: the equator gives 0.5, and y heads toward infinity near either pole.
		y = (0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + 0.5);

		return new LegacyPoint(
				x * worldSize,
				y * worldSize
		);
	}

	/**
	 * Gets the coordinates from a X,Y point
	 * @param point the point
	 * @return the coordinates
	 */
	public LatLng toLatLng(Point2 point) {
		// Inverse of toPoint; the y flip restores north as positive latitude.
		final double x = point.x / worldSize - 0.5;
		final double y = 0.5 - point.y / worldSize;

		return new LatLng(
				90 - Math.toDegrees(Math.atan(Math.exp(-y * 2 * Math.PI)) * 2),
				x * 360
		);
	}
}
