/*
 * Shows the time left until a deadline as the prefix followed by mm:ss, refreshed once a second by
 * a RepeatingTask that calls onTick. A deadline of 0 hides the view; once the deadline passes, the
 * deadline resets to 0 and the finish listener, which must be an EmergencyRecDialog, is dismissed.
 */
package com.raltevex.widget;

import app.dialog.EmergencyRecDialog;
import app.media.util.RepeatingTask;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CountdownTextView extends TextView implements RepeatingTask.Callback
{
	private String prefix = "-";
	private long deadline;
	private RepeatingTask timer;
	private OnFinishListener onFinishListener;

	public CountdownTextView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		timer = RepeatingTask.create(this, 1000L);
	}

	private void updateText()
	{
		if ( deadline == 0)
		{
			setVisibility(View.INVISIBLE);
		}
		else
		{
			setVisibility(View.VISIBLE);
			long diff = deadline - System.currentTimeMillis();

			if ( diff >= 0 )
			{
				// mm:ss wraps past an hour: 65 minutes 3 seconds, 3903000 ms, shows as 05:03.
				SimpleDateFormat fmt = new SimpleDateFormat("mm:ss");
				// the remaining time is a duration, not a local clock time
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				String text = String.format("%s %s", prefix, fmt.format(diff));
				setText(text);
			}
			else
			{
				// With the deadline at 0, the next tick hides the view instead of dismissing the
				// dialog again.
				deadline = 0;

				if ( onFinishListener != null )
				{
					((EmergencyRecDialog) onFinishListener).dismiss();
				}
			}
		}
	}

	@Override
	public void onTick()
	{
		updateText();
	}

	public void setDeadline(long ts)
	{
		deadline = ts;
		timer.start();
		updateText();
	}

	public void setOnFinishListener(OnFinishListener listener)
	{
		onFinishListener = listener;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
		updateText();
	}

	public void cancel()
	{
		deadline = 0;
		if ( timer != null )
		{
			timer.stop();
		}
	}

	public interface OnFinishListener
	{
	}
}
