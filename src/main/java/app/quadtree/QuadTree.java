package app.quadtree;

import app.geometry.Bounds;
import app.geometry.Point2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Point quad tree: a node splits into four children once it holds more than 50 items.
 */
public class QuadTree<T extends QuadTree.Locatable> {
	/**
	 * A node holds either items or exactly four children, never both after a split.
	 */
	private final Bounds bounds;
	private List<QuadTree<T>> children = null;
	private List<T> items;
	private final int depth;

	/**
	 * Constructor
	 * @param minX the minimal X value
	 * @param maxX the maximum X value
	 * @param minY the minimal Y value
	 * @param maxY the maximum Y value
	 */
	public QuadTree(double minX, double maxX, double minY, double maxY) {
		bounds = new Bounds(minX, maxX, minY, maxY);
		depth = 0;
	}

	/**
	 * Constructor for internal use
	 */
	private QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
		bounds = new Bounds(minX, maxX, minY, maxY);
		this.depth = depth;
	}

	public interface Locatable {
		Point2 getPoint();
	}

	/**
	 * Search the quad tree at given point and adds the item
	 * @param x the X search point
	 * @param y the Y search point
	 */
	private void insertAt(double x, double y, T item) {
		if (children != null) {
			// Child order: 0 low y and low x, 1 low y and high x, 2 high y and low x, 3 high y and
			// high x. Points on a midline go to the high side.
			if (y < bounds.midY) {
				if (x < bounds.midX)
					children.get(0).insertAt(x, y, item);
				else
					children.get(1).insertAt(x, y, item);
			}
			else {
				if (x < bounds.midX)
					children.get(2).insertAt(x, y, item);
				else
					children.get(3).insertAt(x, y, item);
			}
		}
		else {
			if (items == null) items = new ArrayList<>();
			items.add(item);

			// Splits on the 51st item. The depth cap of 40 stops endless splitting when many items
			// share one point, so a depth-40 leaf grows without limit.
			if (items.size() > 50 && depth < 40) {
				children = new ArrayList<>(4);
				children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1));
				children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1));
				children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1));
				children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1));

				// Items are reinserted through this node, which now routes them to children; a
				// child may split again if more than 50 land in it.
				List<T> old = items;
				items = null;

				for (T moved : old) {
					final double movedX = moved.getPoint().x, movedY = moved.getPoint().y;

					try {
						insertAt(movedX, movedY, moved);

					} finally {
					}
				}
			}
		}
	}

	/**
	 * Collect items from bounds to a collection
	 * @param area the search area
	 * @param results where to put the data
	 */
	private void collect(Bounds area, Collection<T> results) {
		// The overlap test is strict, so an area sharing only an edge with this node adds nothing
		// from it.
		if (!collision(bounds, area)) return;

		if (children != null) {
			for (QuadTree<T> child : children)
				child.collect(area, results);

		} else {
			if (items != null) {
				// The whole node lies inside the area, so every item qualifies without a per-point
				// test.
				if (within(bounds, area))
					results.addAll(items);

				else {
					for (T item : items) {
						final Point2 point = item.getPoint();

						if (area.contains(point.x, point.y))
							results.add(item);
					}
				}
			}
		}
	}

	/**
	 * Checks if two bounds collide
	 */
	private static boolean collision(Bounds a, Bounds b) {
		return a.minX < b.maxX && b.minX < a.maxX && a.minY < b.maxY && b.minY < a.maxY;
	}

	/**
	 * Checks if bounds inside is within bounds around
	 */
	private static boolean within(Bounds inside, Bounds around) {
		return inside.minX >= around.minX && inside.minY >= around.minY && inside.maxX <= around.maxX && inside.maxY <= around.maxY;
	}

	/**
	 * Add an item to the tree
	 * @param item the item that must have a location
	 */
	public void insert(T item) {
		final Point2 point = item.getPoint();

		// Points outside the root bounds are dropped without notice.
		if (bounds.contains(point.x, point.y))
			insertAt(point.x, point.y, item);
	}

	/**
	 * Clears the tree content
	 */
	public void clear() {
		// Dropping children discards every item below them, leaving the root as one empty leaf.
		children = null;
		if (items != null) items.clear();
	}

	/**
	 * Search the tree
	 * @param area the area to search
	 * @return a collection of items in the area
	 */
	public Collection<T> search(Bounds area) {
		// Results follow child order 0 to 3, then insertion order within each leaf.
		ArrayList<T> results = new ArrayList<>();
		collect(area, results);
		return results;
	}
}
