/*
 * Passes the tapped row's id from the add list to CallActivity.selectMember, but only once the
 * call has started, that is, when callStatus is above 0.
 */
package com.raltevex.call;

import android.view.View;
import android.widget.AdapterView;

class MemberItemClickListener implements AdapterView.OnItemClickListener {

	final CallActivity activity;
	
	MemberItemClickListener(CallActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (this.activity.callStatus > 0) {
			this.activity.selectMember(id);
		}
	}

}
