/*
 * Inflates its row layout in the constructor and keeps references to the parts, so callers fill
 * them after construction. The summary becomes visible only once a summary text is set, and the
 * trailing control is the first view added to the container.
 */
package com.raltevex.widget;

import app.media.util.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltevex.cbip.R;

/**
 * Settings row from zenbevel_settings_row. It holds an icon, a title, an optional summary, a
 * divider, and a container for a trailing control.
 */
public class ZenbeVelSetting extends RelativeLayout
{
	private ImageView icon, divider;
	private TextView title, summary;
	private RelativeLayout widgetContainer;

	public ZenbeVelSetting(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		View view = LayoutInflater.from(context).inflate(R.layout.zenbevel_settings_row, this);

		icon = view.findViewById(R.id.zenbeVelSettingsIcon);
		title = view.findViewById(R.id.zenbeVelSettingsTitle);
		summary = view.findViewById(R.id.zenbeVelSettingsSummary);
		divider = view.findViewById(R.id.zenbeVelSettingsDivider);
		widgetContainer = view.findViewById(R.id.zenbeVelSettingsWidgetContainer);
	}

	public View getWidget()
	{
		if ( widgetContainer.getChildCount() > 0 )
		{
			// Only the first child counts; setControl adds without removing, so after a second
			// call the first view is still the widget.
			return widgetContainer.getChildAt(0);
		}

		return null;
	}

	public void setDividerVisible(boolean visible)
	{
		divider.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setSummary(int resId)
	{
		summary.setText(resId);
		summary.setVisibility(VISIBLE);
	}

	public void setControl(View view, int widthDp)
	{
		if ( widthDp != 0 )
		{
			int width = AppUtils.dpToPx(widthDp);
			// A nonzero width is fixed in dp, e.g. 48 dp at density 3 becomes 144 px; 0 keeps the
			// view's own layout params.
			view.setLayoutParams(new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		}

		widgetContainer.addView(view);
	}

	public void setContent(int iconResId, int titleResId, int titleColorResId)
	{
		icon.setImageResource(iconResId);
		title.setText(titleResId);

		// A zero colour resource leaves the title colour from the layout.
		if ( titleColorResId != 0 )
		{
			title.setTextColor(getContext().getResources().getColor(titleColorResId));
		}
	}
}
