package app.projection;

import app.geometry.Point2;

/**
 * A legacy model of a 2d point.
 */
@SuppressWarnings("DeprecatedIsStillUsed")
@Deprecated
public class LegacyPoint extends Point2 {
	/**
	 * Adds no state; it only passes the coordinates to Point2.
	 */
	public LegacyPoint(double x, double y) {
		super(x, y);
	}
}
