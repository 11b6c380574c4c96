/*
 * RelativeLayout whose height never exceeds a maximum given in dp, read from a styleable attribute
 * or set through setMaxHeight.
 */
package com.raltevex.widget;

import app.media.util.AppUtils;

import com.raltevex.cbip.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MaxHeightRelativeLayout extends RelativeLayout
{
	private int maxHeight;

	public MaxHeightRelativeLayout(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.MaxHeightRelativeLayout, 0, 0);

		try
		{
			// Index 0 is the first attribute of the MaxHeightRelativeLayout styleable; if it is
			// absent the maximum is 0.
			maxHeight = styledAttributes.getInteger(0, 0);
		}
		finally
		{
			styledAttributes.recycle();
		}

	}

	public void setMaxHeight(int height)
	{
		maxHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The parent's height spec is replaced, not combined: a maximum of 200 dp at density 2
		// gives AT_MOST 400 px.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(maxHeight), MeasureSpec.AT_MOST));
	}
}
