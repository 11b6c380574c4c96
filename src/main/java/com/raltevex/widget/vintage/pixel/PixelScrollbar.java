/*
 * Vertical scrollbar that ignores the cell contents. paintAt paints every viewport cell, cyan
 * inside thumbY ± thumbHalfHeight and dark elsewhere, or dark everywhere when disabled or when the
 * ratio is at least 1. setRatio sizes the thumb and setPosition moves it, so the ratio must be set
 * first.
 */
package com.raltevex.widget.vintage.pixel;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class PixelScrollbar extends PixelCanvas
{
	private float ratio;
	private int thumbY;
	private int thumbHalfHeight;

	public PixelScrollbar(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		clearOnDisable = false;
	}

	@Override
	protected Paint paintAt(int col, int row)
	{
		Paint paint = null;
		
		if (!enabled || ratio >= 1 || col < thumbY-thumbHalfHeight || col > thumbY+thumbHalfHeight)
		{
			paint = darkPaint;
		}
		else
		{
			paint = cyanPaint;
		}

		return paint;
	}

	@Override
	public void setActive(boolean active)
	{
		enabled = active;
		if (!enabled && clearOnDisable)
		{
			resetCells();
		}
		invalidate();
		if (!active)
		{
			// Disabling clears the thumb and the ratio.
			thumbHalfHeight = (thumbY = 0);
			ratio = 0;
		}
	}

	public void setPosition(float pos)
	{
		if (ratio < 1)
		{
			// With 40 visible cells and a ratio of 0.25, the half-height is 5 and the range is 29.
			// pos 1 gives thumbY = start + 34, so the thumb spans cells 29 to 39.
			int range = getVisibleCols() - thumbHalfHeight * 2 - 1;
			thumbY = getStartCol() + (int)(range * pos) + thumbHalfHeight;
			invalidate();
		}
	}

	public void setRatio(float ratio)
	{
		this.ratio = ratio;
		thumbHalfHeight = (int)(getVisibleCols() * this.ratio / 2);
		// Below 1 it does not redraw, and waits for setPosition.
		if (this.ratio >= 1)
		{
			invalidate();
		}
	}
}
