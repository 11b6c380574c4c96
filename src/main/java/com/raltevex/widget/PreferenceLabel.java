/*
 * Preference that shows one line of text from label_preference; setText works before or after the
 * view exists.
 */
package com.raltevex.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltevex.cbip.R;

public class PreferenceLabel extends Preference
{
	private TextView textView;
	private String text;

	public PreferenceLabel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setText(String text)
	{
		// Kept so onCreateView can apply it when the view is created later.
		this.text = text;

		if ( textView != null )
		{
			textView.setText(text);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.label_preference, parent, false);
		this.textView = view.findViewById(R.id.textView1);
		// A null text here leaves the label empty until setText is called.
		this.textView.setText(text);
		return view;
	}
}
