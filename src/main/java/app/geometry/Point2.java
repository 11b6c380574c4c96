/*
 * Holds an immutable 2D point; toString prints it as Point{x=1.0, y=2.0}.
 */
package app.geometry;

/**
 * Point 2d
 */
public class Point2 {
	public final double x, y;

	public Point2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Point{");
		sb.append("x=").append(x);
		sb.append(", y=").append(y);
		sb.append('}');
		return sb.toString();
	}
}
