/*
 * Turns vertical drags into discrete rotary steps. Each time the finger moves past a threshold
 * from where the last step happened, the index moves up or down, wrapping modulo steps, and the
 * KnobListener hears about it. A release with no step counts as a tap. dispatchDraw maps the index
 * to an image from the positions array. By default that image is drawn as the knob background;
 * after setImageRes it is drawn in front of a separate on/off background. The index survives state
 * saving through KnobState. Subclasses change stepping by overriding stepUp, stepDown and the drag
 * bounds.
 */
package com.raltevex.widget.vintage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.cbip.R;

/**
 * Base class for both looped or non-looped rotary controllers.
 */
public class InfiniteKnob extends BaseToggleLayout {

	/**
	 * onValueStepped fires once per step with its direction, onTouchReleased on every up or
	 * cancel, and onTapped only on a release that made no step.
	 */
	public interface KnobListener {
		void onValueStepped(boolean up);
		void onTouchReleased();
		void onTapped();
	}
	
	/**
	 * Carries only the index. The constructor that reads from a Parcel must read fields in the
	 * same order writeToParcel writes them.
	 */
	private static class KnobState extends View.BaseSavedState {
		public static final Parcelable.Creator<KnobState> CREATOR = new Parcelable.Creator<KnobState>() {

			@Override
			public KnobState createFromParcel(Parcel source) {
				return new KnobState(source);
			}

			@Override
			public KnobState[] newArray(int size) {
				return new KnobState[size];
			}
			
		};
		
		int index;
		KnobState(Parcelable superState) {
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(index);		
		}
		
		KnobState(Parcel in) {
			super(in);
			index = in.readInt();
		}
	}
	
	/**
	 * Used when layout attribute 3 is absent; converted to pixels through the display density.
	 */
	private final static float DRAG_THRESHOLD_DP = 25.0f;
	/**
	 * A selectedIndex of -1 means no position gets the reserved last image in currentImageRes.
	 */
	private int onImageRes, offImageRes, selectedIndex = -1;
	private boolean drawAsBackground = true;
	private int[] positions;
	protected final int steps;
	protected ImageView knobImage;
	private ImageView backgroundImage;
	protected KnobListener listener;
	protected int index;
	/**
	 * Steps redraw the knob only when notifyRedraw is set; setIndex and setPositionImages always
	 * invalidate.
	 */
	protected boolean notifyRedraw = false, dragged;
	private float dragStartY, dragThreshold;
	
	public InfiniteKnob(Context context, AttributeSet attributes) {
		super(context, attributes);

		final View inflated = LayoutInflater.from(context).inflate(R.layout.knob_layout, this);
		
		TypedArray styledAttributes = context.obtainStyledAttributes(attributes, R.styleable.KnobAttribute);
		// Attribute 1 gives the step count, default 10; the threshold is attribute 3 in dp times
		// density, e.g. 25 dp at density 2 gives 50 px.
		steps = styledAttributes.getInt(1, 10);
		dragThreshold = context.getResources().getDisplayMetrics().density *
				styledAttributes.getInt(3, (int)DRAG_THRESHOLD_DP);

		backgroundImage = inflated.findViewById(R.id.imageKnobBackground);
		styledAttributes.recycle();
		
		knobImage = inflated.findViewById(R.id.imageKnob);
		TextView caption = inflated.findViewById(R.id.textViewKnobName);

		setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// With no power every touch is consumed and nothing steps or reports a tap.
				if (!powered) {
					return true;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragged = false;
					// Raw screen coordinates keep the drag distance independent of where the view
					// itself sits.
					dragStartY = event.getRawY();
					return true;
				case MotionEvent.ACTION_MOVE:
					// A start point of 0 is what the release code leaves behind, so moves that
					// arrive without a fresh down are ignored.
					if (dragStartY == 0) {
						return true;
					}
					// Positive when the finger moves up. With a 50 px threshold, a down at 500
					// then a move to 440 gives 60, one stepUp, and 440 becomes the new start. A
					// move to 340 would also give only one step.
					float delta = dragStartY - event.getRawY();
					if (delta > getDragUpperBound()  ||  delta < getDragLowerBound()) {
						dragStartY = event.getRawY();
						// flag that this was a drag
						dragged = true;
						
						if (delta > 0) {
							stepUp();
						} else {
							stepDown();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (!dragged && listener != null) {
						listener.onTapped();
					}
					// Runs after a tap as well as after a drag, so listeners always see the
					// release.
					notifyTouchReleased();
					dragStartY = 0;
				}
				return true;
			}
		});
	}
	
	/**
	 * Returns 0 when no images are set. When selectedIndex is set, that index gets the last image
	 * and later indices shift down one. With 5 images and selectedIndex 2, index 2 shows
	 * positions[4], index 3 shows positions[2], and index 1 shows positions[1].
	 */
	private int currentImageRes() {
		if (positions == null) {
			return 0;
		}
		
		int translatedIndex = index;
		
		if (selectedIndex != -1) {
			if (index == selectedIndex) {
				translatedIndex = positions.length - 1;
			} else if (index > selectedIndex) {
				translatedIndex = index - 1;
			}
		}
		// The modulo keeps indices beyond the array inside it, so there can be fewer images than
		// steps.
		return positions[translatedIndex % positions.length];
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (drawAsBackground) {
			if (powered) {
				knobImage.setBackgroundResource(currentImageRes());
			} else {
				knobImage.setBackgroundResource(R.drawable.console_knob_off);
			}
		} else {
			knobImage.setImageResource(currentImageRes());
			// isReady comes from the base layout and picks the on or off background image.
			backgroundImage.setImageResource(isReady() ? onImageRes : offImageRes); 
		}
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	protected void stepDown() {
		// Wraps from 0 to steps - 1, mirroring stepUp, which wraps from steps - 1 back to 0.
		if (--index < 0) {
			index = steps - 1;
		}
		if (listener != null) {
			listener.onValueStepped(false);
		}
		if (notifyRedraw) {
			invalidate();
		}
	}
	
	public float getDragLowerBound() {
		return -dragThreshold;
	}
	
	public float getDragUpperBound() {
		return dragThreshold;
	}
	protected void stepUp() {
		index = (index + 1) % steps;
		if (listener != null) {
			listener.onValueStepped(true);
		}
		if (notifyRedraw) {
			invalidate();
		}
	}
	protected void notifyTouchReleased() {
		if (listener != null) {
			listener.onTouchReleased();
		}
	}
	
	public void setNotifyRedraw(boolean set) {
		notifyRedraw = set;
	}
	
	public void setImageRes(int onImage, int offImage) {
		onImageRes = onImage;
		offImageRes = offImage;
		// Switches dispatchDraw to the foreground image mode with its own on/off background.
		drawAsBackground = false;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// States of any other type belong to the superclass alone and carry no index.
		if (!(state instanceof KnobState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		KnobState ks = (KnobState)state;
		super.onRestoreInstanceState(ks.getSuperState());
		
		index = ks.index;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		KnobState ks = new KnobState(superState);
		
		ks.index = index;
		return ks;
	}
	
	public void setKnobListener(KnobListener newListener) {
		listener = newListener;
	}
	
	public void setPositionImages(int[] imagesResIds) {
		positions = imagesResIds;
		invalidate();
	}
	
	public void setIndex(int newIndex) {
		index = newIndex;
		invalidate();
	}
	
	/**
	 * A click felt as a vibration of the given length in ms.
	 */
	public void playClick(Context context, int millis) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The service lookup may yield null, so vibration is skipped in that case.
		if (vibrator != null) {
			vibrator.vibrate(millis);
		}
	}

	public void setDragThresholdDp(Context context, int threshold) {
		// Same dp-to-pixel conversion as the constructor, replacing the threshold read from
		// attributes.
		dragThreshold = context.getResources().getDisplayMetrics().density *
				threshold;
	}
}
