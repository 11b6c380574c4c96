/*
 * Compound view that inflates user_action_button and shows an icon, a name and, for a disabled
 * action, a mask view.
 */
package com.raltevex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltevex.cbip.R;

public class UserActionButton extends RelativeLayout
{
	private TextView nameText;
	private ImageView icon, disabledMask;

	public UserActionButton(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		View view = LayoutInflater.from(context).inflate(R.layout.user_action_button, this);
		disabledMask = view.findViewById(R.id.userActionDisableMask);
		icon = view.findViewById(R.id.userActionIcon);
		nameText = view.findViewById(R.id.userActionName);
	}

	public void setAction(boolean enabled, int iconResId, String name)
	{
		// A disabled action shows the mask; an enabled one removes it from layout with GONE.
		disabledMask.setVisibility(enabled ? GONE : VISIBLE);
		icon.setImageResource(iconResId);
		nameText.setText(name);
	}
}
