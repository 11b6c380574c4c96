/*
 * Builds the squelch, volume and mic knobs from one layout and gives each a position-image set and
 * a listener. As a GainListener it moves the knobs when gain or index updates arrive from outside.
 * The enable and highlight methods set each knob's inherited active or powered flag directly and
 * then invalidate it. The squelch labels and minimum index depend on whether GroupManager allows
 * creating groups.
 */
package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.GainListener;
import app.contact.GroupManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.raltevex.cbip.R;

/*
 * Holds the squelch, volume and mic gain knobs.
 */
public class KnobsGroup extends SwitchGroupBase implements GainListener {

	private Knob volumeKnob, squelchKnob, micKnob;
	
	public KnobsGroup(Context context, AttributeSet set) {
		super(context, set);
		View inflated = LayoutInflater.from(context).inflate(R.layout.knobs_group, this);
		
		squelchKnob = findViewById(R.id.knobSquelch);
		// Only the squelch knob redraws on each drag step; the other two repaint only when
		// invalidated elsewhere.
		squelchKnob.setNotifyRedraw(true);
		squelchKnob.setPositionImages(IconIds.squelchKnobIds);
		squelchKnob.setPositionListener(new KnobsGroupChangeListener(this));
		// Runs after squelchKnob is assigned, which is why updateSquelchLabels guards against
		// null.
		updateSquelchLabels();
		
		volumeKnob = inflated.findViewById(R.id.knobVolume);
		volumeKnob.setImageRes(R.drawable.knob_volume_hilight_on, R.drawable.knob_volume_hilight_off);
		volumeKnob.setPositionImages(IconIds.volumeKnobIds);
		volumeKnob.setPositionListener(new KnobGainListener(this));
		
		micKnob = inflated.findViewById(R.id.knobMic);
		micKnob.setImageRes(R.drawable.knob_micgain_hilight_on, R.drawable.knob_micgain_hilight_off);
		micKnob.setPositionImages(IconIds.micKnobIds);
		// The mic knob needs 15 times the drag to cross between positions 0 and 1.
		micKnob.setDetentIndex(1);
		micKnob.setPositionListener(new KnobLevelListener(this));

	}
	
	public void setKnobsEnabled(boolean enabled) {
		squelchKnob.active = enabled;
		squelchKnob.invalidate();
		micKnob.active = enabled;
		micKnob.invalidate();
		volumeKnob.active = enabled;
		volumeKnob.invalidate();
	}

	public void setSquelchHighlight(boolean enabled) {
		squelchKnob.powered = enabled;
		squelchKnob.invalidate();
	}

	public void updateSquelchLabels() {
		if (squelchKnob != null) {
			boolean canCreateGroups = GroupManager.getInstance().canCreateGroups();
			
			squelchKnob.setImageRes(
					canCreateGroups ? 
							R.drawable.squelch_label_hilights_on_200 :
							R.drawable.squelch_label_hilights_on_100,
					R.drawable.squelch_label_hilights_off);
			
			// Without group creation, position 0 becomes unreachable and an index of 0 moves up to
			// 1.
			squelchKnob.setMinIndex(canCreateGroups ? 0 : 1);
		}
	}

	@Override
	public void onSecondaryGain(float gain) {
		// Secondary gain drives the volume knob, primary gain the mic knob, and the volume index
		// the squelch knob.
		volumeKnob.setFraction(gain);
	}

	@Override
	public void onVolumeIndex(int index) {
		// An index outside the squelch range is ignored and leaves the knob where it is.
		squelchKnob.setIndexIfAllowed(index);
	}

	@Override
	public void onPrimaryGain(float gain) {
		micKnob.setFraction(gain);
	}
	
	public void setAllHighlights(boolean lit) {
		squelchKnob.powered = lit;
		squelchKnob.invalidate();
		micKnob.powered = lit;
		micKnob.invalidate();
		volumeKnob.powered = lit;
		volumeKnob.invalidate();
		
		if (lit) {
			// Labels are refreshed only when lighting up, so the group setting is rechecked each
			// time the knobs come on.
			updateSquelchLabels();
		}
	}

}
