/*
 * Draws only black 2 px lines along cell edges and ignores the cell contents: horizontal lines
 * below each of the cols rows of cells, and vertical lines between cells across.
 */
package com.raltevex.widget.vintage.pixel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class PixelGrid extends PixelCanvas
{
	Paint gridPaint = new Paint();

	public PixelGrid(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(0xff000000);
		gridPaint.setStrokeWidth(2);
	}

	@Override
    protected void onDraw(Canvas canvas)
	{
		for (int i = 1; i <= cols; i++)
		{
			canvas.drawLine(0, i * cellSize, canvas.getWidth(), i * cellSize, gridPaint);
		}

		for (int i = 1; i < rows; i++)
		{
			canvas.drawLine(i * cellSize, 0, i * cellSize, canvas.getHeight(), gridPaint);
		}
	}
}
