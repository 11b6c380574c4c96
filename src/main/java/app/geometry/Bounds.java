/*
 * Holds an immutable axis-aligned 2D box with its precomputed centre; contains counts points on
 * the edges as inside.
 */
package app.geometry;

/**
 * Box 2d
 */
public class Bounds {
	public final double minX, maxX, minY, maxY;
	public final double midX, midY;

	public Bounds(double minX, double maxX, double minY, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;

		midX = (minX + maxX) / 2;
		midY = (minY + maxY) / 2;
	}

	public boolean contains(double x, double y) {
		return minX <= x && x <= maxX && minY <= y && y <= maxY;
	}
}
