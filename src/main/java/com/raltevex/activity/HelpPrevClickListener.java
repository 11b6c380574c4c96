/*
 * Click handler for the help gallery's left arrow, which calls back into the activity.
 */
package com.raltevex.activity;

import android.view.View;

/**
 * The left arrow: moves the gallery one page back, as a swipe would.
 */
class HelpPrevClickListener implements View.OnClickListener {

	final HelpActivity activity;

	HelpPrevClickListener(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// true asks HelpActivity.onSwipe for the previous page.
		activity.onSwipe(true);
	}
}
