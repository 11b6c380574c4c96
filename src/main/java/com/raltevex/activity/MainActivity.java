/*
 * Runs the main console screen: it finds and sizes the radio-style widgets, then routes
 * DualWatchManager, TalkManager, MidlandClient and broadcast events onto them. onCreate finds the
 * views, sizes them from the screen width and adds the map fragment once. onResume registers the
 * listeners and applies the saved page, and onPause removes them again, so callbacks reach the
 * widgets only while the activity is in the foreground. Many callbacks pick their target widget
 * from which channelFlipper child is shown. A single Handler runs the repeating blink and pulse
 * runnables and the one-shot spot dialog runnable.
 */
package com.raltevex.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.raltevex.cbip.R;
import com.raltevex.fragment.navigationdrawer.NavigationDrawerFragment;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.mainapp.dualwatch.DualWatchListener;
import com.raltevex.mainapp.dualwatch.DualWatchManager;
import com.raltevex.mainapp.dualwatch.GainListener;
import com.raltevex.mainapp.dualwatch.StatusListener;
import com.raltevex.widget.vintage.ChannelIndicator;
import com.raltevex.widget.vintage.IconIds;
import com.raltevex.widget.vintage.InfiniteKnob;
import com.raltevex.widget.vintage.KnobsGroup;
import com.raltevex.widget.vintage.Meters;
import com.raltevex.widget.vintage.SwitchGroupBase;
import com.raltevex.widget.vintage.SwitchesGroup;
import com.raltevex.widget.vintage.ThreePositionSelector;
import com.raltevex.widget.vintage.VintagePTT;
import com.raltevex.widget.vintage.pixel.PixelCanvas;
import com.raltevex.widget.vintage.pixel.PixelDisplay;
import com.raltevex.widget.vintage.pixel.PixelGroupList;
import com.raltevex.widget.vintage.pixel.PixelLed;
import com.raltevex.widget.vintage.pixel.PixelMeter;
import com.raltevex.widget.vintage.pixel.PixelScrollbar;
import com.raltevex.widget.vintage.radar.Radar;

import app.advert.AdvertManager;
import app.contact.Group;
import app.contact.GroupManager;
import app.dialog.ZenbeVelSpotDialog;
import app.dialog.InfoDialog;
import app.dialog.WheelChoiceDialog;
import app.group.MapFragment;
import app.media.util.AppUtils;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.io.Serializable;
import java.util.List;

/**
 * One instance acts as the listener for all these sources, so each callback below runs on
 * whichever widgets match the current page state.
 */
public class MainActivity extends BaseActivity implements DualWatchListener, StatusListener, GainListener,
		NavigationDrawerFragment.DrawerListener, WheelChoiceDialog.Listener, SwitchGroupBase.GroupListener,
		PixelCanvas.SizeListener, PixelGroupList.GroupListener, ZenbeVelSpotDialog.SpotDialogListener, GroupUsersKeyListener, AudioMenuKeyListener {
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ImageView actionBarImage;
	/**
	 * Index of the displayed viewFlipper child. onCreate sets it to 1, or restores it from the
	 * "index" key of the saved state, and onResume applies it to the flipper and the selector.
	 */
	int currentPage;
	int animationState;
	/**
	 * Written only through setBusy.
	 */
	private boolean busy;
	private PixelLed led;
	private PixelMeter pixelMeter;
	private PixelGroupList groupList;
	private PixelScrollbar scrollbar;
	private PixelDisplay upperDisplay, lowerDisplay;
	private SwitchesGroup switchesGroup;
	private KnobsGroup knobsGroup;
	private ViewFlipper channelFlipper, viewFlipper;
	private ChannelIndicator channelIndicator;
	private Meters meters;
	private VintagePTT pttButton, privatePtt;
	private InfiniteKnob channelKnob;
	private Radar radar;
	private ThreePositionSelector positionSelector;
	private ImageView autoMicImage;
	private Handler handler;
	/**
	 * Index of the displayed channelFlipper child as last set by onGroupModeChanged. It starts at
	 * 0, so the first non-group-mode event flips to child 1.
	 */
	private int currentChannelPage;
	/**
	 * Last talking state handled by updateTalkPulse. It lets the pulse start or stop only on a
	 * change, so pulseRunnable is never posted twice.
	 */
	private boolean talkActive;
	/**
	 * Static, so every instance shares these padding values and each onCreate overwrites them with
	 * values for the current screen width.
	 */
	private static float padLeft, padTop, padRight, vintagePadLeft, vintagePadTop, vintagePadBottom;
	/**
	 * Registered in onResume under the "gaia_event" action and unregistered in onPause.
	 */
	private BroadcastReceiver gaiaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which does not match the checked value, so such intents
			// are ignored.
			byte gaiaEvent = intent.getByteExtra("gaia_event_byte", (byte)0);
			// a device button press cycles the displayed page
			if (gaiaEvent == -68) {
				onTalkRequested();
			}
		}
	};
	

	int selectedItem;
	/**
	 * Maps each TalkState ordinal to a pressed/active pair for the PTT buttons, then refreshes the
	 * display text with the current talker.
	 */
	private TalkManager.TalkStateListener talkStateListener = new TalkManager.TalkStateListener() {
		@Override
		public void onStateChanged(TalkManager.TalkState state) {
			// Ordinals 0 and 4 give pressed and active, 1 gives released but active, 2 and 3 give
			// released and inactive, and any other ordinal leaves the buttons unchanged.
			switch (state.ordinal()) {
				case 0:
					applyTalkState(MainActivity.this, true, true);
					break;
				case 1:
					applyTalkState(MainActivity.this, false, true);
					break;
				case 2:
				case 3:
					applyTalkState(MainActivity.this, false, false);
					break;
				case 4:
					applyTalkState(MainActivity.this, true, true);
					break;
				default:
					break;
			}
			// Runs for every state, including ones the switch ignores, so the talker name always
			// follows the latest TalkManager state.
			updateDisplayText(MainActivity.this, TalkManager.getInstance().getTalkerName(), TalkManager.getInstance().getActiveState());
		}
	};


	
	/**
	 * Added in onCreate and removed in onDestroy, so it outlives pause and resume. It is paused
	 * and resumed with the activity instead.
	 */
	private MidlandListener midlandListener = new MidlandListener() {
		@Override
		public void onUpdate(int type, int info, int bytesLength, String additionalInfo) {
			// Type 102 always refreshes the drawer and, for two specific info codes, opens
			// profilation with different first arguments. Type 513 only refreshes the drawer, and
			// other types are ignored.
			if (type == 102) {
				// Update the drawer
				refreshNavigationDrawer();
				if (info == 107) {
					openProfilation(7, null, null);
				} else if (info == 1061) {
					openProfilation(2, null, null);
				}
			} else if (type == 513) {
				refreshNavigationDrawer();
			}
		}
	};
	/**
	 * Toggles the main PTT active flag every 500 ms by reposting itself. The chain runs until
	 * stopBlink removes it.
	 */
	private Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			pttButton.setActive(!pttButton.isActive());
			handler.postDelayed(this, 500L);
		}
	};
	/**
	 * Flips the knobs and switches between enabled and disabled every 500 ms, taking the new state
	 * from the channel knob's current one. updateTalkPulse starts and stops it.
	 */
	private Runnable pulseRunnable = new Runnable() {
		@Override
		public void run() {
			boolean enable = !channelKnob.isActive();
			setKnobsEnabled(MainActivity.this, enable);
			handler.postDelayed(this, 500L);
		}
	};
	private Runnable zenbeVelRunnable = new Runnable() {
		@Override
		public void run() {
			// The preference is cleared before the dialog is shown, so the dialog appears on only
			// one resume.
			preferences.setZenbevelSpot(false);
			new ZenbeVelSpotDialog().show(getFragmentManager(), "dualmikespot");
		}
	};

	/**
	 * On the channel page only the private PTT is updated. Otherwise the main PTT is updated, and
	 * its active flag is kept while DualWatchManager holds the PTT state locked.
	 */
	static void applyTalkState(MainActivity activity, boolean pressed, boolean active) {
		if (activity.isChannelPageShown()) {
			activity.privatePtt.setPressed(pressed);
			activity.privatePtt.setActive(active);
		} else {
			// Releases the main button first while a talk is in progress, before its pressed state
			// is overwritten.
			if (TalkManager.getInstance().isTalking()) {
				activity.pttButton.release();
			}
			activity.pttButton.setPressed(pressed);
			if (!DualWatchManager.getInstance().isPttStateLocked()) {
				activity.pttButton.setActive(active);
			}
		}
		// Called last, so the knob pulse follows the TalkManager state in every branch.
		activity.updateTalkPulse();
	}

	/**
	 * Sends the text to upperDisplay on the channel page and to lowerDisplay otherwise, the same
	 * split setBadgeCount uses.
	 */
	static void updateDisplayText(MainActivity activity, String text, int state) {
		if (activity.isChannelPageShown()) {
			activity.upperDisplay.setMainText(text, state);
		} else {
			activity.lowerDisplay.setMainText(text, state);
		}
	}

	/**
	 * Used by pulseRunnable to flip the channel knob, the knobs group and the switches together.
	 */
	static void setKnobsEnabled(MainActivity activity, boolean enable) {
		activity.channelKnob.setActive(enable);
		activity.knobsGroup.setKnobsEnabled(enable);
		activity.switchesGroup.setAllActive(enable);
	}

	/**
	 * Picks the slide direction from the index change. For example, going from page 1 to page 2
	 * slides in from the right and out to the left, and going to page 0 does the reverse. An
	 * unchanged index does nothing.
	 */
	static void changePage(MainActivity activity, int index) {
		int current = activity.currentPage;
		if (index != current) {
			if (index < current) {
				activity.viewFlipper.setInAnimation(activity, R.anim.from_left);
				activity.viewFlipper.setOutAnimation(activity, R.anim.to_right);
			} else {
				activity.viewFlipper.setInAnimation(activity, R.anim.from_right);
				activity.viewFlipper.setOutAnimation(activity, R.anim.to_left);
			}
			activity.currentPage = index;
			// The listener is attached to the in animation before the flip starts, so it sees that
			// animation end.
			activity.viewFlipper.getInAnimation().setAnimationListener(new MainAnimationListener(activity));
			activity.viewFlipper.setDisplayedChild(index);
		}
	}

	// Set while a page animation runs; MainAnimationListener clears it when the animation ends.
	static void setBusy(MainActivity activity, boolean busy) {
		activity.busy = busy;
	}

	static void openActivity(MainActivity activity, Class activityClass) {
		activity.startActivity(new Intent(activity, activityClass));
	}

	/**
	 * Does nothing when the map fragment is not yet attached.
	 */
	static void moveMapCamera(MainActivity activity, boolean animate) {
		MapFragment mapFragment = activity.getMapFragment();
		if (mapFragment != null) {
			mapFragment.moveCameraToTarget(animate);
		}
	}

	/**
	 * May return null, for example before the commit from onCreate has run, because
	 * FragmentTransaction.commit is asynchronous. Every caller checks for null.
	 */
	private MapFragment getMapFragment() {
		return ((MapFragment) getFragmentManager().findFragmentByTag("mapfragment"));
	}

	/**
	 * Child 1 is the one onGroupModeChanged shows when group mode is off.
	 */
	private boolean isChannelPageShown() {
		return channelFlipper.getDisplayedChild() == 1;
	}

	/**
	 * A toast is used for the enable-failed callback. The resume path uses a dialog instead.
	 */
	private void showNoGpsMessage(boolean isMessage) {
		if (isMessage) {
			Toast.makeText(this, getString(R.string.no_gps), Toast.LENGTH_SHORT).show();
		} else {
			InfoDialog.newInstance(null, getString(R.string.no_gps)).show(getFragmentManager(), "genericdialog");
		}
	}

	private void refreshNavigationDrawer() {
		NavigationDrawerFragment drawer = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);
		if (drawer != null) {
			drawer.refreshMenu();
		}
	}

	/**
	 * Leaves the main PTT active and cancels any pending blink step.
	 */
	private void stopBlink() {
		pttButton.setActive(true);
		handler.removeCallbacks(blinkRunnable);
	}

	// Starts or stops pulsing the knobs while a talk is in progress
	private void updateTalkPulse() {
		boolean isTalking = TalkManager.getInstance().isTalking();
		// Acts only on a change from the last seen state, so repeated calls while talking do not
		// stack pulse posts.
		if (isTalking != talkActive) {
			talkActive = isTalking;
			if (isTalking) {
				handler.post(pulseRunnable);
			} else {
				// Turns the knobs and switches back on so that a pulse that stops mid-cycle does
				// not leave them disabled.
				channelKnob.setActive(true);
				knobsGroup.setKnobsEnabled(true);
				switchesGroup.setAllActive(true);
				handler.removeCallbacks(pulseRunnable);
			}
		}
	}

	@Override
	public void onNotified(boolean isPrivateCall) {
		// Ends any blink, then brings the switches and the map's group-mode flag up to date with
		// DualWatchManager.
		stopBlink();
		switchesGroup.onNotified(isPrivateCall);
		MapFragment mapFragment = getMapFragment();
		if (mapFragment != null) {
			mapFragment.setGroupModeActive(DualWatchManager.getInstance().isGroupModeActive());
		}
	}

	@Override
	public void onRefreshRequested() {
		knobsGroup.updateSquelchLabels();
	}

	@Override
	public void onWheelSelected(int channel) {
		channelIndicator.setWheelIndex(channel);
		channelKnob.playClick(this, 22);
		channelKnob.setIndex(channel);
	}

	@Override
	public void onLevelChanged(float decimals) {
		// The level goes to the pixel meter on the channel page and to the analog power meter
		// otherwise.
		if (isChannelPageShown()) {
			pixelMeter.setLevel(decimals);
		} else {
			meters.setPowerValue(decimals);
		}
	}

	@Override
	public void onWheelsLoaded(List<Group> availableWheels) {
		// Clears the pending notification state first, then hands the list to WheelChoiceDialog
		// through its arguments.
		onNotified(false);
		DialogFragment dialog = new WheelChoiceDialog();
		Bundle args = new Bundle();
		// The cast needs the list implementation to be Serializable. Otherwise it throws a
		// ClassCastException.
		args.putSerializable("available_list", (Serializable) availableWheels);
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "wheel_choice_dialog");
	}

	@Override
	public void onConnectionChanged(int connectionState, boolean isConnected) {
		refreshNavigationDrawer();
	}

	@Override
	public void onGroupUsersKey() {
		openGroupDetail();
	}

	@Override
	public void onAudioMenuKey() {
		// Opens the settings activity straight at submenu 4, and only when that feature check
		// passes.
		if (ZenbeVelSettingsActivity.isFeature110Supported()) {
			Intent i = new Intent(this, ZenbeVelSettingsActivity.class);
			i.putExtra("submenu", 4);
			startActivity(i);
		}
	}

	@Override
	public void onMutedChanged(boolean isMuted) {
		switchesGroup.onMutedChanged(isMuted);
	}

	@Override
	protected void setBadgeCount(String text) {
		// The header text goes to the display that matches the current channelFlipper page.
		if (isChannelPageShown()) {
			upperDisplay.setHeaderText(text);
		} else {
			lowerDisplay.setHeaderText(text);
		}
	}

	@Override
	public void onPingLevel(int level) {
		led.setColorIndex(level);
		channelIndicator.setQualityLed(level);
	}

	@Override
	public void onDrawerItemSelected(int drawerSelection) {
		drawerLayout.closeDrawer(Gravity.LEFT);
		this.selectedItem = drawerSelection;
	}

	@Override
	public void onGroupUpdated(int groupId, boolean dualWatchOn, boolean confirmed) {
		// Shows a toast only when the server confirms dual watch on for a group still found. The
		// switches are updated in every case.
		if (dualWatchOn && confirmed) {
			Group firstGroup = GroupManager.getInstance().findGroup(groupId);
			if (firstGroup != null) {
				Toast.makeText(this, String.format(getString(R.string.dualwatch_activated), firstGroup.groupName), Toast.LENGTH_SHORT).show();
			}
		}
		this.switchesGroup.onGroupUpdated(groupId, dualWatchOn, confirmed);
	}

	@Override
	public void onRemoteStateChanged(boolean channelPowered, boolean trEnabled) {
		// Re-evaluates the knob pulse because the remote state may change what TalkManager reports
		// as talking.
		pttButton.setAlarm(channelPowered, trEnabled);
		updateTalkPulse();
	}

	@Override
	public void onCallRequested(int callId, int userId) {
		showCallRequestDialog(callId, userId);
	}

	@Override
	public void onOtherListLoaded(List<DualWatchManager.GroupEntry> others) {
		channelIndicator.setChannelList(others);
	}

	@Override
	public void onBatteryLevel(int batteryLevel) {
		refreshNavigationDrawer();
	}

	@Override
	public void onActiveChanged(boolean isActive) {
		refreshNavigationDrawer();
	}

	@Override
	public void onGroupsUpdated(List<DualWatchManager.GroupEntry> groups, boolean animate) {
		groupList.setGroups(groups, animate);
	}

	@Override
	public void onSecondaryGain(float gain) {
		knobsGroup.onSecondaryGain(gain);
	}

	public void onKnobIndexChanged() {
		MapFragment mapFragment = getMapFragment();
		if (mapFragment != null)
			mapFragment.moveCameraToTarget(false);
	}

	@Override
	public void onPartnerChanged(boolean locked) {
		// Refreshes the online-count badge, and while locked it stops the user from changing the
		// knobs and switches.
		setBadgeCount(formatPositiveInt(TalkManager.getInstance().getOnlineCount()));
		channelIndicator.invalidate();
		knobsGroup.setInteractive(!locked);
		switchesGroup.setInteractive(!locked);
	}

	@Override
	public void onGroupSelected(int index, boolean notify) {
		groupList.layoutRows(notify);
	}

	@Override
	public void onSerial(String name) {
		refreshNavigationDrawer();
	}

	@Override
	public void onVolumeIndex(int index) {
		// The map radius and radar range come from the manager's volume step and the distance
		// meter from its gain. Only the knobs group receives the raw index.
		int volumeStep = DualWatchManager.getInstance().getVolumeStep();
		float gain = DualWatchManager.getInstance().getGainForVolume();
		MapFragment mapFragment = getMapFragment();
		if (mapFragment != null)
			mapFragment.setRadiusMeters(volumeStep);
		radar.setRange(volumeStep);
		meters.setDistanceValue(gain);
		knobsGroup.onVolumeIndex(index);
	}

	@Override
	public void onDismissed() {
		// Called when the spot dialog is dismissed, so the battery-optimization request follows
		// it.
		requestBatteryOptimizationExemption();
	}

	public void onEnableFailed() {
		showNoGpsMessage(true);
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes the back press first, so the activity only closes once the drawer
		// is shut.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar image is kept so onResume and onPause can attach and release the advert
		// on it.
		actionBarImage = (ImageView)setupActionBar(true).findViewById(R.id.actionBarImage);
		MainApp.getInstance().setMainScreenReached(true);
		MidlandClient.getInstance().addListener(midlandListener);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		drawerLayout = ((DrawerLayout)findViewById(R.id.mainLayout));
		drawerToggle = new MainDrawerToggle(this, this, drawerLayout, R.string.audio_bluetooth_keep_open_key, R.string.close);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerLayout.setDrawerListener(drawerToggle);
		handler = new Handler();
		radar = (Radar)findViewById(R.id.radar);
		radar.setClickListener(this);
		lowerDisplay = (PixelDisplay)findViewById(R.id.upperDisplay);
		positionSelector = (ThreePositionSelector)findViewById(R.id.positionSelector);
		positionSelector.setListener(new ThreePositionSelector.PositionListener() {
			@Override
			public void onPositionChanged(int newPosition) {
				changePage(MainActivity.this, newPosition);

			}
		});
		channelFlipper = (ViewFlipper)findViewById(R.id.channelFlipper);
		viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
		// Meters
		meters = (Meters) findViewById(R.id.meters);
		channelIndicator = (ChannelIndicator) findViewById(R.id.channelIndicator);
		pttButton = (VintagePTT) findViewById(R.id.vintagePtt);
		pttButton.setDraggable(true);
		switchesGroup = (SwitchesGroup) findViewById(R.id.switchGroup);
		knobsGroup = (KnobsGroup)findViewById(R.id.knobsGroup);
		autoMicImage = (ImageView) findViewById(R.id.imageViewAutoMic);

		led = (PixelLed) findViewById(R.id.led);
		pixelMeter = (PixelMeter) findViewById(R.id.meter);
		groupList = (PixelGroupList) findViewById(R.id.display);
		scrollbar = (PixelScrollbar) findViewById(R.id.scrollbar);
		upperDisplay = (PixelDisplay) findViewById(R.id.upper_text);
		// Each pixel canvas reports its grid size back to onGridSizeChanged, which sets its
		// viewport.
		led.setSizeListener(this);
		pixelMeter.setSizeListener(this);
		groupList.setSizeListener(this);
		scrollbar.setSizeListener(this);
		upperDisplay.setSizeListener(this);
		lowerDisplay.setSizeListener(this);
		groupList.setListener(this);
		privatePtt = (VintagePTT) findViewById(R.id.private_ptt_button);
		privatePtt.setHighlightRes(R.drawable.console_gruppi_button_hilight_on);
		privatePtt.setButtonRes(R.drawable.console_gruppi_button_pressed, R.drawable.console_gruppi_button_released);

		channelKnob = (InfiniteKnob)findViewById(R.id.knobChannel);
		channelKnob.setNotifyRedraw(true);
		channelKnob.setSelectedIndex(0);
		channelKnob.setPositionImages(IconIds.channelKnobIds);
		// All sizes below scale with the screen width in pixels. For example, a width of 1080
		// gives a bar height of 113, a channel row of 337, a knob of 345 and a private PTT of 237.
		channelKnob.setKnobListener(new VolumeKnobListener(this));
		// Evaluate proportions
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		float w = (float) displayMetrics.widthPixels;
		int barHeight = (int) (0.105f * w);
		int channelHeight = (int) (0.3125f * w);
		int knobDiameter = (int) (0.32f * w);
		int privatePhoneHeight = (int) (0.22f * w);


		LinearLayout firstRow = (LinearLayout) findViewById(R.id.firstRowContainer);
		ViewGroup.LayoutParams p = firstRow.getLayoutParams();
		p.height = channelHeight;
		firstRow.setLayoutParams(p);

		ViewGroup.LayoutParams pf = channelFlipper.getLayoutParams();
		// The channel flipper covers the channel row plus the knob, for example 337 + 345 = 682 at
		// a width of 1080.
		pf.height = channelHeight + knobDiameter;
		channelFlipper.setLayoutParams(pf);

		ViewGroup.LayoutParams pk = channelKnob.getLayoutParams();
		pk.height = knobDiameter;
		// The width keeps the knob image's aspect ratio. For example, 345 / 1.1238939 gives 306
		// after truncation, and the private PTT gets 237 / 1.2275132 = 193.
		pk.width = (int) (knobDiameter / 1.1238939f);
		channelKnob.setLayoutParams(pk);

		ViewGroup.LayoutParams pmain = positionSelector.getLayoutParams();
		pmain.height = barHeight;
		positionSelector.setLayoutParams(pmain);

		ViewGroup.LayoutParams plp = privatePtt.getLayoutParams();
		plp.height = privatePhoneHeight;
		plp.width = (int) (privatePhoneHeight / 1.2275132f);
		privatePtt.setLayoutParams(plp);

		padLeft = 0.028f * w;

		ViewGroup.LayoutParams pau = autoMicImage.getLayoutParams();
		// Uses padLeft before the minimum is applied. At a width of 1080 this gives (1080 - 60.48)
		// / 4 / 0.773, which is about 329.
		pau.width = (int) ((w - padLeft * 2.0f) / 4.0f / 0.773f);
		autoMicImage.setLayoutParams(pau);

		// add padding to display text
		if (padLeft < 20) {
			padLeft = 20f;
		}
		padTop = 0.036f * w;
		if (padTop < 30) {
			padTop = 30f;
		}
		padRight = 0.037f * w;
		if (padRight < 30) {
			padRight = 30f;
		}

		vintagePadLeft = 0.009f * w;
		vintagePadTop = 0.032f * w;
		// At a width of 1080 this gives 34.56, which is raised to 38.
		if (vintagePadTop < 38) {
			vintagePadTop = 38f;
		}

		vintagePadBottom = w * 0.006f;

		firstRow.setPadding((int) padLeft, (int) padTop, (int) padRight, 0);
		pttButton.setPadding((int) vintagePadLeft,(int) vintagePadTop, 0, (int) vintagePadBottom);

		// On recreation the fragment manager restores the map fragment, so it is added only on a
		// fresh start, with the tag getMapFragment looks up.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment mapFragment = new MapFragment();
			Bundle args = new Bundle();
			args.putBoolean("full_screen", false);
			mapFragment.setArguments(args);
			ft.replace(R.id.fragmentMap, mapFragment, "mapfragment").commit();
		}
		if (savedInstanceState == null) {
			currentPage = 1;
		} else {
			currentPage = savedInstanceState.getInt("index", 1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the onResume registrations so no callback reaches the widgets while the activity
		// is in the background.
		midlandListener.pause();
		radar.stopUpdates();
		lowerDisplay.setListener(null);
		upperDisplay.setListener(null);
		switchesGroup.setListener(null);
		knobsGroup.setListener(null);
		// Reports the headset as off while the screen is not in front. onResume sends the real
		// value again.
		DualWatchManager.getInstance().sendHeadsetState(false);
		handler.removeCallbacks(zenbeVelRunnable);
		try {
			unregisterReceiver(gaiaReceiver);
		} catch (Exception e) {
			// receiver was not registered
		}
		// Stops any blink so a paused screen is not left toggling the PTT.
		stopBlink();
		DualWatchManager.getInstance().removeListener(this);
		TalkManager.getInstance().removeListener(talkStateListener);
		if (actionBarImage != null) {
			AdvertManager.getInstance().release();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pulse is cancelled here and not in onPause. The MidlandClient listener added in
		// onCreate is removed here as well.
		handler.removeCallbacks(pulseRunnable);
		MidlandClient.getInstance().removeListener(midlandListener);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerToggle.syncState();
		if (hasPermission("android.permission.READ_CONTACTS")) {
			MainApp.getInstance().sendContacts();
		}
		requestBatteryOptimizationExemption();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Adds the listeners again in the reverse role of onPause, then applies the saved page to
		// both the flipper and the selector.
		midlandListener.resume();
		DualWatchManager.getInstance().addListener(this);
		AppUtils.registerAppReceiver(this, gaiaReceiver, "gaia_event");
		viewFlipper.setDisplayedChild(currentPage);
		positionSelector.setPosition(currentPage);
		radar.startUpdates();
		lowerDisplay.setListener(this);
		upperDisplay.setListener(this);
		switchesGroup.setListener(this);
		knobsGroup.setListener(this);
		// The talk listener and the headset state are used only when location is on. Otherwise the
		// user is told and DualWatchManager is disabled.
		if (MainApp.getInstance().isLocationEnabled()) {
			TalkManager.getInstance().addListener(talkStateListener);
			DualWatchManager.getInstance().sendHeadsetState(!DualWatchManager.getInstance().isGroupMode());
		} else {
			showNoGpsMessage(false);
			DualWatchManager.getInstance().setEnabled(false);
		}
		if (actionBarImage != null) {
			AdvertManager.getInstance().attach(this, actionBarImage);
		}
		refreshNavigationDrawer();
		// The dialog is posted, not shown inline, so it opens after onResume returns. onPause
		// cancels it if it is still pending.
		if (preferences.isZenbevelSpot()) {
			handler.post(zenbeVelRunnable);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate under the same key.
		outState.putInt("index", currentPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onGroupModeChanged(boolean isGroupMode) {
		// Group mode shows channelFlipper child 0 and non-group mode shows child 1, sliding in the
		// same direction rule as changePage.
		int index = !isGroupMode ? 1 : 0;
		if (index != currentChannelPage) {
			if (index < currentChannelPage) {
				channelFlipper.setInAnimation(this, R.anim.from_left);
				channelFlipper.setOutAnimation(this, R.anim.to_right);
			} else {
				channelFlipper.setInAnimation(this, R.anim.from_right);
				channelFlipper.setOutAnimation(this, R.anim.to_left);
			}
			currentChannelPage = index;
			channelFlipper.setDisplayedChild(index);
		}
		switchesGroup.onGroupModeChanged(isGroupMode);
		MapFragment mapFragment = getMapFragment();
		if (mapFragment != null) {
			mapFragment.setGroupModeActive(DualWatchManager.getInstance().isGroupModeActive());
		}
	}

	public void setScrollRatio(float ratio) {
		scrollbar.setRatio(ratio);
	}

	public void setScrollPosition(float position) {
		scrollbar.setPosition(position);
	}

	@Override
	public void onPrimaryGain(float gain) {
		knobsGroup.onPrimaryGain(gain);
	}

	@Override
	public void onEnabledChanged(boolean isEnabled) {
		// Only a disable stops the blink. Every widget's power or active flag then follows the new
		// state.
		if (!isEnabled) {
			stopBlink();
		}
		switchesGroup.onEnabledChanged(isEnabled);
		knobsGroup.setAllHighlights(isEnabled);
		pttButton.setPowered(isEnabled);
		channelIndicator.setPowered(isEnabled);
		channelKnob.setPowered(isEnabled);
		meters.setPowered(isEnabled);
		upperDisplay.setActive(isEnabled);
		lowerDisplay.setActive(isEnabled);
		groupList.setActive(isEnabled);
		led.setActive(isEnabled);
		scrollbar.setActive(isEnabled);
		privatePtt.setPowered(isEnabled);
	}

	@Override
	public void onTalkRequested() {
		// Cycles the selector through positions 0, 1 and 2. For example, from position 2 it goes
		// to (2 + 1) % 3 = 0.
		int nextPosition = (positionSelector.getPosition() + 1) % 3;
		positionSelector.setPosition(nextPosition);
	}

	@Override
	public void onConnectionChanged(int level) {
		// The connection level goes to the LED on the channel page and to the channel indicator
		// otherwise.
		if (isChannelPageShown()) {
			led.setState(level);
		} else {
			channelIndicator.setTrState(level);
		}
	}

	@Override
	public void onRecordingChanged(boolean active) {
		led.setBlink(active);
		channelIndicator.setGsState(active);
	}

	@Override
	public void onStarted() {
		showLowBatteryDialog();
	}

	@Override
	public void onWheelSelected(long wheelId) {
		// wheelId is narrowed to int, so values beyond the int range wrap.
		MidlandClient.getInstance().send(501, (int) wheelId, -1, null);
	}

	@Override
	public void onUserAllowed(boolean active, boolean blink) {
		// Always stops a running blink first, so at most one blink chain is ever posted.
		stopBlink();
		if (active) {
			pttButton.setActive(true);
		} else if (blink) {
			handler.post(blinkRunnable);
		} else {
			pttButton.setActive(false);
		}
	}

	@Override
	public void onGridSizeChanged(PixelCanvas canvas, int width, int height) {
		// Viewports are derived from the grid size. For example, width 100 and height 40 give a
		// meter limit of 58 and 33 and an LED top of 18, so the meter gets (9, 31, 60, 39), the
		// LED (9, 18, 33, 33) and the group list (9, 6, 98, 15).
		int meterWidthLimit = (int) (width * 0.58f);
		int meterHeightLimit = height - 7;
		int ledY = meterHeightLimit - 13 - 2;

		// Compares by reference to tell which of the six canvases reported its size.
		if (canvas == pixelMeter) {
			pixelMeter.setViewport(9, meterHeightLimit - 2, meterWidthLimit + 2, height - 1);
		} else if (canvas == scrollbar) {
			scrollbar.setViewport(9, 1, width - 2, 4);
		} else if (canvas == led) {
			led.setViewport(9, ledY, 33, meterHeightLimit);
			led.drawGlyph(1, 0, 2);
			led.drawGlyph(2, 8, 3);
			led.drawGlyph(3, 16, 4);
			
		} else if (canvas == groupList) {
			groupList.setViewport(9, 6, width - 2, ledY - 3);
		} else if (canvas == upperDisplay) {
			upperDisplay.setViewport(2, 0, 9, height - 1);
			// The badge is redrawn once a display has a grid, because text set earlier had no
			// viewport to draw into.
			setBadgeCount(formatPositiveInt(TalkManager.getInstance().getOnlineCount()));
		} else if (canvas == lowerDisplay) {
			lowerDisplay.setViewport(1, 0, width, height - 1);
			setBadgeCount(formatPositiveInt(TalkManager.getInstance().getOnlineCount()));
		}
	}

	/**
	 * Closes the low-battery dialog that onStarted shows.
	 */
	public void onStopped() {
		dismissLowBatteryDialog();
	}

	@Override
	protected void onPingTimeReceived(double millis) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
