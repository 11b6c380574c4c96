/*
 * Preference row with a seek bar and an auto checkbox for the secondary dual-watch gain. volume
 * holds the value: 0 means auto is checked and the bar is disabled, otherwise the bar shows volume
 * minus 3. User changes go through setVolume and then applyVolume, which passes volume divided by
 * 100 to DualWatchManager.
 */
package com.raltevex.widget;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.raltevex.cbip.R;

public class MicPreference extends Preference
{
	private SeekBar seekBar;
	private int volume;
	private CheckBox autoCheck;

	public MicPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	static void applyVolume(MicPreference preference)
	{
		preference.getClass();
		DualWatchManager.getInstance().setSecondaryGain(preference.volume / 100.0F);
	}

	private void updateView()
	{
		if ( this.autoCheck != null)
		{
			this.autoCheck.setChecked(volume == 0);
		}

		if ( this.seekBar != null )
		{
			boolean enabled = volume != 0;

			if ( enabled )
			{
				// setVolume adds 3 when auto is true, so this undoes that offset: bar progress 40
				// is stored as 43 and shown again as 40.
				int val = volume - 3;
				this.seekBar.setProgress(val);
			}
			else
			{
				this.seekBar.setProgress(0);
			}

			seekBar.setEnabled(enabled);
		}
	}

	public void setVolume(int value, boolean auto)
	{
		volume = value;

		if ( auto )
		{
			volume += 3;
		}

		updateView();
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		updateView();
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.mic_preference, parent, false);
		seekBar = view.findViewById(R.id.seekbarPreference);
		autoCheck = view.findViewById(R.id.micAutoCheck);
		autoCheck.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Toggles: from 0 it sets 3, which unchecks auto and enables the bar at progress
				// 0; from any other value it sets 0, which checks auto and disables the bar.
				if ( volume == 0 )
				{
					setVolume(0, true);
				}
				else
				{
					setVolume(0, false);
				}

				applyVolume(MicPreference.this);
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean changed)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				setVolume(seekBar.getProgress(), true);
				applyVolume(MicPreference.this);
			}
		});

		return view;
	}
}
