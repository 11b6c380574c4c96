/*
 * Runs the group call screen. mainFlipper page 0 shows the call state and members, page 1 a list
 * for picking a member to add, and updateView redraws the page it is given. refreshMembers reloads
 * members from GroupManager on every resume and on MidlandClient events 513 and 604. It sets
 * callStatus to 0 while calling, 1 once started, or 2 with three or more members. It closes the
 * screen when the call or group is gone or fewer than two known members remain. The MidlandClient
 * listener lives from onCreate to onDestroy, while the TalkManager listener is attached only
 * between onResume and onPause.
 */
package com.raltevex.call;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.contact.Contact;
import app.contact.Group;
import app.contact.GroupManager;
import app.group2.UserListAdapter;
import app.media.util.AppUtils;
import com.raltevex.activity.BaseActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.mainapp.TalkManager.TalkState;
import com.raltevex.mainapp.TalkManager.TalkStateListener;
import com.raltevex.widget.CountdownTextView;
import com.raltevex.widget.IconView;
import com.raltevex.widget.vintage.pixel.PixelCanvas;
import com.raltevex.widget.vintage.pixel.PixelDisplay;
import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.List;

public class CallActivity extends BaseActivity implements PixelCanvas.SizeListener {

	private static final int talkColor = Color.parseColor("#06233B");
	private static final int defaultColor = Color.parseColor("#BFBFBF");
	private CallMemberAdapter multipleMemberAdapter;
	private UserListAdapter memberAdapter;
	private ListView multipleMemberList;
	private PixelDisplay pixelDisplay;
	private ViewFlipper membersFlipper;
	private CountdownTextView callTimer;
	private TextView callDesc, singleMemberName, singleMemberId;
	private IconView singleMemberIcon;
	private ViewFlipper mainFlipper;
	/**
	 * Read from the call_id extra, 0 if absent. It serves both as the group id for GroupManager
	 * and as the value a member's lastSeen must equal to count as joined.
	 */
	private int callId;
	/**
	 * Package-visible so that MemberItemClickListener can read it; stays 0 until refreshMembers
	 * sees the other member join.
	 */
	int callStatus;
	private boolean calledByAdmin;
	/**
	 * One list object kept for the whole activity: refreshMembers clears and refills it, and the
	 * multi-member adapter holds a reference to it.
	 */
	private List<Contact> members = new ArrayList<>();
	private ListView addMemberList;
	private TextView pttButton;
	private ImageView pixelDisplayMask;
	private ImageView addButton, exitButton;
	/**
	 * Call deadline taken from the group on each refresh; a value of 0 or less shows no countdown.
	 */
	private long callEnd;

	MidlandListener callListener = new MidlandListener() {
		@Override
		public void onUpdate(int code, int arg1, int arg2, String payload) {
			// Only events 513 and 604 reload the members. Other codes are ignored.
			if (code == 513 || code == 604) {
				refreshMembers();
			}
		}
	};

	/**
	 * Allowed only after the call has started, with fewer than five members (matching
	 * CallMemberAdapter's five rows), and only when calledByAdmin is false. Four members with
	 * callStatus 1 give true, five give false.
	 */
	final boolean canAddMember() {
		return callStatus > 0 && members.size() < 5 && !calledByAdmin;
	}

	/**
	 * A call marked called_by_admin can be left only by a privileged user; any other call can
	 * always be left.
	 */
	final boolean canExit() {
		return !calledByAdmin || GroupManager.getInstance().isSelfPrivileged();
	}

	/**
	 * Push to talk is open in admin calls, to privileged users, and to the owner of the group
	 * whose id is callId, meaning that group's adminId equals the local user id.
	 */
	final boolean canPtt() {
		Group g = GroupManager.getInstance().findGroup(callId);
		boolean owner = g != null && g.adminId == GroupManager.getInstance().getUserId();
		return calledByAdmin || GroupManager.getInstance().isSelfPrivileged() || owner;
	}
	
	/**
	 * Index 0 redraws the status page; any other index refreshes the add list with current members
	 * excluded. The flipper is switched only when the index differs from the page already shown,
	 * and the LCD is refreshed in both cases.
	 */
	private void updateView(int index) {
		if (index == 0) {
			updatePttColor();
			addButton.setImageResource(canAddMember() ? R.drawable.group_call_add_user_enabled : R.drawable.group_call_add_user_disabled);
			exitButton.setImageResource(canExit() ? R.drawable.group_call_exit_enabled : R.drawable.group_call_exit_disabled);

			if (callStatus == 0) {
				callDesc.setText(R.string.group_call_calling);
			} else if (callStatus == 1) {
				callDesc.setText(R.string.group_call_started);
			} else if (callStatus == 2) {
				callDesc.setText(R.string.group_call_multiple);
			}
			// The countdown runs only after the call has started and callEnd is positive.
			if (callStatus > 0 && callEnd > 0)
				callTimer.setDeadline(callEnd);

			// With exactly two members, the single view shows the one who is not the local user.
			// Otherwise the numbered list is used, and its adapter is created once, on first need.
			if (members.size() == 2) {
				for (int i = 0; i < members.size(); i++) {
					Contact contact = members.get(i);
					long userId = contact.getUserId();

					if (userId != GroupManager.getInstance().getUserId()) {
						int level = GroupManager.getInstance().getPrivilegeLevel(userId);
						AppUtils.bindRoleLabel(this, singleMemberId, level, userId);
						singleMemberName.setText(contact.getName());
						singleMemberIcon.loadImage(contact.getIconId(), true);
					}
				}
				membersFlipper.setDisplayedChild(0);
			} else {
				if (multipleMemberAdapter == null) {
					multipleMemberAdapter = new CallMemberAdapter(this, callId);
					multipleMemberList.setAdapter(multipleMemberAdapter);
				}
				multipleMemberAdapter.setMembers(members);
				membersFlipper.setDisplayedChild(1);
			}
		} else {
			if (memberAdapter == null) {
				memberAdapter = UserListAdapter.createAllUsers(this);
				addMemberList.setAdapter(memberAdapter);
			}
			memberAdapter.setExcludedUsers(members);
		}
		if (index != mainFlipper.getDisplayedChild())
			mainFlipper.setDisplayedChild(index);
		updatePixelDisplay();
	}

	private void updatePixelDisplay() {
		// The mask covers the LCD while calling; once the call has started it shows the talker
		pixelDisplayMask.setVisibility(callStatus == 0 ? View.VISIBLE : View.INVISIBLE);
		if (callStatus > 0) {
			pixelDisplay.setMainText(TalkManager.getInstance().getTalkerName(),
				TalkManager.getInstance().getActiveState());
		}
	}

	/**
	 * pttButton is null when push to talk was not allowed at creation, and then nothing is drawn.
	 * The button is grey unless canPtt holds; then it is dark while talking, the idle color when
	 * idle, and grey in any other state.
	 */
	private void updatePttColor() {
		if (pttButton != null) {
			int color = defaultColor;
			if (canPtt()) {
				TalkState ts = TalkManager.getInstance().getState();
				if (ts == TalkState.TALK) {
					color = talkColor;
				} else if (ts == TalkState.IDLE) {
					color = getResources().getColor(R.color.user_option_text_color);
				}
			}
			pttButton.setBackgroundColor(color);
		}
	}

	private void refreshMembers() {

		Group group = GroupManager.getInstance().findGroup(callId);
		// Without a call in progress or a group for callId, the screen closes before members are
		// touched.
		if (!GroupManager.getInstance().isCallInProgress() || group == null) {
			finish();
			return;
		}
		callEnd = group.getCallEnd();

		members.clear();
		// Ids that GroupManager cannot resolve are skipped, so they do not count toward the
		// two-member minimum.
		List<Long> memberIds = group.getMemberIds();
		for (int i = 0; i < memberIds.size(); i++) {
			Contact c = GroupManager.getInstance().getUser(memberIds.get(i));
			if (c != null) {
				members.add(c);
			}
		}
		if (members.size() < 2) {
			finish();
		} else if (members.size() == 2) {
			for (int i = 0; i < members.size(); i++) {
				Contact contact = members.get(i);

				if (contact.getUserId() != GroupManager.getInstance().getUserId()
						&& contact.getLastSeen() == callId) {
					callStatus = 1;
				}
			}
		} else
			callStatus = 2;
		updateView(mainFlipper.getDisplayedChild());
	}

	/**
	 * Does nothing before the call has started; otherwise it reloads members so the exclusion list
	 * is current, then shows the add page.
	 */
	public void addMember() {
		if (callStatus > 0) {
			refreshMembers();
			updateView(1);
		}
	}

	public void exitCall() {
		MidlandClient.getInstance().sendCommand(70001, callId, -1, null);
		finish();
	}

	/**
	 * The user id is narrowed to int for command 70002, and the view goes straight back to the
	 * status page.
	 */
	public void selectMember(long userId) {
		MidlandClient.getInstance().sendCommand(70002,
				callId, (int) userId, null);
		updateView(0);
	}
	
	@Override
	public void onBackPressed() {
		// On the add page, back returns to the status page. On the status page it leaves the call
		// only when canExit allows and is ignored otherwise.
		if (mainFlipper.getDisplayedChild() == 1)
			updateView(0);
		else if (canExit()) {
			MidlandClient.getInstance().sendCommand(70001, callId, -1, null);
			finish();
		}
	}

	private TalkStateListener sessionListener = new TalkStateListener() {
		@Override
		public void onStateChanged(TalkState newState) {
			updatePixelDisplay();
			updatePttColor();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_activity);
		callId = getIntent().getIntExtra("call_id", 0);
		calledByAdmin = getIntent().getBooleanExtra("called_by_admin", false);

		setupActionBar(true);
		mainFlipper = findViewById(R.id.callMainFlipper);
		pixelDisplay =  findViewById(R.id.pixelDisplay);
		pixelDisplay.setIndicatorVisible(false);
		pixelDisplay.setSizeListener(this);
		pixelDisplayMask = findViewById(R.id.pixelDisplayMask);

		// canPtt is checked once here; when it is false, the button is hidden and pttButton stays
		// null for the life of the activity.
		if (canPtt()) {
			pttButton = (TextView) findViewById(R.id.groupCallPTT);
			pttButton.setOnTouchListener(new PttTouchListener(this));
		} else {
			findViewById(R.id.groupCallPTT).setVisibility(View.GONE);
		}
		callDesc = (TextView) findViewById(R.id.textViewCallDesc);
		callTimer = (CountdownTextView) findViewById(R.id.textViewCallTimer);
		callTimer.setPrefix("");

		membersFlipper = (ViewFlipper) findViewById(R.id.membersContainer);
		singleMemberIcon = (IconView) findViewById(R.id.imageSingleMemberIcon);
		singleMemberIcon.setCornerRadiusDp(35);
		singleMemberIcon.setIconBackgroundColor(getResources().getColor(R.color.emergency_play_background));
		singleMemberIcon.setPlaceholder(R.drawable.user_border_placeholder);
		singleMemberName = (TextView) findViewById(R.id.textSingleMemberName);
		singleMemberId = (TextView) findViewById(R.id.textSingleMemberId);
		
		addButton = (ImageView) findViewById(R.id.buttonAddToCall);
		addButton.setOnClickListener(new AddMemberClickListener(this));
		exitButton = (ImageView) findViewById(R.id.buttonExitCall);
		exitButton.setOnClickListener(new ExitCallClickListener(this));
		multipleMemberList = (ListView) findViewById(R.id.listMultipleMember);
		
		addMemberList = (ListView) findViewById(R.id.listAddMember);
		addMemberList.setOnItemClickListener(new MemberItemClickListener(this));
		TextView empty = (TextView) findViewById(R.id.textAddMemberEmptyList);
		addMemberList.setEmptyView(empty);
		
		// Registered here and removed only in onDestroy; onPause and onResume pause and resume it
		// in between.
		MidlandClient.getInstance().addListener(callListener);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		callListener.pause();
		TalkManager.getInstance().removeListener(sessionListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		callListener.resume();
		TalkManager.getInstance().addListener(sessionListener);
		// Reloading on every resume can finish the activity at once if the call ended while it was
		// in the background.
		refreshMembers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MidlandClient.getInstance().removeListener(callListener);
	}

	@Override
	public void onGridSizeChanged(PixelCanvas view, int width, int height) {
		// The viewport starts at 1,1 and loses one row; a 100 by 20 grid gets setViewport(1, 1,
		// 100, 19).
		view.setViewport(1, 1, width, height - 1);
	}

}
