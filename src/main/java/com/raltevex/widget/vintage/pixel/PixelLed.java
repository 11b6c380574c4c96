/*
 * LED indicator whose lit cells hold role codes 2, 3 or 4, written by drawGlyph. paintAt picks the
 * actual color at draw time from stateIndex, blink or colorIndex, so the setters only invalidate
 * and never rewrite cells. clearOnDisable is false so the cells survive disabling and show dark.
 */
package com.raltevex.widget.vintage.pixel;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class PixelLed extends PixelCanvas
{
	private int colorIndex;
	private boolean blink;
	private int stateIndex;
	private Paint ledGreenPaint;
	private Paint yellowPaint;


	public PixelLed(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		ledGreenPaint = createPaint(0xff00ff00, false);
		yellowPaint = createPaint(0xffffff00, false);

		clearOnDisable = false;
	}

    @Override
	protected Paint paintAt(int col, int row)
	{
		Paint paint = null;
		// Unlike the base version, col is not range-checked.
		int value = cells[col][row];

		// When disabled, every lit cell is dark whatever its role; 0 and unlisted codes stay
		// undrawn.
		if (value != 0 && !enabled)
		{
			paint = darkPaint;
		}
		else if (value == 2)
		{
			// State 1 is red, 2 green, 3 yellow, and anything else dark.
			if (stateIndex == 1)
			{
				paint = redPaint;
			}
			else if (stateIndex == 2)
			{
				paint = ledGreenPaint;
			}
			else if (stateIndex == 3)
			{
				paint = yellowPaint;
			}
			else
			{
				paint = darkPaint;
			}
		}
		else if (value == 3)
		{
			if (blink)
			{
				paint = ledGreenPaint;
			}
			else
			{
				paint = redPaint;
			}
		}
		else if (value == 4)
		{
			// Only color indexes 11, 12 and 13 light the cell; any other value leaves it dark.
			if (colorIndex == 11)
			{
				paint = ledGreenPaint;
			}
			else if (colorIndex == 12)
			{
				paint = yellowPaint;
			}
			else if (colorIndex == 13)
			{
				paint = redPaint;
			}
			else
			{
				paint = darkPaint;
			}
		}
		return paint;
	}

	/**
	 * cellValue is the value written to the lit cells: 2, 3 or 4.
	 */
	public void drawGlyph(int glyph, int xpos, int cellValue)
	{
		// The glyph starts at row 0, and xpos shifts it down the view, as in drawBitmap.
		drawBitmap(PixelFont.getLed(glyph), xpos, 0, cellValue);
	}

	public void setColorIndex(int newColor)
	{
		colorIndex = newColor;
		invalidate();
	}

	public void setBlink(boolean newBlink)
	{
		blink = newBlink;
		invalidate();
	}

	public void setState(int newState)
	{
		stateIndex = newState;
		invalidate();
	}

}
