/*
 * Shows two horizontal needles, power and distance, over a meter face. Values are fractions that
 * map to x offsets over a range that onLayout derives from the view width. Each new value starts a
 * TranslateAnimation from the needle's last settled offset to the target. Values set before the
 * first layout are only stored, and that layout animates both needles to them once the ranges
 * exist. dispatchDraw dims the needles and swaps the face image depending on isReady, and both
 * values survive state saving through MetersState.
 */
package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltevex.cbip.R;

public class Meters extends BaseToggleLayout {
	
	/**
	 * Writes power before distance; the Parcel constructor must read them back in that order.
	 */
	private static class MetersState extends View.BaseSavedState {
		public static final Parcelable.Creator<MetersState> CREATOR = new Parcelable.Creator<MetersState>() {

			@Override
			public MetersState createFromParcel(Parcel source) {
				return new MetersState(source);
			}

			@Override
			public MetersState[] newArray(int size) {
				return new MetersState[size];
			}
			
		};
		
		float powerValue, distanceValue;
		MetersState(Parcelable superState) {
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeFloat(powerValue);
			out.writeFloat(distanceValue);
		}
		
		MetersState(Parcel in) {
			super(in);
			powerValue = in.readFloat();
			distanceValue = in.readFloat();
		}
	}
	
	private ImageView needleDistance, needlePower, metersBackground, metersGlass;
	/**
	 * Each offset is a needle's settled translation in pixels and changes only when its animation
	 * ends.
	 */
	private int  powerOffset, distanceOffset, powerRange, distanceRange;
	/**
	 * The ranges stay 0 until the first onLayout, so animating before then would leave the needles
	 * at the start.
	 */
	private boolean firstLayout = true;
	private float powerValue, distanceValue;
	private int powerMargin, distanceMargin;
	
	public Meters(Context context, AttributeSet attributes) {
		super(context, attributes);
		
		View inflated = LayoutInflater.from(context).inflate(R.layout.meters_layout, this);
		
		distanceValue = DualWatchManager.getInstance().getDefaultGain();
		powerValue = DualWatchManager.getInstance().getGainForVolume();
		
		// Margins scale with screen width, e.g. 1080 px gives 39 px for power and 33 px for
		// distance.
		powerMargin = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.037f);
		distanceMargin = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.031f);
		
		needleDistance = inflated.findViewById(R.id.imageNeedleDistance);
		needlePower = inflated.findViewById(R.id.imageNeedlePower);
		metersBackground = inflated.findViewById(R.id.imageMetersBackground);
		metersGlass = inflated.findViewById(R.id.imageMetersGlass);
	}
	
	private void animateDistance(float fractionTo) {
		// With a range of 900 px, a fraction of 0.5 puts the needle 450 px from its margin.
		final int distanceTargetOffset = (int) (fractionTo * distanceRange);
		final TranslateAnimation needleAnimation = new TranslateAnimation(distanceOffset, distanceTargetOffset, 0, 0);					
		
		needleAnimation.setDuration(300);
		// fillAfter keeps the needle drawn at the end position, since a TranslateAnimation does
		// not move the view's layout position.
		needleAnimation.setFillAfter(true);
		needleAnimation.setFillEnabled(true);
		needleAnimation.setInterpolator(new DecelerateInterpolator());
		needleAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				// A new animation started before this one ends begins from the older settled
				// offset.
				distanceOffset = distanceTargetOffset;
			}
		});

		needleDistance.startAnimation(needleAnimation);
	}
	
	private void animatePower(float fractionTo) {
		final int powerTargetOffset = (int) (fractionTo * powerRange);
		final TranslateAnimation needleAnimation = new TranslateAnimation(powerOffset, powerTargetOffset, 0, 0);					
		
		// Power moves in 80 ms against 300 ms for distance, so it tracks quick changes closely.
		needleAnimation.setDuration(80);
		needleAnimation.setFillAfter(true);
		needleAnimation.setFillEnabled(true);
		needleAnimation.setInterpolator(new DecelerateInterpolator());
		needleAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				powerOffset = powerTargetOffset;
			}
		});

		needlePower.startAnimation(needleAnimation);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		boolean ready = isReady();
		needleDistance.setAlpha(ready ? 1.0f : 0.55f);
		// When not ready, the power needle fades further than the distance needle, to 0.35 against
		// 0.55.
		needlePower.setAlpha(!ready ? 0.35f : 1.0f);
		
		metersGlass.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
		
		metersBackground.setBackgroundResource(ready ? R.drawable.meter_display_on : R.drawable.meter_display_off);
	}
	
	public void setPowerValue(float value) {
		powerValue = value;
		
		// Before the first layout the value is only kept; onLayout animates to it.
		if (!firstLayout) {
			animatePower(value);
		}
	}
	
	public void setDistanceValue(float value) {
		distanceValue = value;
		
		if (!firstLayout) {
			animateDistance(value);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		int width = r - l;
		
		// Three margins are taken from the width, e.g. 1000 px wide with a 37 px margin leaves 889
		// px.
		powerRange = width - (powerMargin * 3);
		distanceRange = width - (distanceMargin * 3);
		
		// Margins are set and needles moved only once; later layouts update the ranges but do not
		// move the needles.
		if (firstLayout) {
			firstLayout = false;
			
			RelativeLayout.LayoutParams  params = (RelativeLayout.LayoutParams)needleDistance.getLayoutParams();
			params.leftMargin = distanceMargin;
			needleDistance.setLayoutParams(params);
			
			params = (RelativeLayout.LayoutParams)needlePower.getLayoutParams();
			params.leftMargin = powerMargin;
			needlePower.setLayoutParams(params);
			
			animatePower(powerValue);
			animateDistance(distanceValue);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof MetersState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		MetersState ms = (MetersState)state;
		super.onRestoreInstanceState(ms.getSuperState());
		
		// Only the values come back; the offsets are not stored, and the needles move to these
		// values the next time an animation runs.
		powerValue = ms.powerValue;
		distanceValue = ms.distanceValue;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		MetersState ms = new MetersState(superState);
		
		ms.powerValue = powerValue;
		ms.distanceValue = distanceValue;
		return ms;
	}

}
