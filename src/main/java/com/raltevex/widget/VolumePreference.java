/*
 * Preference row with a seek bar whose range and target come from setRange. When the user releases
 * the bar, the new value goes to the setting that target chooses.
 */
package com.raltevex.widget;

import com.raltevex.mainapp.AudioVolumeSettings;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.raltevex.cbip.R;

public class VolumePreference extends Preference
{
	private SeekBar seekBar;
	private int volume;
	private int maxVolume;
	private Integer target;

	public VolumePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Must run before onCreateView, which reads maxVolume for the bar's max and reads target when
	 * the user lets go.
	 */
	public void setRange(int max, Integer target)
	{
		this.target = target;
		maxVolume = max;
	}

	public void setVolume(int value)
	{
		// Kept so a bar created later starts at this value.
		volume = value;

		if ( seekBar != null )
		{
			seekBar.setProgress(volume);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.seekbar_preference, parent, false);

		seekBar = view.findViewById(R.id.seekbarPreference);
		seekBar.setMax(maxVolume);
		seekBar.setProgress(volume);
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
				// The value stays in volume even when target matches none of the three cases.
				volume = seekBar.getProgress();

				// 1002 is stored as an audio setting, 1000 and 1001 set the dual-watch gains
				if ( target.intValue() == 1002 )
				{
					AudioVolumeSettings.getInstance().saveSetting(volume, target);
				}
				else if ( target.intValue() == 1000 )
				{
					// Gains are scaled by 100: progress 75 becomes 0.75.
					DualWatchManager.getInstance().setSecondaryGain(volume / 100.0F);
				}
				else if ( target.intValue() == 1001 )
				{
					DualWatchManager.getInstance().setPrimaryGain(volume / 100.0F);
				}
			}
		});

		return view;
	}
}
