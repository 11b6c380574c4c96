/*
 * Abstract ImageView that paints a grid of square cells, each 3 dp wide, whose contents are int
 * codes in cells[col][row]; col counts down the view (y = col * cellSize) and row counts across it
 * (x = row * cellSize). The grid is sized once, on the first layout with a nonzero width, and then
 * reported to the size listener. Subclasses clear cells with resetCells, write them with
 * drawBitmap, drawText or drawLabel, and call invalidate. onDraw then maps each code in the
 * viewport to a Paint through paintAt, where negative codes are RGB colors parsed once and cached.
 */
package com.raltevex.widget.vintage.pixel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.raltevex.cbip.R;

import java.util.HashMap;
import java.util.Map;

public abstract class PixelCanvas extends ImageView
{
    protected int cols;
	protected int rows;
    private int startCol;
	protected int startRow;
    private int endCol;
	protected int endRow;
    protected int[][] cells;
    protected int widthPx;
    protected int heightPx;
    /**
     * e.g. a density of 2.0 gives 6 px cells, and cellOffset is then 3 px, the distance from a
     * cell's edge to its centre, which pointAt uses.
     */
    protected float cellSize = getResources().getDisplayMetrics().density * 3.0F;
    private float cellOffset = cellSize / 2.0F;

    /**
     * Keyed by the negative cell code, so each custom color is parsed only once.
     */
    protected Map<Integer, Paint> paintCache = new HashMap<>();
    protected boolean enabled = true;
    protected boolean clearOnDisable = true;
	/**
	 * Once set, later layouts update widthPx and heightPx but never rebuild the grid.
	 */
	private boolean sized = false;

	protected Paint cyanPaint = createPaint(0xff00ffff, false);
	protected Paint grayPaint = createPaint(0xff888888, false);
	protected Paint darkPaint = createPaint(0xff444444, false);
	protected Paint redPaint = createPaint(0xffff0000, false);
	protected Paint textPaint = createPaint(getResources().getColor(R.color.user_option_text_color), false);
	protected Paint greenPaint = createPaint(0xff00ff00, false);

	private SizeListener sizeListener;

	public PixelCanvas(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		// widthPx is still 0 here, so this call does nothing; onLayout does the real sizing.
		updateGrid();
	}

	protected Paint createPaint(int color, boolean useAntiAlias)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(useAntiAlias);
		paint.setColor(color);
		return paint;
	}

	private void updateGrid()
	{
		if (widthPx > 0 && cellSize > 0 && !sized)
		{
			sized = true;
			// Height gives cols and width gives rows: 300 px high with 6 px cells gives 50 cols.
			// The viewport is reset to the whole grid.
			cols =(int)(heightPx / cellSize);
			rows=(int)(widthPx / cellSize);
			startCol = 0;
			startRow = 0;
			endCol = cols;
			endRow = rows;
			cells = new int[cols][rows];

			// A listener set after the first sizing gets no callback.
			if (sizeListener != null)
			{
				sizeListener.onGridSizeChanged(this, cols, rows);
			}
		}
	}

	protected void resetCells()
	{
		cells = new int[cols][rows];
	}

	/**
	 * Null means the cell is not drawn, as for code 0 or any unlisted code. Only col is
	 * range-checked; row must already be inside the grid.
	 */
	protected Paint paintAt(int col, int row)
	{
		if (col >= 0 && col < cells.length)
		{
			int value = cells[col][row];

			if (value == 1)
			{
				return cyanPaint;
			}
			if (value == 5)
			{
				return grayPaint;
			}
			if (value == 3)
			{
				return redPaint;
			}
			if (value == 6)
			{
				return textPaint;
			}
			if (value == 2)
			{
				return greenPaint;
			}
			// negative values encode an RGB color
			if (value < 0)
			{
				Paint paint = paintCache.get(value);
				if (paint == null)
				{
					try
					{
						String hexString;
						// Left-pads the hex digits to six characters: code -255 gives "ff", then
						// "0000ff", parsed as #0000ff.
						for (hexString = Integer.toHexString(Math.abs(value)); hexString.length() != 6; hexString = String.format("0%s", hexString));
						paint = createPaint(Color.parseColor(String.format("#%s", hexString)), false);
						paintCache.put(value, paint);
					}
					catch (Exception e)
					{
						// A failed parse returns null without caching, so the parse is retried on
						// each draw.
						e.printStackTrace();
						return null;
					}
				}
				return paint;
			}
		}
		return null;
	}

	protected int getEndCol()
	{
		return endCol;
	}

	public int getVisibleCols()
	{
		return endCol - startCol;
	}

	protected int getStartCol()
	{
		return startCol;
	}

	/**
	 * Linear search over the viewport for the first cell whose centre lies within 8 px of the
	 * touch on both axes. The Point holds x = horizontal cell and y = vertical cell, both counted
	 * from the viewport start.
	 */
	protected Point pointAt(float xpos, float ypos)
	{
		for (int col = startCol; col < endCol; col++)
		{
			for (int row = startRow; row < endRow; row++)
			{
				if (Math.abs(col * cellSize + cellOffset - ypos) < 8.0F && Math.abs(row * cellSize + cellOffset - xpos) < 8.0F)
				{
					return new Point(row - startRow, col - startCol);
				}
			}
		}
		return null;
	}

	/**
	 * bitmap[i] goes down the view starting at startCol + xOffset, and bitmap[i][j] goes across
	 * starting at startRow + yOffset. Returns yOffset plus the bitmap's width, so chained calls
	 * place glyphs side by side; a null bitmap returns yOffset unchanged.
	 */
	protected int drawBitmap(boolean[][] bitmap, int xOffset, int yOffset, int colorIndex)
	{
		if (bitmap != null)
		{
			int bitmapLength = bitmap.length;
			int bitmapHeight = bitmap[0].length;
			for (int i = 0; i < bitmapLength; i++)
			{
				int curX = startCol + xOffset + i;
				for (int j = 0; j < bitmapHeight; j++)
				{
					int curY = startRow + yOffset + j;
					if (curX >= startCol && curX < endCol && curY < endRow)
					{
						try
						{
							// False bits write 0, which erases whatever lay under the glyph's box.
							// The empty catch drops writes with negative indexes, which the checks
							// above do not exclude.
							cells[curX][curY] = (bitmap[i][j] ? colorIndex : 0);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			yOffset += bitmapHeight;
		}
		return yOffset;
	}

	public void setViewport(int startCol, int startRow, int endCol, int endRow)
	{
		// A rectangle that is out of range or empty collapses the viewport to all zeros, so
		// nothing is drawn and getVisibleCols returns 0. Before sizing, cols and rows are 0, so
		// every request fails.
		if (startCol < 0 || startRow < 0 || endCol > cols || endRow > rows || endCol <= startCol || endRow <= startRow)
		{
			this.startCol = 0;
			this.startRow = 0;
			this.endCol = 0;
			this.endRow = 0;
		}
		else
		{
			this.startCol = startCol;
			this.startRow = startRow;
			this.endCol = endCol;
			this.endRow = endRow;
		}
	}

	public void setActive(boolean active)
	{
		enabled = active;
		// Subclasses that set clearOnDisable to false keep their cells, so paintAt can show them
		// dimmed.
		if (!enabled && clearOnDisable)
		{
			resetCells();
		}
		invalidate();
	}

	public void setSizeListener(SizeListener listener)
	{
		sizeListener = listener;
	}

	protected int drawLabel(String text, int xOffset, int colorIndex)
    {
		return drawText(text, true, xOffset, 0, colorIndex);
	}

	protected int drawText(String text, boolean large, int xOffset, int yOffset, int colorIndex)
	{
		int nextXOffset = xOffset;
		// Each glyph's returned offset feeds the next, so characters advance across the view. Only
		// the first drawn glyph's height is added to the result: a 7-tall glyph at xOffset 0
		// returns 8, which is the next line's position. Characters without a glyph are skipped.
		for (int i = 0; i < text.length(); i++)
		{
			boolean[][] bitmap = PixelFont.getGlyph(text.toUpperCase().charAt(i), large);

			if (bitmap != null)
			{
				yOffset = drawBitmap(bitmap, xOffset, yOffset, colorIndex);
				if (nextXOffset == xOffset)
				{
					nextXOffset += bitmap.length;
				}
			}
		}
		return 1+nextXOffset;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for (int i = startCol; i < endCol; i++)
		{
			float curY = i * cellSize;
			for (int j = startRow; j < endRow; j++)
			{
				Paint paint = paintAt(i, j);
				if (paint != null)
				{
					float curX = j * cellSize;
					// Coordinates are absolute grid positions, not shifted by the viewport start.
					canvas.drawRect(curX, curY, curX + cellSize, curY + cellSize, paint);
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		widthPx = right - left;
		heightPx = bottom - top;
		updateGrid();
	}

	public interface SizeListener
	{
		void onGridSizeChanged(PixelCanvas canvas, int cols, int rows);
	}
}
