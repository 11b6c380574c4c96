/*
 * Lets the user search for groups on the server and choose which of them to join. A search view
 * feeds onQueryChanged. Empty text searches at once; other text waits 500 ms. startSearch builds a
 * find URL and runs an HttpRequestTask on the thread pool, and onTextResult loads the returned
 * JSON array into resultsAdapter. Only one request runs at a time: searchTask is non-null while a
 * request is in flight and is cleared by onTextResult or onPause. The adapter's selection starts
 * as the joined type-8 groups and SearchItemClickListener toggles it. submitSelectedGroups sends
 * the chosen list as command 5010 when it differs from the joined set.
 */
package app.groups;

import app.dialog.InfoDialogCompat;
import app.contact.Group;
import app.contact.GroupManager;
import app.group2.GroupAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.media.util.AppUtils;
import app.net.http.HttpRequestTask;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import app.util.ErrorMessages;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupsFragment extends Fragment implements HttpRequestTask.ResponseCallback {
	/**
	 * Created on the thread that builds the fragment; it only ever holds the pending delayed
	 * search, so removing all its callbacks cancels that search.
	 */
	private Handler handler = new Handler();
	/**
	 * Last query text applied; it starts empty, so an initial empty text from the search view
	 * counts as unchanged and is ignored.
	 */
	private String query = "";
	protected ListView resultsList;
	protected GroupAdapter resultsAdapter;
	/**
	 * Request in flight, or null when none runs; startSearch refuses to start another while this
	 * is set.
	 */
	private HttpRequestTask searchTask;
	
	/**
	 * Returns the fragment's query, or the empty string when it is null; used by the delayed
	 * Runnable.
	 */
	static String getQuery(AddGroupsFragment fragment) {
		return fragment.query == null ? "" : fragment.query;
	}
	
	/**
	 * Collects the ids of groups marked added, but only those of type 8, the value
	 * NewGroupFragment reports for public groups; added groups of any other type are skipped.
	 */
	private Set<Long> joinedGroupIds() {
		Set<Long> result = new HashSet<Long>();
		Collection<Group> groups = GroupManager.getInstance().getGroups();
		for (Group group : groups) {
			if (group.getType() != 8) continue;
			if (group.added)
				result.add(group.groupId);
		}
		return result;
	}
	
	/**
	 * Returns true only when a request was started. It refuses while a request is in flight or
	 * when no HTTP base is set, and it searches only for an empty query or one of three or more
	 * characters. Example: "ab" returns false, so the caller filters locally instead; "abc" starts
	 * a request with the query URL-encoded after search=.
	 */
	private boolean startSearch() {
		if (searchTask != null || MainApp.getHttpBase() == null || MainApp.getHttpBase().length() == 0)
			return false;
		String searchQuery = query == null ? "" : query;
		if (searchQuery.length() == 0 || searchQuery.length() > 2) {
			String fmt = "%s/find?search=%s";
			String url = String.format(fmt, MainApp.getHttpBase(), AppUtils.urlEncode(searchQuery));
			searchTask = new HttpRequestTask(url);
			searchTask.setAuthToken(MainApp.getInstance().getAuthToken());
			// Mode 8 tags this request so onTextResult handles only its responses.
			searchTask.setMode(8);
			searchTask.setCallback(this);
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			resultsAdapter.loadFromJson(null);
			return true;
		}
		return false;
	}
	
	/**
	 * A 200 response must parse as a JSON array; a parse failure or any other status shows a
	 * toast. searchTask is cleared whatever the mode, which lets the next startSearch run.
	 */
	public void onTextResult(int mode, int httpCode, String result) {
		if (mode == 8) {
			if (httpCode == 200) {
				try {
					JSONArray json = new JSONArray(result);
					resultsAdapter.loadFromJson(json);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "Search error", Toast.LENGTH_SHORT).show();
				}
			}
			else
				Toast.makeText(getActivity(), "Search error", Toast.LENGTH_SHORT).show();
		}
		searchTask = null;
	}
	
	/**
	 * Set.equals compares contents regardless of order, so an unchanged selection sends nothing.
	 * Otherwise the whole selected list, not only the changes, is sent under the key list.
	 */
	public void submitSelectedGroups() {
		if (joinedGroupIds().equals(resultsAdapter.getSelectedIds()))
			return;
		final long[] selected = resultsAdapter.getSelectedGroupIds();
		JSONObject json = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < selected.length; i++) {
				jsonArray.put(selected[i]);
			}
			json.put("list", jsonArray);
			MidlandClient.getInstance().sendCommand(5010, -1, -1, json.toString());
		} catch (JSONException e) {
			// A JSONException is only logged; no command is sent and the user sees nothing.
			e.printStackTrace();
		}
	}
	
	/**
	 * Every text change first cancels a pending delayed search. Empty text restores the joined
	 * groups and searches at once. Other text waits 500 ms, then shows a new server search if one
	 * could start; otherwise it filters the current adapter by the query. That also happens when a
	 * request is still in flight. Example: typing "ab" starts no request and filters by "ab";
	 * adding "c" within 500 ms replaces that with one request for "abc".
	 */
	protected void onQueryChanged(String queryString) {
		handler.removeCallbacksAndMessages(null);
		if (queryString.equals(query))
			return;
		query = queryString;
		if (query.length() == 0) {
			resultsAdapter.setGroupIds(joinedGroupIds());
			startSearch();
		} else
			handler.postDelayed(new Runnable() {
				public void run() {
					if (startSearch())
						resultsAdapter.setGroupIds(null);
					else
						resultsAdapter.getFilter().filter(getQuery(AddGroupsFragment.this));
				}
			}, 500);
	}
	
	/**
	 * Binds the adapter and click listener to resultsList, the same two steps onCreateView
	 * performs.
	 */
	protected void setupGroupList() {
		resultsList.setAdapter(resultsAdapter);
		resultsList.setOnItemClickListener(new SearchItemClickListener(this));
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Stays registered until onDestroy; onPause and onResume only pause and resume it.
		MidlandClient.getInstance().addListener(updateListener);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_groups_menu, menu);
		
		MenuItem addGroup = menu.findItem(R.id.action_new_group);
		GroupManager groupManager = GroupManager.getInstance();
		// The new-group action is enabled only while needsMoreOwners() is true; each
		// invalidateOptionsMenu call re-runs this check.
		if (groupManager.needsMoreOwners()) {
			addGroup.setIcon(R.drawable.group_icon_add_group_enabled);
			addGroup.setEnabled(true);
		}
		else {
			addGroup.setIcon(R.drawable.group_icon_add_group_disabled);
			addGroup.setEnabled(false);
		}
		
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		// Submit and every keystroke both go through onQueryChanged, whose equality check keeps a
		// submit of unchanged text from searching again.
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String text) {
				onQueryChanged(text);
				return true;
			}
			
			public boolean onQueryTextChange(String text) {
				onQueryChanged(text);
				return true;
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_add_groups, container, false);
		// resultsAdapter is created with the view, so every method that uses it needs onCreateView
		// to have run first.
		resultsAdapter = new GroupAdapter(getActivity(), 1);
		resultsList = (ListView) root.findViewById(R.id.listSearchGroup);
		resultsList.setAdapter(resultsAdapter);
		resultsList.setOnItemClickListener(new SearchItemClickListener(this));
		return root;
	}
	
	public void onFileResult(int mode, int httpCode, String reqUrl, String filepath) { } // not used here
	
	@Override
	public void onPause() {
		super.onPause();
		updateListener.pause();
		if (searchTask != null) {
			// Removing the callback first keeps a late response from reaching a paused fragment;
			// dropping the task lets onResume search again.
			searchTask.setCallback(null);
			searchTask.cancel(true);
			searchTask = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MidlandClient.getInstance().removeListener(updateListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateListener.resume();
		// Makes onCreateOptionsMenu re-check needsMoreOwners for the new-group icon.
		getActivity().invalidateOptionsMenu();
		// Each resume resets both the selection and the shown groups to the joined set, dropping
		// unsent toggles, then searches with the current query.
		resultsAdapter.setSelectedIds(joinedGroupIds());
		resultsAdapter.setGroupIds(joinedGroupIds());
		startSearch();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLongArray("selected", resultsAdapter.getSelectedGroupIds());
		outState.putString("search_text", query);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Code 513 re-checks the options menu; code 700 shows an error dialog whose message
	 * ErrorMessages looks up from id.
	 */
	private MidlandListener updateListener = new MidlandListener() {
		
		public void onUpdate(int code, int id, int param, String ref) {
			if (code == 513)
				getActivity().invalidateOptionsMenu();
			if (code == 700) {
				String title = getString(R.string.error);
				String message = ErrorMessages.getMessage(id);
				InfoDialogCompat dialog = new InfoDialogCompat();
				Bundle b = new Bundle();
				b.putString("title", title);
				b.putString("message", message);
				dialog.setArguments(b);
				dialog.show(getChildFragmentManager(), "genericdialog");
			}
		}
	};
}
