/*
 * Drawer toggle that holds back menu actions until the drawer has fully closed. MainActivity
 * stores the chosen entry in selectedItem, onDrawerClosed acts on it, and onDrawerOpened resets it
 * to -1 so that a close with no choice does nothing. Codes 100 to 106, 110 and 111 open screens.
 * Code 107 writes a plain text device report into the app's files directory and hands it to a mail
 * app as an attachment through a FileProvider.
 */
package com.raltevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import app.contact.Contact;
import app.contact.GroupManager;
import app.media.util.AppUtils;
import com.raltevex.cbip.R;
import com.raltevex.countries.AdditionalLanguageActivity;
import com.raltevex.countries.Country;
import com.raltevex.countries.CountryLookup;
import com.raltevex.dualwatch.DualWatchActivity;
import com.raltevex.mainapp.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

class MainDrawerToggle extends ActionBarDrawerToggle {

    final MainActivity mainActivity;

    MainDrawerToggle(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, int openRes, int closeRes) {
        super(activity, drawerLayout, openRes, closeRes);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Any value not listed, including -1, matches no case and does nothing.
        switch (mainActivity.selectedItem) {
            case 100:
                mainActivity.openActivity(mainActivity, ContactActivity.class);
                break;

            case 101:
                mainActivity.openGroupDetail();
                break;

            case 102:
                mainActivity.openActivity(mainActivity, BlacklistActivity.class);
                break;

            case 103:
                mainActivity.openActivity(mainActivity, DualWatchActivity.class);
                break;

            case 104:
                mainActivity.openActivity(mainActivity, AdditionalLanguageActivity.class);
                break;

            case 105:
                mainActivity.startActivity(new Intent(mainActivity, ZenbeVelSettingsActivity.class));
                break;

            case 106:
                mainActivity.openActivity(mainActivity, SettingsActivity.class);
                break;

			case 110:
                mainActivity.openActivity(mainActivity, AddGroupsActivity.class);
                break;
				
			case 111:
				mainActivity.openActivity(mainActivity, EditGroupsActivity.class);
                break;
            case 107:
                Activity context = mainActivity;
                MainApp mainApp = MainApp.getInstance();

                // The report always uses the same path and is deleted first, so a failed run
                // cannot leave an older report behind to be attached.
                File file = new File(mainApp.getFilesDir() + "/info.cbtalk");
                if (file.exists()) {
                    file.delete();
                }

                try {
                    // getDeviceInfo must return at least six semicolon-separated fields, read in
                    // order as platform, build, manufacturer, model, app version and version code;
                    // "a;b;c;d;e;f" gives six lines. Fewer fields throw inside this try, and the
                    // file is then deleted below.
                    String[] devInfo = mainApp.getDeviceInfo().split(";");

                    final StringBuilder infoBuilder = new StringBuilder();
                    infoBuilder.append("Platform: ");
                    infoBuilder.append(devInfo[0]).append("\n");

                    infoBuilder.append("Build: ");
                    infoBuilder.append(devInfo[1]).append("\n");

                    infoBuilder.append("Manufacter: ");
                    infoBuilder.append(devInfo[2]).append("\n");

                    infoBuilder.append("Model: ");
                    infoBuilder.append(devInfo[3]).append("\n");

                    infoBuilder.append("App version: ");
                    infoBuilder.append(devInfo[4]).append("\n");

                    infoBuilder.append("VersionCode: ");
                    infoBuilder.append(devInfo[5]).append("\n");

                    long userId = GroupManager.getInstance().getUserId();
                    // User, ZenbeVel and version lines are added only for a positive user id.
                    if (userId > 0) {
                        infoBuilder.append("User ID: ");
                        infoBuilder.append(userId).append("\n");

                        boolean hdDm = GroupManager.getInstance().hasDmSerial();
                        infoBuilder.append("ZenbeVel: ");
                        infoBuilder.append(hdDm ? "YES" : "NO").append("\n");

                        if (hdDm) {
                            infoBuilder.append("ZenbeVel Version: ");
                            infoBuilder.append(GroupManager.getInstance().getDmVersion()).append("\n");
                        }
                    }


                    String connectionType = AppUtils.getNetworkType(mainApp);
                    infoBuilder.append("Connection: ");
                    infoBuilder.append(connectionType).append("\n");

                    // Read in its own try so that a failing telephony lookup cannot abort the
                    // report; if the name stays null, the operator line is left out.
                    String netOperator = null;
                    try {
                        TelephonyManager mTelephonyManager;
                        mTelephonyManager = (TelephonyManager) mainApp.getSystemService(Context.TELEPHONY_SERVICE);
                        netOperator = mTelephonyManager.getNetworkOperatorName();
                    } catch (Exception e) {
                    }

                    if (netOperator != null) {
                        infoBuilder.append("Network Operator: ");
                        infoBuilder.append(netOperator).append("\n");
                    }

                    // try-with-resources closes the stream; getBytes uses the platform default
                    // charset.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(infoBuilder.toString().getBytes());
                    }
                } catch (Exception e) {
                    // Any failure while building or writing removes a partly written file, which
                    // also skips the send step below.
                    e.printStackTrace();
                    file.delete();
                }

                // A missing file means the write never happened or failed, so no intent is sent.
                if (!file.exists()) {
                    file = null;
                }

                if (file != null) {
                    // ACTION_SEND_MULTIPLE with EXTRA_STREAM as a list is used even though only
                    // one file is attached.
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

                    // The country name is appended to the subject only when both the self user and
                    // its country are found.
                    String subject = "CBTalk";
                    Contact selfUser = GroupManager.getInstance().getSelfUser();
                    if (selfUser != null) {
                        Country foundCountry = CountryLookup.findCountry(context,selfUser.getCountryId());
                        if (foundCountry != null)
                            subject = "CBTalk" + " " + foundCountry.name;
                    }

                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    ArrayList<Parcelable> eFileUris = new ArrayList<>();
                    // The file sits in private app storage, so it is shared as a content URI whose
                    // authority comes from the file_provider string; that authority and path must
                    // be configured for the app's FileProvider, or getUriForFile throws.
                    eFileUris.add(FileProvider.getUriForFile(
                            context, context.getString(R.string.file_provider), file));
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, eFileUris);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        // If no app can handle the send, the exception is only printed.
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Reset each time the drawer opens, so onDrawerClosed acts only on an entry picked while
        // the drawer was open this time.
        mainActivity.selectedItem = -1;
    }

}
