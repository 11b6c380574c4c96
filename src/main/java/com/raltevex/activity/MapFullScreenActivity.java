/*
 * Hosts a map fragment in a title-less, full-screen window and drives a pixel display above it
 * with three text areas. The main text comes from the talk state (talker name and active state),
 * the header from the online count or badge text, and the footer from the current group name. The
 * talk listener, the dual-watch listener and the display's key listener are added in onResume and
 * removed in onPause, so updates from them stop while the activity is paused. The first header and
 * footer text is written in onGridSizeChanged, once the display reports its grid size.
 */
package com.raltevex.activity;

import app.contact.Group;
import app.contact.GroupManager;
import app.group.MapFragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.mainapp.dualwatch.DualWatchListener;
import com.raltevex.mainapp.dualwatch.DualWatchManager;
import com.raltevex.widget.vintage.pixel.PixelCanvas;
import com.raltevex.widget.vintage.pixel.PixelDisplay;

import java.util.List;

/**
 * Full-screen map host. The pixel display shows the talker name, a header (online count or badge
 * text) and a footer (current group name). Listeners are attached only while resumed.
 */
public class MapFullScreenActivity extends BaseActivity
        implements PixelCanvas.SizeListener, GroupUsersKeyListener, DualWatchListener {

    private PixelDisplay pixelDisplay;

    @Override
    public void onWheelSelected(int wheelId) {
        // Refreshes the footer from the current group after a wheel is selected.
        showGroupName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map_full);

        pixelDisplay = findViewById(R.id.mapFullDisplay);
        // The size listener is set once for the activity's lifetime, unlike the key listener,
        // which is attached only between onResume and onPause.
        pixelDisplay.setSizeListener(this);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores the map fragment already in the container, and adding another would replace it
        // with a fresh instance.
        if (savedInstanceState == null) {
            FragmentManager ft = getFragmentManager();
            FragmentTransaction fragmentTransaction = ft.beginTransaction();
            MapFragment fragment = new MapFragment();
            Bundle bundle = new Bundle();
            // The argument tells the MapFragment that it is hosted full screen.
            bundle.putBoolean("full_screen", true);
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragmentContainer, fragment, "mapfragment").commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume exactly. A listener left on a singleton would keep this activity
        // referenced and deliver callbacks to it while it is paused.
        TalkManager.getInstance().removeListener(mapUpdateListener);
        DualWatchManager.getInstance().removeListener(this);
        pixelDisplay.setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalkManager.getInstance().addListener(mapUpdateListener);
        DualWatchManager.getInstance().addListener(this);
        pixelDisplay.setListener(this);
    }

    @Override
    public void onGroupUsersKey() {
        openGroupDetail();
    }

    /**
     * Rewrites the main text on every talk state change. It reads name and active state from the
     * TalkManager singleton and ignores the passed talkState.
     */
    private TalkManager.TalkStateListener mapUpdateListener = new TalkManager.TalkStateListener() {
        @Override
        public void onStateChanged(TalkManager.TalkState talkState) {
            pixelDisplay.setMainText(TalkManager.getInstance().getTalkerName(), TalkManager.getInstance().getActiveState());
        }
    };

    @Override
    public void onGridSizeChanged(PixelCanvas view, int columns, int rows) {
        // The viewport starts at column 1 and spans one row fewer than the grid, e.g. a 40x10 grid
        // gives setViewport(1, 0, 40, 9).
        pixelDisplay.setViewport(1, 0, columns, rows - 1);
        showGroupName();
        String onlineCount = formatPositiveInt(TalkManager.getInstance().getOnlineCount());
        // The header shows the online count until badge text or a partner change overwrites it.
        pixelDisplay.setHeaderText(onlineCount);
    }

    private void showGroupName() {
        // With no current group the footer keeps whatever text it last had.
        Group currentGroup = GroupManager.getInstance().getCurrentGroup();
        if (currentGroup != null) {
            pixelDisplay.setFooterText(currentGroup.groupName);
        }
    }

    /**
     * Badge text shares the header with the online count, so whichever was set last is shown.
     */
    @Override
    protected void setBadgeCount(String pendingFriendsText) {
        pixelDisplay.setHeaderText(pendingFriendsText);
    }

    @Override
    public void onPartnerChanged(boolean partnerDetected) {
        // A partner change refreshes the header with the online count, replacing any badge text
        // shown there.
        String onlineCount = formatPositiveInt(TalkManager.getInstance().getOnlineCount());
        pixelDisplay.setHeaderText(onlineCount);
    }

    @Override
    public void onCallRequested(int callId, int userId) {
        showCallRequestDialog(callId, userId);
    }

    @Override
    public void onStarted() {
        showLowBatteryDialog();
    }

    //region Remaining listener methods.

    @Override
    public void onConnectionChanged(int connectionState) {
    }

    @Override
    public void onPingLevel(int channel) {
    }

    @Override
    public void onRecordingChanged(boolean recording) {
    }

    @Override
    public void onRefreshRequested() {
    }

    @Override
    public void onOtherListLoaded(List<DualWatchManager.GroupEntry> list) {
    }

    @Override
    public void onGroupsUpdated(List<DualWatchManager.GroupEntry> list, boolean force) {
    }

    @Override
    public void onGroupSelected(int id, boolean fromOtherList) {
        // The only dual-watch group callback here with an effect; it refreshes the footer to the
        // newly current group.
        showGroupName();
    }

    @Override
    public void onWheelsLoaded(List<Group> wheels) {
    }

    @Override
    public void onTalkRequested() {
    }

    @Override
    public void onLevelChanged(float volume) {
    }

    @Override
    public void onUserAllowed(boolean enabled, boolean pendingPass) {
    }

    @Override
    public void onRemoteStateChanged(boolean enabled, boolean available) {
    }

    //endregion
}
