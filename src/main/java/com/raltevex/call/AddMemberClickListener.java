/*
 * Forwards taps on the add button to CallActivity.addMember, but only when callListener is set and
 * canAddMember allows it.
 */
package com.raltevex.call;

import android.view.View;

class AddMemberClickListener implements View.OnClickListener {

	final CallActivity activity;
	
	AddMemberClickListener(CallActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		if (this.activity.callListener != null && this.activity.canAddMember()) {
			this.activity.addMember();
		}
	}

}
