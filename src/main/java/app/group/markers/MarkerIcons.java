/*
 * Builds map marker bitmaps from 30-pixel sprite sheets and a few standalone images, all scaled to
 * 30 dp. The static initializer computes iconSize and preloads the fixed markers, so it needs
 * MainApp's resources at class load. getMarkerIcon maps state, pin, highlight and group to a
 * sprite column and row. loadSprite cuts, scales and caches sprites, returning a fresh mutable
 * copy on each call.
 */
package app.group.markers;

import core.entity.map.MarkerStates;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.LruCache;

import app.contact.GroupManager;
import app.contact.MapMarker;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

public class MarkerIcons
{
	private static final int iconSize;
	private static Bitmap blueMarker;
	private static Bitmap lockedBlueMarker;
	private static Bitmap defaultMarker;
	private static Bitmap emergencyMarker;
	private static Bitmap emergencyOrangeMarker;
	private static LruCache<Integer, Bitmap> cache;

	/**
	 * The key is 100 * row + column, so row 81, column 2 gives 8102. Rows 40 to 79 come from the
	 * second sheet at row - 40. Rows 80 and above come from the first sheet, also at row - 40.
	 * Lower rows use the first sheet as they are. The row sets the x offset and the column sets
	 * the y offset, so row 81, column 2 crops at left 1230, top 60.
	 */
	private static Bitmap loadSprite(int column, int row)
	{
		if (cache == null)
		{
			// Holds at most 20 sprites, since LruCache counts entries by default.
			cache = new LruCache<Integer, Bitmap>(20);
		}

		Bitmap image = null;
		final int key = 100 * row + column;

		image = cache.get(key);
		if (image == null)
		{
			Bitmap sheet;
			int bmpRow = 0;
			if ((row >= 40) && (row < 80))
			{
				sheet = BitmapFactory.decodeStream(MainApp.getInstance().getResources().openRawResource(R.raw.marker_41_80));
				bmpRow = row - 40;
			}
			else
			{
				sheet = BitmapFactory.decodeStream(MainApp.getInstance().getResources().openRawResource(R.raw.marker));
				bmpRow = (row >= 80) ? row - 40 : row;
			}
			final int left = 30 * bmpRow;
			final int top = 30 * column;

			// A crop outside the sheet makes createBitmap throw, which is caught here. image then
			// stays null, nothing is cached, and the next call tries again.
			try
			{
				final Bitmap sprite = Bitmap.createBitmap(sheet, left, top, 30, 30);
				image = Bitmap.createScaledBitmap(sprite, iconSize, iconSize, false);
				cache.put(key, image);
			}
			catch (Exception e)
			{
				e.getMessage();
			}
		}

		if (image != null)
		{
			// Returns a mutable copy, so callers can draw on it without changing the cached
			// bitmap.
			return image.copy(Bitmap.Config.ARGB_8888, true);
		}
		else
		{
			return null;
		}
	}

	/**
	 * name must not be null. A name matching the nearest name gets the orange marker.
	 */
	public static Bitmap getEmergencyIcon(String name)
	{
		return name.equals(GroupManager.getInstance().getNearestName()) ? emergencyOrangeMarker : emergencyMarker;
	}

	public static Bitmap getMarkerIcon(MapMarker marker)
	{
		int state = marker.getMarkerState();

		// States 9 and 11 use the preloaded bitmaps instead of the sprite sheets.
		if (state == 9)
		{
			return marker.isPinned() ? lockedBlueMarker : blueMarker;
		}
		else if (state == 11)
		{
			return defaultMarker;
		}

		// Sprite column follows the marker state, the row follows the group.
		final int column = MarkerStates.ordinal(state) + (marker.isPinned() ? 4 : 0);
		// Pinning moves the column by 4, so ordinal 2 pinned uses column 6.
		final long groupId = marker.getGroupId();
		final boolean selected = marker.isHighlighted();

		// Row 80 is kept for ordinals outside 0 to 3 and for groups that match nothing.
		int row = 80;

		switch (MarkerStates.ordinal(state))
		{
			case 0:
			case 1:
			case 2:
			case 3:
			{
				if (selected)
				{
					row = 81;
				}
				else
				{
					final DualWatchManager.GroupEntry entry = DualWatchManager.getInstance().findEntryById(groupId);
					if (entry != null)
					{
						final int index = entry.getIndex();
						// The entry index is one-based, so index 3 gives row 2. An index of -1
						// keeps row 80.
						row = (index != -1) ? index - 1 : row;
					}
					else
					{
						if ((groupId > 100) && (groupId < 200))
						{
							// Ids 101 to 199 map to rows 1 to 99, so group 105 gives row 5 and
							// group 150 gives row 50, which comes from the second sheet.
							row = (int) (groupId - 99 - 1);
						}
						else
						{
							final String format = "NO group entry for id %d";
							String.format(format, groupId);
						}
					}
				}
				break;
			}
		}
		return loadSprite(column, row);
	}

	/**
	 * iconSize must be set before loadSprite runs below, because sprites are scaled to it. At
	 * density 2.0, iconSize is 60 pixels.
	 */
	static
	{
		final DisplayMetrics displayMetrics = MainApp.getInstance().getResources().getDisplayMetrics();
		final float scale = displayMetrics.density;
		iconSize = (int) (30 * scale);

		blueMarker = loadScaledResource(R.raw.marker_blu);
		lockedBlueMarker = loadScaledResource(R.raw.marker_lock_blu);
		defaultMarker = loadSprite(1, 80);
		emergencyMarker = loadScaledResource(R.raw.marker_emergenza);
		emergencyOrangeMarker = loadScaledResource(R.raw.marker_emergenza_arancio);
	}

	/**
	 * Decodes the whole raw resource and scales it to a square of iconSize pixels.
	 */
	private static Bitmap loadScaledResource(int resource)
	{
		Bitmap image = BitmapFactory.decodeStream(MainApp.getInstance().getResources().openRawResource(resource));
		image = Bitmap.createScaledBitmap(image, iconSize, iconSize, false);
		return image;
	}
}
