package com.raltevex.mainapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.raltevex.cbip.R;

/**
 * Broadcast receiver for "bt_button_action" and "bt_headset_action"; any other action is ignored.
 */
public class MainGuiManager extends BroadcastReceiver
{



    private void updateIcons(Integer buttonstate, Integer headstate) {
        if (buttonstate != null) {
            switch (buttonstate.intValue()) {
                case 1001:
                    ((ImageView) null).setImageResource(R.drawable.bluetooth_battery);
                    ((ImageView) null).setOnClickListener((View.OnClickListener) null);
                    break;
                case 1000:
                    ((ImageView) null).setImageResource(R.drawable.bluetooth_gray);
                    ((ImageView) null).setOnClickListener((View.OnClickListener) null);
                    break;
                case 1002:
                    ((ImageView) null).setImageResource(R.drawable.bluetooth);
                    ((ImageView) null).setOnClickListener((View.OnClickListener) null);
                    break;
            }
        }
        if (headstate != null) {
            switch (headstate.intValue()) {
                case 1:
                    ((ImageView) null).setImageResource(R.drawable.cuffie);
                    break;
                case 0:
                    ((ImageView) null).setImageResource(R.drawable.cuffie_gray);
                    break;
                case 2:
                    ((ImageView) null).setImageResource(R.drawable.cuffie);
                    break;
            }
        }
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        if (intent.getAction().equals("bt_button_action")) {
            // A missing extra is treated as state 1000.
            int buttonValue = intent.getIntExtra("statebutton", 1000);
            this.updateIcons(buttonValue, null);
            return;
        }
        if (intent.getAction().equals("bt_headset_action")) {
            // A missing extra is treated as state 0.
            int headsetValue = intent.getIntExtra("stateheadset", 0);
            this.updateIcons(null, headsetValue);
            return;
        }
    }

}
