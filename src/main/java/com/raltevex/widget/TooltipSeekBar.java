package com.raltevex.widget;

import app.zenbevel.audio.ZenbeVelAudioFragment;
import app.media.util.AppUtils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltevex.cbip.R;

/**
 * 
 * Android SeekBar has no support for a tooltip that floats along with 
 * the progress value just above the thumb.
 * 
 * In order to achieve this, this seekbar sets its own touch and change listeners.
 * Starting a drag shows a tooltip popup right above the thumb, and dragging
 * moves it with the thumb in real time along with the current value.
 * 
 * After releasing, the tooltip remains visible for about one second.
 *
 */
public class TooltipSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
	
	/**
	 * Callback type handed to setTooltipListener; showTooltip casts it to ZenbeVelAudioFragment to
	 * get the label text, so the object passed in must be one.
	 */
	public interface TooltipFormatter {
	}
	
	private PopupWindow tooltipPopup;
	private TextView tooltipText;
	private TooltipFormatter formatter;
	private OnSeekBarChangeListener externalChangeListener;
	private View tooltipView;
	private Handler handler = new Handler();
	
	public TooltipSeekBar(Context context) {
		super(context);
		
		setOnTouchListener(this);
		setOnSeekBarChangeListener(this);

        // The tooltip view is built once here and reused by every show.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tooltipView = inflater.inflate(R.layout.tooltip_seekbar, null);
        // Measuring with UNSPECIFIED specs gives the view a natural size before the first show, so
        // the WRAP_CONTENT popup has dimensions to use.
        tooltipView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tooltipText = tooltipView.findViewById(R.id.tooltipSeekbarText);
        
        // A non-focusable popup keeps focus with the seek bar while the tooltip is up.
        tooltipPopup = new PopupWindow(tooltipView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // setElevation exists only from API 21, so older devices get a flat popup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tooltipPopup.setElevation(10.0f);
        }
    }
	
	/**
	 * Returns the nearest ScrollView ancestor, or null if there is none.
	 */
	private ViewParent findScrollParent(View current) {
		while (current.getParent() instanceof View) {
			current = (View)current.getParent();
			if (current instanceof ScrollView) {
				return (ViewParent)current;
			}
		}
		return null;
	}
	
	/**
	 * A positive timeout posts a call back to this method with 0 after that many milliseconds;
	 * zero or less dismisses at once, and only if the popup is showing.
	 */
	private void scheduleTooltipHide(int timeout) {
		if (timeout > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleTooltipHide(0);
				}
			}, timeout);
		} else {
			if (tooltipPopup.isShowing()) {
				tooltipPopup.dismiss();
			}
		}
	}
	
	private void showTooltip() {
		// The text is refreshed on every call, so the label tracks the progress while dragging.
		String labelText = ((ZenbeVelAudioFragment)formatter).getProgressLabel(this);
		tooltipText.setText(labelText);
		
		if (!tooltipPopup.isShowing()) {
			// The first show only attaches the popup; the update below moves it over the thumb.
			tooltipPopup.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
		}
		Point thumbLeft = new Point();
		thumbLeft.x = getThumb().getBounds().left;
		// A negative y offset of 48dp lifts the popup above the bar, e.g. -96px at density 2.0.
		thumbLeft.y = -AppUtils.dpToPx(48.0f);
		
		// The -1 width and height leave the popup size as it is and change only its position.
		tooltipPopup.update(this, thumbLeft.x, thumbLeft.y, -1, -1);
	}
	
	/**
	 * Must be called before the bar gets any progress or touch event, because every callback
	 * forwards to the external listener without a null check.
	 */
	public void setTooltipListener(OnSeekBarChangeListener onSeekBarChangeListener, TooltipFormatter formatter) {
		this.externalChangeListener = onSeekBarChangeListener;
		this.formatter = formatter;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		externalChangeListener.onProgressChanged(seekBar, progress, fromUser);
		// Only a visible tooltip is moved, so progress set from code does not pop it up.
		if (tooltipPopup.isShowing()) {
			showTooltip();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		externalChangeListener.onStartTrackingTouch(seekBar);
		handler.removeCallbacksAndMessages(null);
		showTooltip();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		externalChangeListener.onStopTrackingTouch(seekBar);
		scheduleTooltipHide(1000);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ViewParent parent = findScrollParent(this);
				if (parent != null) {
					// Stops an enclosing ScrollView from taking over the gesture when the finger
					// drifts vertically during a drag.
					parent.requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_UP: 
			case MotionEvent.ACTION_CANCEL:
				ViewParent scrollParent = findScrollParent(this);
				if (scrollParent != null) {
					scrollParent.requestDisallowInterceptTouchEvent(false);
				}
				break;
		}
		// Returning false lets SeekBar handle the touch itself, which drives the tracking
		// callbacks above.
		return false;
	}

}
