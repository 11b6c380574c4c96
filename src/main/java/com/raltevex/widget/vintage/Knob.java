/*
 * Bounds the base knob to a range from minIndex to maxIndex and silently drops steps that would
 * leave it, so listeners never hear about them. A detent index makes the drag between detentIndex
 * - 1 and detentIndex need fifteen times the usual travel. Each accepted step and each release
 * reports the index to the KnobPositionListener, with index / maxIndex as a fraction. The override
 * of notifyTouchReleased replaces the base notification rather than adding to it.
 */
package com.raltevex.widget.vintage;

import com.raltevex.cbip.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class Knob extends InfiniteKnob {

	public interface KnobPositionListener {
		void onIndexChanged(int index, float position);
		void onFractionChanged(float position);
	}
	
	private int detentIndex = -1, maxIndex;
	private KnobPositionListener positionListener;
	private int minIndex;
	
	private boolean isIndexAllowed(int newIndex) {
		// When both limits are 0 the knob is unrestricted. That is the case when attribute 2 is 1
		// and no minimum has been set.
		if (maxIndex == 0 && minIndex == 0) {
			return true;
		} else {
			return newIndex <= maxIndex  &&  newIndex >= minIndex;
		}
	}
	
	@Override
	protected void stepDown() {
		// Computes the same wrapped index the base stepDown would produce, so the range check
		// happens before anything changes.
		int newIndex = (index - 1) < 0 ? steps - 1 : index - 1;
		
		if (isIndexAllowed(newIndex)) {
			super.stepDown();
			if (positionListener != null) {
				// With maxIndex 9 and index 3, listeners receive 3 / 9 ≈ 0.333.
				positionListener.onFractionChanged((float)index / (float)maxIndex);
			}
		}
	}
	
	@Override
	public float getDragLowerBound() {
		if (detentIndex != -1  &&  index == detentIndex) {
			// Leaving the detent downward needs 15 times the travel, e.g. 750 px instead of 50 px.
			return super.getDragLowerBound() * 15;
		} else {
			return super.getDragLowerBound();
		}
	}
	
	@Override
	public float getDragUpperBound() {
		if (detentIndex != -1  &&  index == detentIndex - 1) {
			// One below the detent, an upward step into it needs the same 15-fold travel.
			return super.getDragUpperBound() * 15;
		} else {
			return super.getDragUpperBound();
		}
	}
	
	@Override
	protected void stepUp() {
		if (isIndexAllowed((index + 1) % steps)) {
			super.stepUp();
			if (positionListener != null) {
				positionListener.onFractionChanged((float)index / (float)maxIndex);
			}
		}
	}

	@Override
	protected void notifyTouchReleased() {
		if (positionListener != null) {
			positionListener.onIndexChanged(index, (float)index / (float)maxIndex);
		}
	}
	
	public void setDetentIndex(int index) {
		detentIndex = index;
	}
	
	public void setIndexIfAllowed(int newIndex) {
		// Unlike isIndexAllowed, this has no unrestricted case: with both limits 0 only index 0 is
		// accepted.
		if (newIndex <= maxIndex  &&  newIndex >= minIndex) {
			index = newIndex;
			invalidate();
		}
	}

	public Knob(Context context, AttributeSet set) {
		super(context, set);
		
		TypedArray styledAttributes = context.obtainStyledAttributes(set, R.styleable.KnobAttribute);
		
		// Attribute 2 is the count of usable positions and defaults to steps. With the default 10
		// steps, maxIndex is 9.
		maxIndex = styledAttributes.getInt(2, steps) - 1;
		if (index > maxIndex) {
			index = maxIndex;
		}
		
		invalidate();
		
		styledAttributes.recycle();
	}
	
	public void setPositionListener(KnobPositionListener listener) {
		positionListener = listener;
	}

	public void setFraction(float fraction) {
		// No range check is made: 0.5 with maxIndex 9 rounds 4.5 up to index 5.
		index = Math.round(fraction * maxIndex);
		invalidate();
	}

	protected void setMinIndex(int min) {
		minIndex = min;
		// Raising the minimum also pulls the current index up, so the knob never rests below the
		// range.
		if (index < minIndex) {
			index = minIndex;
		}
		invalidate();
	}

}
