/*
 * Toggles whether a tapped group in AddGroupsFragment's result list is selected, using the row id
 * as the group id. Taps on groups whose adminId equals the current user id change nothing. The
 * updated set is written back to the adapter, which submitSelectedGroups later reads.
 */
package app.groups;

import android.view.View;
import android.widget.AdapterView;

import app.contact.Group;
import app.contact.GroupManager;

import java.util.Set;

class SearchItemClickListener implements AdapterView.OnItemClickListener {
	
	final AddGroupsFragment fragment;
	
	SearchItemClickListener(AddGroupsFragment fragment) {
		this.fragment = fragment;
	}
	
	
	public void onItemClick(AdapterView<?> parent,View v,int position,long id) {
		Group selectedGroup = fragment.resultsAdapter.getGroupAt(position);
		// Rows whose adminId equals the current user id cannot be toggled.
		if (selectedGroup.adminId == GroupManager.getInstance().getUserId())
			return;
		Set<Long> selected = fragment.resultsAdapter.getSelectedIds();
		if (selected.contains(id))
			selected.remove(id);
		else
			selected.add(id);
		fragment.resultsAdapter.setSelectedIds(selected);
	}
}
