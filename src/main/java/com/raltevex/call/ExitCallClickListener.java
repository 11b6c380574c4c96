/*
 * Forwards taps on the exit button to CallActivity.exitCall, but only when callListener is set and
 * canExit allows leaving.
 */
package com.raltevex.call;

import android.view.View;

class ExitCallClickListener implements View.OnClickListener {

	final CallActivity activity;
	
	ExitCallClickListener(CallActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		if (this.activity.callListener != null && this.activity.canExit()) {
			this.activity.exitCall();
		}
	}

}
