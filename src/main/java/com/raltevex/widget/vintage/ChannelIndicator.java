/*
 * Drives a radio-style channel display made of a digit image and three LED images (quality, TR,
 * GS) plus a label image. The setters store each value and update their LED at once, and
 * dispatchDraw reapplies everything from the stored values and the inherited powered flag on every
 * draw. Turning power off or on therefore takes effect on the next redraw. The list of channel
 * entries is read from DualWatchManager when the view is built and can be replaced with
 * setChannelList.
 */
package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.DualWatchManager;
import com.raltevex.mainapp.dualwatch.DualWatchManager.GroupEntry;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.raltevex.cbip.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelIndicator extends BaseToggleLayout {

	private ImageView ledQl, ledTr, ledGs, ledLabel, digitsImage;
	private int qualityLevel, trState, wheelIndex;
	private boolean gsState;
	/**
	 * This empty list is replaced in the constructor, so it only serves until then.
	 */
	private List<GroupEntry> channelList = new ArrayList<GroupEntry>();

	public ChannelIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		// inflate
		View inflated = LayoutInflater.from(context).inflate(R.layout.channel_indicator_layout, this);
		
		ledGs = inflated.findViewById(R.id.imageLedGs);
		ledTr = inflated.findViewById(R.id.imageLedTr);
		ledQl = inflated.findViewById(R.id.imageLedQl);
		ledLabel = inflated.findViewById(R.id.imageLedLabel);
		digitsImage = inflated.findViewById(R.id.imageViewDigits);
		
		// Fetched once here; only setChannelList swaps in another list later.
		channelList = DualWatchManager.getInstance().getWheelList();
	}
	
	/**
	 * "--" or null turns the digits off; a numeric label n picks the 1-based image digitIds[n-1].
	 * A label that is not a number or is out of range is swallowed and leaves the previous image.
	 */
	private void setDigitText(String text) {
		if (text == null  ||  text.equals("--")) {
			digitsImage.setImageResource(R.drawable.display_digit_off);
		} else if (text.equals("EC")) {
			digitsImage.setImageResource(R.drawable.display_digit_ec);
		} else if (text.equals("LI")) {
			digitsImage.setImageResource(R.drawable.display_digit_lo);
		} else {
			try {
				int number = Integer.parseInt(text);
				// The label is taken as 1-based, e.g. "7" picks digitIds[6]; "0" gives index -1
				// and throws, and a non-numeric label throws in parseInt.
				digitsImage.setImageResource(IconIds.digitIds[number-1]);
			} catch (Exception ex) {
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (powered) {
			// Priority: wheel index 0 shows "EC", a present partner shows "LI", and only
			// otherwise is the label of the list entry at index wheelIndex used.
			if (wheelIndex == 0) {
				setDigitText("EC");
			} else if (DualWatchManager.getInstance().isPartnerPresent()) {
				setDigitText("LI");
			} else {
				// An index past the end of the list throws and is swallowed, so the digits keep
				// the image from the previous draw.
				try {
					setDigitText(channelList.get(wheelIndex).getLabel());
				} catch (Exception ex) {
				}
			}
			
			// Replays the stored level through the setter so the LED matches the current power
			// state; the setter stores the same value again.
			setQualityLed(qualityLevel);
			
			// In this branch powered is already true, so only gsState picks green or red.
			ledGs.setImageResource(gsState && powered ? R.drawable.led_gs_verde : R.drawable.led_gs_rosso);
			
			setTrState(trState);
			// Full opacity when powered, against 0.4 in the unpowered branch below.
			ledLabel.setAlpha(1.0f);
		} else {
			setDigitText("--");
			
			ledQl.setImageResource(R.drawable.led_ql_off);
			ledTr.setImageResource(R.drawable.led_tr_off);
			ledGs.setImageResource(R.drawable.led_gs_off);
			ledLabel.setAlpha(0.4f);
		}
	}

	public void setChannelList(List<GroupEntry> list) {
		channelList = list;
	}
	
	/**
	 * Maps 11 to green, 12 to yellow and 13 to red; any other level, or no power, shows the off
	 * image. The level is stored first so dispatchDraw can replay it.
	 */
	public void setQualityLed(int level) {
		qualityLevel = level;
		int ledImageId = R.drawable.led_ql_off;
		if (powered) {
			switch(level) {
			case 11: ledImageId = R.drawable.led_ql_verde; break;
			case 12: ledImageId = R.drawable.led_ql_giallo; break;
			case 13: ledImageId = R.drawable.led_ql_rosso; break;
			default: break;
			}
		}
		ledQl.setImageResource(ledImageId);
	}

	public void setGsState(boolean on) {
		gsState = on;
		// When unpowered this shows the red image, while dispatchDraw's unpowered branch shows the
		// off image, so the next draw replaces it.
		ledGs.setImageResource(on && powered ? R.drawable.led_gs_verde : R.drawable.led_gs_rosso);		
	}
	
	/**
	 * The digits change only in dispatchDraw, so the invalidate is what makes a new index visible.
	 */
	public void setWheelIndex(int index) {
		wheelIndex = index;
		invalidate();
	}
	
	/**
	 * State 1 shows red and 2 shows green; 0, any other value, or no power shows the off image.
	 */
	public void setTrState(int state) {
		trState = state;
		int ledImageId = R.drawable.led_tr_off;
		if (powered && state != 0) {
			switch(state) {
				case 1: ledImageId = R.drawable.led_tr_rosso; break;
				case 2: ledImageId = R.drawable.led_tr_verde; break;
			}
		}
		ledTr.setImageResource(ledImageId);
	}

}
