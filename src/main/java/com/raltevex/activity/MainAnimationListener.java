/*
 * When an animation ends and the activity's animationState is 0, clears MainActivity's busy state
 * through setBusy; start and repeat events are ignored.
 */
package com.raltevex.activity;

import android.view.animation.Animation;

class MainAnimationListener implements Animation.AnimationListener {

	final MainActivity activity;
	
	MainAnimationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (this.activity.animationState == 0)
			MainActivity.setBusy(this.activity, false);
	}

}
