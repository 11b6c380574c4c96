/*
 * Shows a grid of groups and four timeout buttons for the dual-watch feature. Tapping a group
 * records its id in the adapter and shows its name in a title. The group choice is handed to
 * DualWatchManager only when the screen pauses. Tapping a timeout button saves that value in
 * AppPreferences at once and re-highlights the buttons. In onCreate, timeoutValues must be loaded
 * before the buttons are set up, and the adapter must exist before updateGroupTitle runs.
 */
package com.raltevex.dualwatch;

import app.contact.Group;
import app.contact.GroupManager;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.raltevex.activity.BaseActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

public class DualWatchActivity extends BaseActivity {

	private GridView groupsList;
	private DualWatchAdapter groupsAdapter;
	private TextView groupTitleView;
	private TextView timeoutTitleView;
	private AppPreferences appSettings;
	private String[] timeoutValues;
	/**
	 * Indexed in step with timeoutValues; updateTimeoutTitle walks all four slots, so the string
	 * array needs at least four entries.
	 */
	private TextView[] timeoutViews = new TextView[4];
	
	public static final int DEFAULT_VALUE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dualwatch);
		setupActionBar(false);
		appSettings = new AppPreferences(this);
		
		groupsList = (GridView) findViewById(R.id.dualWatchGroupsList);
		
		// Compute the correct number of columns based on display pixels and icon size + padding
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Usable width is the screen width minus a margin on each side; each cell is the icon plus
		// twice the padding on each side. For example, 1080 px minus 2×16 gives 1048, and 96 + 4×8
		// gives 128, so 1048 / 128 = 8.19 truncates to 8 columns.
		float windowWidth = (float) metrics.widthPixels - getResources().getDimension(R.dimen.dualwatch_activity_margin) * 2.f;
		float groupWidth = getResources().getDimension(R.dimen.dualwatch_group_icon) + 2.f * 2.f * getResources().getDimension(R.dimen.dualwatch_group_padding);
		int columns = (int) (windowWidth / groupWidth);
		groupsList.setNumColumns(columns);
		groupsList.setOnItemClickListener(new GridView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the adapter's item id, which is a group id, not the grid position.
				updateGroupTitle(id);
			}
		});
		
		timeoutTitleView = (TextView) findViewById(R.id.timeoutDualwatchTitle);
		timeoutValues = getResources().getStringArray(R.array.dualwatch_timeout_values);
		setupTimeoutButton(0, R.id.dualwatchTimeout0);
		setupTimeoutButton(1, R.id.dualwatchTimeout1);
		setupTimeoutButton(2, R.id.dualwatchTimeout2);
		setupTimeoutButton(3, R.id.dualwatchTimeout3);
		// Runs after all four buttons exist, because it sets the alpha of every entry in
		// timeoutViews.
		updateTimeoutTitle();
		
		groupTitleView = (TextView) findViewById(R.id.groupDualwatchTitle);
		groupsAdapter = new DualWatchAdapter(this);
		groupsList.setAdapter(groupsAdapter);
		
		// Restores the saved selection into the adapter and the title.
		updateGroupTitle( DualWatchManager.getInstance().getGroupId() );
	}

	private void setupTimeoutButton(final int timeoutIndex, int resourceId) {
		
		// A value that is not an integer makes parseInt throw while the screen is being built.
		final int timeout = Integer.parseInt(timeoutValues[timeoutIndex]);
		
		timeoutViews[timeoutIndex] = (TextView) findViewById(resourceId);
		timeoutViews[timeoutIndex].setText( String.format("%d\nsecs", timeout) );
		timeoutViews[timeoutIndex].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appSettings.setDualwatchTimeout(timeout);
				updateTimeoutTitle();
			}
		});
	}

	/**
	 * Ids of zero or below, ids that findGroup cannot resolve, and empty names all show "---" in
	 * the title.
	 */
	private void updateGroupTitle(long id) {
		
		groupsAdapter.setSelectedGroupId(id);
		
		String text = "";
		if (id > 0) {
			Group g = GroupManager.getInstance().findGroup(id);
			if (g != null) {
				text = g.groupName;
			}
		}
		groupTitleView.setText( String.format(getString(R.string.dualwatch_group_title), (text.length() > 0) ? text : "---") );
	}
	
	private void updateTimeoutTitle() {
		
		int timeout = appSettings.getDualwatchTimeout();
		timeoutTitleView.setText( String.format(getString(R.string.dualwatch_timeout_title), String.format("%d secs", timeout)) );
		
		// Highlight the button of the selected timeout
		for (int i = 0; i < timeoutViews.length; i++) {
			// Compares text, so a stored timeout that matches no entry leaves every button dimmed
			// to 0.35.
			if (timeoutValues[i].equals( String.valueOf(timeout) )) {
				timeoutViews[i].setAlpha(1.0f);
			}
			else {
				timeoutViews[i].setAlpha(0.35f);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This is the only place the chosen group is committed; clicks alone only change the
		// adapter.
		DualWatchManager.getInstance(). setGroupId( groupsAdapter.getSelectedGroupId() );
	}
}
