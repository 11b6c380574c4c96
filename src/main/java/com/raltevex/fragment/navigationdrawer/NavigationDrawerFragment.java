/*
 * Hosts the navigation drawer list plus version labels and two advert links. When attached to an
 * activity that implements DrawerListener, it forwards row selections to that activity by row id.
 * Rows 108 and 109 instead flip their AppPreferences toggle in place and redraw. Advert links are
 * filled from AdvertManager on resume. The fragment is registered with AdvertManager from onResume
 * until onPause.
 */
package com.raltevex.fragment.navigationdrawer;

import app.advert.Advert;
import app.advert.AdvertManager;
import app.contact.GroupManager;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;

public class NavigationDrawerFragment extends Fragment implements AdvertManager.Listener {

	/**
	 * Set in onAttach only when the host activity implements DrawerListener.
	 */
	private AppPreferences appSettings;
	DrawerListener listener;
	private ListView drawerList;
	private NavigationDrawerAdapter adapter;

	/**
	 * Wraps the text in an anchor tag and sets LinkMovementMethod so the link responds to taps.
	 */
	private void setLinkText(TextView t, String text, String link) {
		t.setVisibility(View.VISIBLE);
		String s = String.format("<a href=\"%s\">%s</a>", link, text);
		t.setText(Html.fromHtml(s));
		t.setMovementMethod( LinkMovementMethod.getInstance() );
	}

	private void updateLinks() {

		// Does nothing until the view exists; each label becomes a link, or is hidden when
		// AdvertManager has no item for it.
		View v = getView();
		if (v != null) {
			
			TextView t = (TextView) v.findViewById(R.id.textViewAdvertise);
			Advert a = AdvertManager.getInstance().getMenuItem();
			if (a != null) {
				setLinkText(t, a.text, a.link);
			}
			else {
				t.setVisibility(View.GONE);
			}
			
			t = (TextView) v.findViewById(R.id.textViewRaltevex);
			a = AdvertManager.getInstance().getHomeItem();
			if (a != null) {
				setLinkText(t, a.text, a.link);
			}
			else {
				t.setVisibility(View.GONE);
			}
		}
	}
	
	public void refreshLinks() {
		updateLinks();
	}
	
	/**
	 * Does nothing before onCreateView has created the adapter.
	 */
	public void refreshMenu() {
		if (adapter != null) {
			adapter.rebuildMenu();
		}
	}

	/**
	 * Marks the row checked, then passes the row id, narrowed to int, to the host.
	 */
	protected void selectItem(int position, long id) {
		drawerList.setItemChecked(position, true);
		if (listener != null) {
			listener.onDrawerItemSelected((int) id);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof DrawerListener) {
			appSettings = new AppPreferences(activity);
			listener = (DrawerListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		drawerList = (ListView) rootView.findViewById(R.id.list_navigation_drawer);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		adapter = new NavigationDrawerAdapter(getActivity());
		drawerList.setAdapter(adapter);
		
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			TextView t = (TextView) rootView.findViewById(R.id.textViewAppVersion);
			// If the package lookup fails, the stack trace is printed and the label keeps its
			// layout text.
			t.setText("CBTalk v. " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView t = (TextView) rootView.findViewById(R.id.textViewZenbeVelVersion);
		String version = GroupManager.getInstance().getDmVersion();
        // The ZenbeVel version label is made visible only for a non-empty version.
        if (version != null && version.length() > 0) {
        	t.setText("ZenbeVel v. " + version);
        	t.setVisibility(View.VISIBLE);
        }
		return rootView;
	}

	@Override
	public void onDetach() {
		// Cleared so that selections made after detaching are not delivered to the old activity.
		listener = null;
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered while paused; onResume refreshes the links before registering again.
		AdvertManager.getInstance().setListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLinks();
		AdvertManager.getInstance().setListener(this);
	}

	public interface DrawerListener {
		public void onDrawerItemSelected(int id);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// PTT dual and dual headset rows toggle in place instead of opening a screen
			if (id == 108L) {
				// Only flips the stored setting and redraws; the row is not checked and the host
				// is not notified.
				appSettings.setPttDualToggle(!appSettings.isPttDualToggle());
				adapter.notifyDataSetChanged();
			}
			else if (id == 109L) {
				appSettings.setDualHeadsetToggle(!appSettings.isDualHeadsetToggle());
				adapter.notifyDataSetChanged();
			}
			else {
				selectItem(position, id);
			}
		}
	}
}
