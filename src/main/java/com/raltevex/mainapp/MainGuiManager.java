/*
 * Turns two broadcasts into icon changes: onReceive reads the state extra for a matching action
 * and passes it to updateIcons with null for the other icon, so each broadcast changes at most one
 * icon. A state value outside the listed cases leaves its icon as it was.
 */
package com.raltevex.mainapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.raltevex.cbip.R;

/**
 * Broadcast receiver for "bt_button_action" and "bt_headset_action", showing their states on the
 * button and headset icons it is given; any other action is ignored.
 */
public class MainGuiManager extends BroadcastReceiver
{
    private final ImageView buttonIcon, headsetIcon;

    public MainGuiManager(ImageView buttonIcon, ImageView headsetIcon) {
        this.buttonIcon = buttonIcon;
        this.headsetIcon = headsetIcon;
    }

    /**
     * Button states 1000, 1001 and 1002 each set one drawable and drop any click listener; headset
     * states 1 and 2 set the same drawable, and 0 sets the gray one.
     */
    private void updateIcons(Integer buttonstate, Integer headstate) {
        if (buttonstate != null) {
            switch (buttonstate.intValue()) {
                case 1001:
                    buttonIcon.setImageResource(R.drawable.bluetooth_battery);
                    buttonIcon.setOnClickListener(null);
                    break;
                case 1000:
                    buttonIcon.setImageResource(R.drawable.bluetooth_gray);
                    buttonIcon.setOnClickListener(null);
                    break;
                case 1002:
                    buttonIcon.setImageResource(R.drawable.bluetooth);
                    buttonIcon.setOnClickListener(null);
                    break;
            }
        }
        if (headstate != null) {
            switch (headstate.intValue()) {
                case 1:
                    headsetIcon.setImageResource(R.drawable.cuffie);
                    break;
                case 0:
                    headsetIcon.setImageResource(R.drawable.cuffie_gray);
                    break;
                case 2:
                    headsetIcon.setImageResource(R.drawable.cuffie);
                    break;
            }
        }
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        if (intent.getAction().equals("bt_button_action")) {
            // A broadcast without the extra counts as 1000, which shows the gray button icon; a
            // missing headset extra likewise gives 0 and the gray headset icon.
            int buttonValue = intent.getIntExtra("statebutton", 1000);
            this.updateIcons(buttonValue, null);
            return;
        }
        if (intent.getAction().equals("bt_headset_action")) {
            int headsetValue = intent.getIntExtra("stateheadset", 0);
            this.updateIcons(null, headsetValue);
            return;
        }
    }

}
