/*
 * Click handler for the help gallery's right arrow, which calls back into the activity.
 */
package com.raltevex.activity;

import android.view.View;

/**
 * The right arrow: moves the gallery one page forward, as a swipe would.
 */
class HelpNextClickListener implements View.OnClickListener {

	final HelpActivity activity;

	HelpNextClickListener(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// false asks HelpActivity.onSwipe for the next page.
		activity.onSwipe(false);
	}
}
