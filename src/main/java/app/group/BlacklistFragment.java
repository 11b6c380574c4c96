/*
 * Shows the user's blacklist and, when the user owns a group, a second tab with that group's
 * banlist, fetched over HTTP. A ViewFlipper switches between the two lists, which share one
 * empty-text view. showTab sets the tab alphas and the empty text. Server updates refilter the
 * blacklist while the fragment is resumed. The banlist is requested in onResume and parsed in
 * onTextResult, and tapping a row opens a removal or ban dialog.
 */
package app.group;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.contact.Contact;
import app.contact.GroupManager;
import app.group2.UserListAdapter;
import app.media.util.AppUtils;
import app.net.http.HttpRequestTask;
import app.request.RequestDialog;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistFragment extends BaseFragment implements HttpRequestTask.ResponseCallback, AdapterView.OnItemClickListener
{
	// Member data.
	private UserListAdapter blacklistAdapter;
	private ListView blacklistView;
	private TextView emptyView;
	private ViewFlipper flipper;
	private View blacklistTab;
	private View banlistTab;
	private UserListAdapter banlistAdapter;
	private List<Contact> banlist;
	private ListView banlistView;
	private HttpRequestTask loadTask;

	/**
	 * Added in onCreateView and removed in onDestroyView. It reacts only between activate in
	 * onResume and deactivate in onPause.
	 */
	private MidlandListener updateListener = new MidlandListener()
	{
		@Override
		public void onUpdate(int action, int param, int flags, String data)
		{
			if ((action == 402) || (action == 604) || (action == 7603))
			{
				blacklistAdapter.refilter();
			}
		}
	};

	/**
	 * Uses the first owned group's id, or 0 when the user owns none. onResume skips the banlist
	 * request when this is 0.
	 */
	private long getGroupId()
	{
		final List<Long> groupIds = GroupManager.getInstance().getOwnedGroupIds();
		return (groupIds.size() > 0) ? groupIds.get(0) : 0L;
	}

	/**
	 * Tab 0 is the blacklist and tab 1 is the banlist. Tab 1 uses banlistView and banlistAdapter,
	 * which exist only when onCreateView found an owned group.
	 */
	final void showTab(int tab)
	{
		if (flipper != null)
		{
			flipper.setDisplayedChild(tab);
			blacklistTab.setAlpha(tab == 0 ? 1f : 0.35f);
			banlistTab.setAlpha(tab == 1 ? 1f : 0.35f);
		}

		if (tab == 1)
		{
			// A null banlist means it has not loaded yet, so the loading text is shown instead of
			// the empty-list text.
			if (banlist == null)
			{
				emptyView.setText(R.string.loading);
			}
			else
			{
				banlistAdapter.setCustomList(banlist);
				emptyView.setText(R.string.empty_banlist);
			}
			banlistView.setEmptyView(emptyView);
		}
		else
		{
			emptyView.setText(R.string.empty_blacklist);
			blacklistView.setEmptyView(emptyView);
		}
	}

	@Override
	protected void onDisconnected()
	{
		blacklistAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTextResult(int taskId, int status, String result)
	{
		// Only task id 9 is handled; the banlist request in onResume is started with setMode(9).
		if (taskId == 9)
		{
			// Any other status leaves banlist null, so the loading text stays and a later onResume
			// requests the list again.
			if (status == 200)
			{
				try
				{
					final JSONArray list = new JSONArray(result);

					// The list is assigned before parsing, so a JSON error partway through keeps
					// the entries already parsed. For example, a bad fourth item leaves three
					// contacts.
					banlist = new ArrayList<Contact>();

					for (int i = 0; i < list.length(); i++)
					{
						final JSONObject item = list.getJSONObject(i);
						final long userId = item.getLong("userid");
						final String nickname = AppUtils.decodeUrl(item.getString("nick"));
						// The display name comes from local user data, while the server supplies
						// the id, the URL-encoded nickname and the icon.
						final String name = GroupManager.getInstance().getUserTitle(userId);
						final Contact contact = new Contact(userId, name, nickname, false, -1, 0);
						// The icon value is the contact's icon id, which the ban dialog receives as
						// contact.getIconId().
						contact.setIconId(item.optString("icon"));
						banlist.add(contact);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			// Refresh only if the banlist tab is showing; otherwise showTab(1) applies the list
			// when the tab is chosen. Without tabs (no owned group at onCreateView) nothing shows.
			if ((flipper != null) && (flipper.getDisplayedChild() == 1))
			{
				showTab(1);
			}
			// Clearing the task lets onResume start a new request if banlist is still null.
			loadTask = null;
		}
	}

	@Override
	public void onFileResult(int taskId, int status, String fileType, String file)
	{
	}

	/**
	 * Removes the user from the adapter only, and does nothing when there is no banlist tab.
	 */
	public void removeBannedUser(long userId)
	{
		if (banlistAdapter != null)
		{
			banlistAdapter.removeUser(userId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_blacklist, container, false);

		MidlandClient.getInstance().addListener(updateListener);

		blacklistAdapter = UserListAdapter.createRecent(getActivity(), getActivity());
		blacklistView = (ListView) view.findViewById(R.id.listViewBlacklist);
		blacklistView.setAdapter(blacklistAdapter);
		blacklistView.setOnItemClickListener(this);

		emptyView = (TextView) view.findViewById(R.id.textViewEmptyList);

		final List<Long> groupIds = GroupManager.getInstance().getOwnedGroupIds();
		// The tab selector and the banlist exist only when the user owns at least one group.
		// Otherwise flipper stays null and only the blacklist is shown.
		if (groupIds.size() > 0)
		{
			flipper = (ViewFlipper) view.findViewById(R.id.listFlipper);
			banlistAdapter = UserListAdapter.createCustom(getActivity(), getActivity());
			banlistView = (ListView) view.findViewById(R.id.listViewBannedlist);
			banlistView.setAdapter(banlistAdapter);
			banlistView.setOnItemClickListener(this);

			final LinearLayout selector = (LinearLayout) view.findViewById(R.id.listSelector);
			selector.setVisibility(View.VISIBLE);

			blacklistTab = selector.getChildAt(0);
			blacklistTab.setOnClickListener(new BlacklistTabListener(this));

			banlistTab = selector.getChildAt(1);
			banlistTab.setOnClickListener(new BanlistTabListener(this));
		}
		// Sets the blacklist's empty text and empty view at startup.
		showTab(0);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		DialogFragment dialog;

		// id is the adapter's row id and is passed to the dialog as the user id. The removal
		// dialog has no target, while the ban dialog targets this fragment with request code 0,
		// mode 3 and the first owned group.
		if (adapterView == blacklistView)
		{
			final Contact contact = blacklistAdapter.getUserAt(position);
			dialog = RequestDialog.newBlacklistRemoveRequest(id, contact.getName(), contact.getIconId());
			dialog.show(getFragmentManager(), "response_friendship_dialog");
		}
		else if (adapterView == banlistView)
		{
			final Contact contact = banlistAdapter.getUserAt(position);
			final long groupId = getGroupId();
			dialog = RequestDialog.newBanRequest(id, contact.getName(), contact.getIconId(), 3, groupId);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "response_friendship_dialog");
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		updateListener.deactivate();

		// The callback is cleared before cancelling so no result reaches a paused fragment, and the
		// task is dropped so onResume requests the banlist again.
		if (loadTask != null)
		{
			loadTask.setCallback(null);
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		MidlandClient.getInstance().removeListener(updateListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updateListener.activate();

		blacklistAdapter.refilter();

		// A request starts only when an HTTP base is set, the banlist is not loaded, no request is
		// pending, and an owned group exists. For group 42 the URL is the base followed by
		// /banlist?groupid=42.
		if ((MainApp.getHttpBase() != null) && (MainApp.getHttpBase().length() > 0))
		{
			if (banlist == null)
			{
				final long groupId = getGroupId();
				if ((loadTask == null) && (groupId > 0))
				{
					final String url = String.format("%s/banlist?groupid=%d", MainApp.getHttpBase(), groupId);
					loadTask = new HttpRequestTask(url);
					loadTask.setAuthToken(MainApp.getInstance().getAuthToken());
					loadTask.setMode(9);
					loadTask.setCallback(this);
					// Uses the thread-pool executor, so the request does not wait behind other
					// AsyncTasks on the default serial executor.
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}
}
