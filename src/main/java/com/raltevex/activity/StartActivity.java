/*
 * Start screen that sends the device registration. If the main screen was already reached, it
 * returns to main at once. Otherwise it shows the logo, attaches midlandListener and checks Google
 * Play services, then the location settings. Once the settings are satisfied, either directly or
 * after the resolution dialog, sendRegistration sends message 801 and usually requests 1072.
 * Server updates arriving through midlandListener then open a profile screen, show an error dialog
 * or go to main. The listener is added in onCreate and removed in onDestroy, and registered and
 * unregistered in onResume and onPause.
 */
package com.raltevex.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.media.util.RegistrationData;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.TalkManager;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends ManagedActivity implements ResultCallback, GoogleApiClient.ConnectionCallbacks {
    private GoogleApiClient googleApiClient;
    private String additionalMessage;
    /**
     * Set when the 223344 result returns cancelled. After that, sendRegistration still sends 801
     * and notifies MainApp, but skips request 1072.
     */
    private boolean registrationCancelled = false;

    /**
     * Sends the public, private and temporary values of RegistrationData.
     * MainApp.onRegistrationSent runs even if building the JSON failed and nothing was sent.
     */
    private void sendRegistration() {
        RegistrationData registrationData = new RegistrationData(this);
        JSONObject data = new JSONObject();
        try {
            data.put("public", registrationData.getPublic());
            data.put("private", registrationData.getPrivate());
            data.put("temporary", registrationData.getTemporary());
            MidlandClient.getInstance().send(801, 0, 0, data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MainApp.getInstance().onRegistrationSent();
        if (!registrationCancelled) {
            MidlandClient.getInstance().request(1072);
        }
    }

    /**
     * If Play services is unavailable, an error dialog is shown and this path sends no
     * registration. Otherwise any earlier client is disconnected before being replaced, so only
     * one client reports to onConnected.
     */
    private void connectLocationServices() {
        GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
        int code = ga.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            ga.showErrorDialogFragment(this, code, 1);
        } else {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).build();
            googleApiClient.connect();
        }
    }

    @Override
    protected void onPermissionGranted(int request, boolean multiple) {
        // Permission request 24 leads to connectLocationServices whether it was granted or denied,
        // so the answer never blocks the settings check.
        if (request == 24) {
            connectLocationServices();
        }
    }

    @Override
    protected void onPermissionDenied(int request) {
        if (request == 24) {
            connectLocationServices();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 112233 is the code onResult passes to startResolutionForResult. Only RESULT_OK continues
        // to registration; any other result leaves the logo screen with nothing sent.
        if (request == 112233) {
            // this is location settings
            if (result == RESULT_OK) {
                sendRegistration();
            }
        } else if (request == 223344) {
            // A cancelled 223344 result sets registrationCancelled and shows the cancellation
            // dialog.
            if ((result != 101) && (result == RESULT_CANCELED)) {
                registrationCancelled = true;
                showMessageDialog(getString(R.string.error), getString(R.string.error_registration_cancelled));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process instead of finishing this activity.
        System.exit(0);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Checks the device settings against a default LocationRequest. The answer arrives in
        // onResult because this class is the ResultCallback.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(LocationRequest.create());
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        additionalMessage = getIntent().getStringExtra("additional_message");
        // Once the main screen was reached, the UI and registration are skipped and the app goes
        // straight back to main.
        if (MainApp.getInstance().isMainScreenReached()) {
            // On this path no layout, listener or client is set up. onDestroy still calls
            // removeListener, and it skips disconnecting because the client is null.
            returnToMain();
        } else {
            setContentView(R.layout.standard_background);
            ImageView app_logo = (ImageView) findViewById(R.id.imageCenterLogo);
            app_logo.setVisibility(View.VISIBLE);
            // Added once here and removed in onDestroy. register and unregister are paired with
            // onResume and onPause.
            MidlandClient.getInstance().addListener(midlandListener);
            connectLocationServices();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are only handled while the activity is in the foreground. The listener itself
        // stays added until onDestroy.
        midlandListener.unregister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MidlandClient.getInstance().removeListener(midlandListener);
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * the results are ready to be transmitted, check StatusCodes
     *
     * @param locationSettingsResult - the result yielded by the location intent cb
     */
    @Override
    public void onResult(Result locationSettingsResult) {
        Status status = ((LocationSettingsResult) locationSettingsResult).getStatus();
        // Status codes other than SUCCESS and RESOLUTION_REQUIRED do nothing and leave the logo
        // showing.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                sendRegistration();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // A SendIntentException is swallowed, which also leaves the screen waiting.
                    status.startResolutionForResult(this, 112233);
                } catch (IntentSender.SendIntentException e) {
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        midlandListener.register();
    }

    private MidlandListener midlandListener = new MidlandListener() {

        @Override
        public void onUpdate(int type, int requestTag, int code, String message) {
            // Type 102 tags map to openProfilation modes 0, 2, 6 and 7, or, for 108, start
            // services and go to main.
            if (type == 102) {
                switch (requestTag) {
                    case 106:
                        openProfilation(0, message, additionalMessage);
                        break;
                    case 1061:
                        openProfilation(2, null, null);
                        break;
                    case 108:
                        MainApp.getInstance().startServices();
                        returnToMain();
                        break;
                    case 112:
                        openProfilation(6, message, null);
                        break;
                    case 111:
                        // Overwrites additionalMessage, so every later mode-0 opening carries the
                        // multiple-device text, including a type 1073 update without call
                        // permissions.
                        additionalMessage = getString(R.string.multiple_device_registration_error);
                        openProfilation(0, message, additionalMessage);
                        break;
                    case 107:
                        openProfilation(7, null, null);
                        break;
                }
            } else if (type == 700) {
                // Type 700 tags each show an error dialog and leave the activity on the logo.
                switch (requestTag) {
                    case 8005:
                        showMessageDialog(getString(R.string.error), getString(R.string.error_min_app_version));
                        break;
                    case 8006:
                        showMessageDialog(getString(R.string.error), getString(R.string.error_no_connection));
                        break;
                    case 8007:
                        String error = getString(R.string.error_banned);
                        // A non-empty server message replaces the default banned text; for
                        // example, a null or empty message keeps the default.
                        if ((message != null) && (message.length() > 0))
                            error = message;
                        showMessageDialog(getString(R.string.error), error);
                        break;
                    case 8008:
                        showMessageDialog(getString(R.string.error), getString(R.string.error_registration_limit));
                        break;
                }
            } else if (type == 1073) {
                // With call permissions, the update either sends device info when the preference
                // state is on, or disconnects TalkManager and goes to main. Without permissions it
                // opens profile mode 0.
                if (hasCallPermissions()) {
                    if (new AppPreferences(StartActivity.this).isStateOn()) {
                        MainApp.getInstance().sendDeviceInfo(false);
                    } else {
                        TalkManager.getInstance().disconnect();
                        returnToMain();
                    }
                } else {
                    openProfilation(0, message, additionalMessage);
                }
            }
        }

    };

}
