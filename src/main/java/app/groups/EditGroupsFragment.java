/*
 * Lists the open groups that the current user administers and passes a tapped row to the host
 * activity. Each resume rebuilds the set of group ids from GroupManager, and the screen is closed
 * when the set is empty. A MidlandClient listener refreshes the options menu on update type 513
 * and shows an error dialog on type 700.
 */
package app.groups;

import app.util.ErrorMessages;
import app.contact.Group;
import app.contact.GroupManager;
import app.dialog.InfoDialog;
import app.group2.GroupAdapter;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltevex.cbip.R;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.HashSet;

public class EditGroupsFragment extends Fragment {
	private		GroupAdapter adapter;
	private		EditGroupsListener listener;
	private		ListView	listView;
	
	private		MidlandListener	updateListener = new MidlandListener() {
					@Override
					public void onUpdate(int type, int src, int param, String data) {
						switch (type) {
							case 513:
								getActivity().invalidateOptionsMenu();
								break;
							case 700:
								{
									// On a type 700 update, src is the code that ErrorMessages
									// turns into the dialog text.
									InfoDialog dialog = InfoDialog.newInstance(
										getString(R.string.error),
										ErrorMessages.getMessage(src));
									dialog.show(getFragmentManager(),
										"genericdialog");
								}
								break;
						}
					}
				};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only an activity implementing EditGroupsListener receives taps and close requests.
		// Otherwise listener stays null, and an empty set goes to the adapter instead of a close.
		if (activity instanceof EditGroupsListener)
			listener = (EditGroupsListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_add_groups, container, false);
		adapter = new GroupAdapter(getActivity(), 0);
		listView = (ListView) v.findViewById(R.id.listSearchGroup);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the row id narrowed to int, not the list position. Without a listener the
				// tap does nothing.
				if (listener != null)
					listener.selectItem((int)id);
			}
		});
		// Added here and removed in onDestroyView, so the registration follows the view's
		// lifetime, while pause and resume follow the fragment's.
		MidlandClient.getInstance().addListener(updateListener);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MidlandClient.getInstance().removeListener(updateListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		updateListener.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListener.resume();
		// Example: group A is open and administered by the user, B is open with another admin, and
		// C is closed with the user as admin; only A's id is kept. If no id is kept, close is
		// called.
		HashSet<Long> groupIds = new HashSet<Long>();
		long userId = GroupManager.getInstance().getUserId();
		for (Group g : GroupManager.getInstance().getGroups()) {
			if (!g.isOpen())
				continue;
			if (g.adminId == userId)
				groupIds.add(g.groupId);
		}
		if (groupIds.size() == 0 && listener != null)
			listener.close();
		else
			adapter.setGroupIds(groupIds);
	}

	public interface EditGroupsListener {			
		void selectItem(int groupId);
		void close();
	}
}
