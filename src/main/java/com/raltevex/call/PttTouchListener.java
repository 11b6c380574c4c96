package com.raltevex.call;

import android.view.MotionEvent;
import android.view.View;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

class PttTouchListener implements View.OnTouchListener {

	final CallActivity activity;
	
	PttTouchListener(CallActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are always consumed. A press asks to talk, and release or cancel ends the talk.
		if (activity.canPtt()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				DualWatchManager.getInstance().pressPtt();
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_UP) {
				DualWatchManager.getInstance().releasePtt();
			}
		}
		return true;
	}

}
