/*
 * Scrollable list of group labels. setGroups builds one Row per entry and a totalHeight of 9 cells
 * per row, plus 2 wherever an enabled entry is followed by a disabled one. layoutRows then draws
 * each label from scrollOffset downwards and records its rowTop, which findRowAt uses for taps.
 * scrollOffset stays between minScrollOffset and 0. Drags scroll in steps, a release without a
 * drag selects the tapped row, and the listener, cast to MainActivity, receives the scroll ratio
 * and position.
 */
package com.raltevex.widget.vintage.pixel;

import app.contact.Group;
import app.contact.GroupManager;
import app.media.util.AppUtils;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.raltevex.activity.MainActivity;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import java.util.ArrayList;
import java.util.List;

public class PixelGroupList extends PixelCanvas
{
	/**
	 * One scroll step per multiple of 3 dp of finger travel.
	 */
	private static final int dragThreshold = AppUtils.dpToPx(3.0F);


	class Row
	{
		public DualWatchManager.GroupEntry group;
		public int rowTop;
	}

	private List<Row> groupRows;
	private int totalHeight;
	private int scrollOffset;
	private float lastTouchY = -1;
	private boolean dragging = false;
	private GroupListener listener;
	private boolean initialScrollDone;

	private void notifyScrollPosition()
	{
		if (listener != null && totalHeight > getVisibleCols())
		{
			// 0 at the top, reaching 1 when scrollOffset equals minScrollOffset.
			float position = (float)scrollOffset / (float)minScrollOffset();
			((MainActivity)listener).setScrollPosition(position);
		}
	}

	/**
	 * Clamps the new offset to [minScrollOffset, 0] and redraws only if it changed, returning
	 * whether it did. When disabled it returns true, so setGroups then skips layoutRows. e.g.
	 * offset -5, unit -3 and a minimum of -10 give -8.
	 */
	private boolean scrollBy(int unit)
	{
		if (!enabled)
		{
			return true;
		}
		int value = scrollOffset + unit;
		if (value >= 0)
		{
			value = 0;
		}
		else if (value < minScrollOffset())
		{
			value = minScrollOffset();
		}
		if (value != scrollOffset)
		{
			resetCells();
			scrollOffset = value;
			layoutRows(false);
			notifyScrollPosition();
			return true;
		}
		return false;
	}

	static float getVisibleRatio(PixelGroupList list)
	{
		// 1 or more means everything fits; a totalHeight of 0 yields infinity in float division.
		return (float)list.getVisibleCols() / (float)list.totalHeight;
	}

	/**
	 * Returns the first row whose top is at or above the touch by at most 8 cells. With tops 0 and
	 * 9, a touch at y = 12 is 12 below row 0 and 3 below row 1, so the result is 1; -1 means no
	 * match.
	 */
	static int findRowAt(PixelGroupList list, Point point)
	{
		list.getClass();
		int targetY = point.y;
		if (list.groupRows != null)
		{
			for (int i = 0; i < list.groupRows.size(); i++)
			{
				int top = list.groupRows.get(i).rowTop;
				if (targetY >= top)
				{
					int offset = targetY-top;
					if (offset <= 8)
					{
						return i;
					}
				}
			}
		}
		return -1;
	}

	private int minScrollOffset()
	{
		// e.g. 40 visible cells and a height of 100 give -59.
		return getVisibleCols() - (totalHeight - 1);
	}

	public PixelGroupList(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);


		final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event)
				{
					Point relPoint = pointAt(event.getX(), event.getY());
					if (relPoint != null)
					{
						switch (event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								// DOWN falls through into MOVE with lastTouchY just set, so diff
								// is 0 and nothing scrolls.
								dragging = false;
								lastTouchY = event.getY();
							case MotionEvent.ACTION_MOVE:
								if (getVisibleRatio(PixelGroupList.this) < 1)
								{
									float diff = (lastTouchY - event.getY());
									if (Math.abs(diff) > dragThreshold)
									{
										dragging = true;
										lastTouchY = event.getY();
										// Truncated count of thresholds passed: a 20 px upward
										// drag with a 6 px threshold gives 3, and scrollBy(-3)
										// reveals later rows.
										int steps = (int)(diff / dragThreshold);
										scrollBy(-steps);
									}
								}
							// default sits before UP and CANCEL, so the fall-through from MOVE
							// returns here and does not reach the selection.
							default:
								return true;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								if (!dragging)
								{
									// The row's list index is what gets sent.
									int clickedRow = findRowAt(PixelGroupList.this, relPoint);
									if (clickedRow >= 0 && listener != null)
									{
										((MainActivity)listener).getClass();
										DualWatchManager.getInstance().sendGroupSelect(clickedRow, false);
									}
								}

								dragging = false;
								return true;
						}
					}
					else
					{
						// Touches outside any cell are not consumed.
						return false;
					}
				}
			};

		setOnTouchListener(touchListener);
		}

	public void setGroups(List<DualWatchManager.GroupEntry> groups, boolean fromStatus)
	{
		if (fromStatus)
			initialScrollDone = false;

        resetCells();
		if (enabled)
		{
			if (groups.size() == 0)
			{
				scrollOffset = 0;
				totalHeight = 0;
				groupRows = null;
				// Two gray lines, 9 cells apart vertically.
				drawLabel("NO", 0, 5);
				drawLabel("GROUPS", 9, 5);
				invalidate();
				return;
			}
			else
			{
				groupRows = new ArrayList<>();
				totalHeight = 0;
				boolean prevEnabled = false;

				for (int i = 0; i < groups.size(); i++)
				{
					Row newRow = new Row();
					boolean curEnabled=(newRow.group = groups.get(i)).enabled;
					if (prevEnabled && !curEnabled)
						totalHeight += 2;
					totalHeight += 9;
					groupRows.add(newRow);
					prevEnabled = curEnabled;
				}

				// Centering waits until the viewport is non-empty, and then happens only once.
				if (getVisibleCols() > 0 && !initialScrollDone)
				{
					initialScrollDone = true;
					scrollToCurrentGroup();
				}

				// scrollBy(0) re-clamps the offset to the new height; when the offset stays the
				// same it does not draw, so layoutRows is called here.
				if (!scrollBy(0))
				{
					layoutRows(false);
				}
				if (listener != null)
				{
					float ratio = (float)getVisibleCols() / (float)totalHeight;
					((MainActivity)listener).setScrollRatio(ratio);
				}
			}
		}
		notifyScrollPosition();
	}

	public void setListener(GroupListener listener)
	{
		this.listener = listener;
	}

	public interface GroupListener
	{
	}

	@Override
    public void setViewport(int startCol, int startRow, int endCol, int endRow)
	{
		super.setViewport(startCol, startRow, endCol, endRow);
		// Every viewport change reloads the groups and allows centering again.
		setGroups(DualWatchManager.getInstance().getGroupList(), true);
	}


	public void scrollToCurrentGroup()
	{
		if (groupRows != null)
		{
			for (int i = 0; i < groupRows.size(); i++)
			{
				long id = groupRows.get(i).group.id;
				if (id == GroupManager.getInstance().getCurrentGroupId())
				{
					// Puts row i (top at i * 9, not counting separators) mid-view, minus 4 for
					// half a row: i = 10 with 40 visible gives -74, then clamped.
					scrollOffset = -(i * 9) + (getVisibleCols() / 2 - 4);
					int minScrollOffset = minScrollOffset();
					if (scrollOffset >= 0)
					{
						scrollOffset = 0;
						break;
					}

					if (scrollOffset < minScrollOffset)
					{
						scrollOffset = minScrollOffset;
					}
					break;
				}
			}
		}
	}

	/**
	 * Draws on top of the existing cells without clearing them, so callers clear first. The
	 * current group uses code 1 (cyan), and the others use 5 (gray) unless their group has a
	 * custom negative color.
	 */
	public void layoutRows(boolean center)
	{
		if (center)
			scrollToCurrentGroup();

		int col = scrollOffset;
		long currentGroupId = GroupManager.getInstance().getCurrentGroupId();
		if (groupRows != null)
		{
			boolean lastEnabled = false;

			for (int i = 0; i < groupRows.size(); i++)
			{
				DualWatchManager.GroupEntry rowData = groupRows.get(i).group;
				boolean grpEnabled = rowData.enabled;
				int rowHexCode = 5;
				int rowColor = 1;
				if (lastEnabled && !grpEnabled)
				{
					// Gray separator before the first disabled entry after enabled ones, followed
					// by a 2-cell gap, matching the height counted in setGroups.
					drawBitmap(PixelFont.createGrid(1, widthPx, true),col, 0, 5);
					col += 2;
				}

				groupRows.get(i).rowTop = col;
				String grpName = rowData.getLabel();
				int bitmapRow = groupRows.get(i).rowTop;
				if (currentGroupId != rowData.id)
				{
                    Group group = GroupManager.getInstance().findGroup(rowData.id);
					if (group != null)
					{
						int hexCode = group.getHexCode();
						// negative values are custom RGB colors
						if (hexCode < 0)
						{
							rowHexCode = hexCode;
						}
					}
					rowColor = rowHexCode;
				}

				// The next label starts below this one: its height plus 1.
				col = drawLabel(grpName, bitmapRow, rowColor);
				lastEnabled = grpEnabled;
			}
			invalidate();
		}
	}
}
