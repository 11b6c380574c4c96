/*
 * Vertical level bar that ignores the cell contents. It fills the viewport's pixel rectangle with
 * dark paint above levelY and cyan below it. setViewport fixes the bounds, and setLevel moves the
 * boundary.
 */
package com.raltevex.widget.vintage.pixel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class PixelMeter extends PixelCanvas
{
	private float top;
	private float left;
	private float bottom;
	private float levelY;
	private float right;

	public PixelMeter(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		clearOnDisable = false;
	}

	@Override
	public void setViewport(int startCol, int startRow, int endCol, int endRow)
	{
		super.setViewport(startCol, startRow, endCol, endRow);

		// Rows map to horizontal pixels and cols to vertical ones.
		left = this.startRow * cellSize;
		right = this.endRow * cellSize;
		top = getStartCol() * cellSize;
		bottom = getEndCol() * cellSize;
		// The level starts at the bottom edge, so the meter shows empty.
		levelY = endCol * cellSize;
		invalidate();
	}

	public void setLevel(float level)
	{
		int visibleCols = getVisibleCols();
		// Truncated fraction of the visible height: 20 visible cells at 0.5 give 10, so levelY =
		// (endCol - 10) * cellSize.
		int height = (int)(visibleCols * level);
		levelY = (getEndCol() - height) * cellSize;
		invalidate();
	}

	@Override
    protected void onDraw(Canvas canvas)
	{
		canvas.drawRect(left, top, right, levelY, darkPaint);
		canvas.drawRect(left, levelY, right, bottom, cyanPaint);
	}
}
