/*
 * Builds the five-switch panel, gives each switch its own DualWatchManager listener, and, as a
 * StatusListener, copies manager state back into the switches' checked and powered flags. The
 * switches never change themselves on click, so these callbacks are what make a toggle visible.
 * The power switch gates the other four: onEnabledChanged powers them, and only powered switches
 * react to clicks.
 */
package com.raltevex.widget.vintage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.dualwatch.StatusListener;

/**
 * Vintage-style group of five switches.
 */
public class SwitchesGroup extends SwitchGroupBase implements StatusListener {

    private Switch channelSwitch;
    private Switch wheelSwitch;
    private Switch cbSwitch;
    private Switch muteSwitch;
    private Switch onSwitch;

    public SwitchesGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        //inflate
        LayoutInflater.from(context).inflate(R.layout.switches_group, this);
        //register submodules

        channelSwitch = findViewById(R.id.switchChannel);
        channelSwitch.setListener(new ChannelSwitchListener(this));

        wheelSwitch = findViewById(R.id.switchWheel);
        // Locked off: the wheel, CB and mute switches light their border only when checked, while
        // the channel switch lights whenever ready.
        wheelSwitch.setLockedOff(true);
        wheelSwitch.setListener(new WheelSwitchListener(this));

        cbSwitch = findViewById(R.id.switchCB);
        cbSwitch.setLockedOff(true);
        cbSwitch.setListener(new CbSwitchListener(this));

        muteSwitch = findViewById(R.id.switchMute);
        muteSwitch.setLockedOff(true);
        muteSwitch.setListener(new MuteSwitchListener(this));

        onSwitch = findViewById(R.id.switchOn);
        // Powered from the start, since it must accept clicks before anything is enabled; the
        // other four stay unpowered until onEnabledChanged(true).
        onSwitch.setPowered(true);
        onSwitch.setListener(new PowerSwitchListener(this));

    }

    @Override
    public void onNotified(boolean isRepeated) {
        wheelSwitch.setChecked(isRepeated);
    }

    @Override
    public void onMutedChanged(boolean isMuted) {
        muteSwitch.setChecked(isMuted);
    }

    @Override
    public void setListener(GroupListener callback) {
        this.listener = callback;
    }

    /**
     * Overrides the active flag of all five switches, the power switch included, until the next
     * onEnabledChanged resets the power switch.
     */
    public void setAllActive(boolean active) {
        channelSwitch.setActive(active);
        wheelSwitch.setActive(active);
        cbSwitch.setActive(active);
        muteSwitch.setActive(active);
        onSwitch.setActive(active);
    }

    public void setWheelPowered(boolean powered) {
        wheelSwitch.setPowered(powered);
    }

    /**
     * Only cbEnabled is used here; the wheel switch follows onNotified instead.
     */
    @Override
    public void onGroupUpdated(int index, boolean cbEnabled, boolean isRepeated) {
        cbSwitch.setChecked(cbEnabled);
    }

    @Override
    public void onGroupModeChanged(boolean groupMode) {
        channelSwitch.setChecked(groupMode);
    }

    /**
     * Disabling keeps the power switch powered, so it still takes clicks, but makes it inactive,
     * so its border goes dark; the other four stop reacting to clicks.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        onSwitch.setChecked(enabled);
        onSwitch.setActive(enabled);
        cbSwitch.setPowered(enabled);
        channelSwitch.setPowered(enabled);
        wheelSwitch.setPowered(enabled);
        muteSwitch.setPowered(enabled);
    }
}
