/*
 * Status strip that rebuilds its whole cell buffer in redraw whenever the viewport, header, footer
 * or main text changes. redraw draws, in this order, an indicator icon, the header, the main text
 * aligned to the right, a mute icon and the footer. labelMode chooses the color codes for the main
 * text and the mute icon. A touch-down is mapped to a cell: a horizontal position up to labelWidth
 * opens the group, and anything further right selects the active user; the listener is cast to
 * BaseActivity.
 */
package com.raltevex.widget.vintage.pixel;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import app.contact.GroupManager;
import com.raltevex.activity.BaseActivity;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

public class PixelDisplay extends PixelCanvas
{
	private int labelMode;
	private boolean indicatorVisible = true;
	private int labelWidth;
	private String headerText;
	private String footerText;
	private String mainText;
	private ClickListener listener;

	public PixelDisplay(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);


		setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Point cell = pointAt(event.getX(),event.getY());
					if (cell!=null && listener!=null)
					{
						// cell.x is the horizontal cell within the viewport, from pointAt.
						if (cell.x <= labelWidth)
						{
							((BaseActivity)listener).openGroup();
						}
						else
                        {
							BaseActivity activity = (BaseActivity) listener;
							activity.getClass();
							long activeId = TalkManager.getInstance().getActiveId();
							// Only active ids above 2 start a user selection.
							if (activeId > 2)
								activity.onUserSelected(activeId, GroupManager.getInstance().getCurrentGroupId());
						}
					}

				}
				// The touch is never consumed, so other handlers still see it.
				return false;
			}
		});
	}

	private void redraw()
	{
		resetCells();
		if (enabled)
		{
			int col = 0;
			if (indicatorVisible)
			{
				drawBitmap(PixelFont.getIcon(1),0, 0,1);
				// col tracks the vertical position below the top line; the footer uses it.
				col += 6;
			}
			if (headerText!=null && headerText.length() > 0)
			{
				// The header starts 7 cells across, to the right of the indicator, and col becomes
				// the line below it.
				col = drawText(headerText, false, 0, 7, 1);
			}
			if (mainText!=null)
			{
				// Aligns the main text to the right, leaving 7 cells for the mute icon: a width of
				// 60 and text 20 wide give 33. Taking the max with labelWidth keeps it from
				// overlapping the header.
				int alignedCol = endRow - startRow - measureText(mainText) - 7;
				int mainCol = Math.max(labelWidth, alignedCol);

				int mainColor;
				// Through paintAt, 3 is red, 5 gray, 2 green and 1 cyan.
				switch (labelMode)
				{
					case 2:
					case 3:
					case 7:
						mainColor = 3;
						break;
					case 4:
					case 5:
					case 8:
						mainColor = 5;
						break;
					case 9:
					case 10:
					case 11:
						mainColor = 2;
						break;
					default:
						mainColor = 1;
						break;
				}
				drawText(mainText, false, 0, mainCol, mainColor);
			}

			// The other modes keep 0, which clears the icon's cells, so it does not show.
			int muteColor = 0;
			boolean[][] muteIcon = PixelFont.getIcon(2);
			int muteCol = endRow - startRow - 7;

			switch (labelMode)
			{
				case 1:
				case 3:
				case 5:
				case 10:
					muteColor = 1;
					break;
				case 6:
				case 7:
				case 8:
				case 11:
					muteColor = 5;
					break;
			}

			drawBitmap(muteIcon, 0, muteCol, muteColor);
			if (footerText!=null)
			{
				drawText(footerText, false, col + 1, 1, 1);
			}
		}
		invalidate();
	}

	private int measureText(String txt)
	{
		int width = 0;
		if (txt!=null)
		{
			for (int i = 0; i < txt.length(); i++)
			{
				// Adds the width of each uppercased glyph, so every character must have a small
				// glyph.
				width += PixelFont.getGlyph(txt.toUpperCase().charAt(i), false)[0].length;
			}
		}
		return width;
	}

	public void setIndicatorVisible(boolean visible)
	{
		indicatorVisible = visible;
	}

	@Override
	public void setViewport(int startCol, int startRow, int endCol, int endRow)
	{
		super.setViewport(startCol, startRow, endCol, endRow);
		redraw();
	}

	public void setListener(ClickListener listener)
	{
		this.listener = listener;
	}

    public void setHeaderText(String headerText)
    {
        this.headerText = DualWatchManager.getInstance().isPartnerPresent() ? "LI" : headerText;
        // labelWidth is measured from the argument, not the stored text, plus a 14-cell margin.
        labelWidth = measureText(headerText) + 14;
        redraw();
    }

    public void setFooterText(String footerText)
    {
        this.footerText = footerText;
        redraw();
    }

    public void setMainText(String text, int displayMode)
	{
		labelMode = displayMode;
		// text must be non-null.
		mainText = text.trim();
		redraw();
	}

	public interface ClickListener
	{
	}
}
