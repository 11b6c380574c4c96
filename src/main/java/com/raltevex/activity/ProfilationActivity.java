/*
 * Runs a multi-step onboarding in one fragment container, one screen per step from 0 to 9, with a
 * Next button that calls advanceStep and a row of dots marking the position. Fragments report
 * input through the ProfileCallbacks methods into fields, and later steps read those fields when
 * sending commands through MidlandClient. Steps that need the server send a command and wait, and
 * midlandListener moves the flow on, starts the SMS countdown, shows error dialogs or finishes
 * registration. Permission steps chain through the base permission callbacks into
 * beginRegistration or the missing-permission step 9. Only the current step and the regulation
 * flag survive recreation.
 */
package com.raltevex.activity;

import app.contacts.ContactsExporter;
import app.dialog.ConfirmNumberDialog;
import app.contact.GroupManager;
import app.profile.fragments.LayoutFragment;
import app.profile.fragments.MailFragment;
import app.profile.fragments.PermissionFragment;
import app.profile.fragments.ProfileCallbacks;
import app.profile.fragments.ProfileInsertPhoneFragment;
import app.profile.fragments.PublicGroupsFragment;
import app.profile.fragments.RegulationFragment;
import app.profile.fragments.SmsCodeFragment;
import app.profile.fragments.UserProfileFragment;
import app.media.util.AppUtils;
import app.media.util.ImageUtils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.smsretriever.SmsRetrieverManager;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profilation activity.
 */
public class ProfilationActivity extends BasePermissionActivity
        implements ProfileCallbacks, SmsRetrieverManager.SmsListener {
    public static final int DEFAULT_CODE = 0;

    /** Initial step to display */
    private int initialStep;

    /** Next */
    private TextView nextButton;

    /** Reject */
    private TextView rejectButton;

    /**
     * Read by the Next click listener to ignore taps; setNextEnabled changes it together with the
     * button background so the look and the behaviour match.
     */
    private boolean nextEnabled;

    /** Current displayed profile step. */
    private int currentStep;

    /** Pending step. */
    private int pendingStep;

    /** Dot selector. */
    private LinearLayout dotSelector;

    /** Time when sms verification has been started. */
    private long startTime;

    /** Retry time. */
    private int retryTime;

    /** Sms code. */
    private String smsCode;

    /** Phone prefix. */
    private int phonePrefix;

    /** Phone number. */
    private String phoneNumber;

    /** Regulation accepted status. */
    private boolean regulationAccepted;

    /** Profile sent flag. */
    private boolean profileSent;

    /** Sent nickname. */
    private String nickname;

    /** Sent icon path. */
    private String iconPath;

    /** Sent language. */
    private int language;

    /** Sent profile type. */
    private int profileType;

    /**
     * Base listener for client's events.
     */
    private MidlandListener midlandListener = new MidlandListener() {
        @Override
        public void onUpdate(int commandClass, int commandType, int value, String content) {
            // Class 102 drives the flow, class 700 shows error dialogs, and class 604 with the
            // user's own id as type completes the profile step.
            if (commandClass == 102) {
                if (commandType == 106) {
                    // pendingStep is the step at which beginRegistration ran. If the screen has
                    // changed since, the reply does not advance; onBackPressed is called instead,
                    // and it only leaves the activity on steps 0 or 9.
                    if (currentStep != pendingStep) {
                        onBackPressed();
                        return;
                    }
                    // Restores the Next label and enables the button before step 4 replaces the
                    // screen.
                    setConnecting(false);
                    showStep(4);
                } else if (commandType == 113) {
                    // Received response to sms code request.
                    try {
                        // If content is not valid JSON the constructor throws before any field or
                        // the retriever is touched.
                        JSONObject json = new JSONObject(content);
                        // Only an exact value of 1 enables the API; a missing key reads as 0.
                        boolean smsApiEnabled = json.optInt("sms_retrieve_api") == 1;
                        SmsRetrieverManager.getInstance().setSmsEnabled(smsApiEnabled);
                        // Both values are kept in fields so that a step 6 fragment created later
                        // receives them as arguments. A missing retrytime key gives 0.
                        startTime = System.currentTimeMillis();
                        retryTime = json.optInt("retrytime");
                        SmsRetrieverManager.getInstance().start();

                        SmsCodeFragment smsCodeFragment = (SmsCodeFragment) getSupportFragmentManager()
                                .findFragmentByTag("insert_sms_code_screen");
                        // The fragment exists only if step 6 is already showing; otherwise the
                        // countdown reaches it later through the arguments built in showStep.
                        if (smsCodeFragment != null) {
                            smsCodeFragment.startCountdown(retryTime, startTime);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (commandType == 107) {
                    // Clears the retriever state, then moves to the profile step.
                    SmsRetrieverManager.getInstance().reset();
                    showStep(7);
                } else if (commandType == 108) {
                    // The registration process has been finished.
                    preferences.save();
                    // Runs after preferences are saved, the same finish order used on step 8.
                    MainApp.getInstance().startServices();
                    returnToMain();
                }
            } else if (commandClass == 700) {
                if (commandType == 8003) {
                    // Shows the error title with an empty message.
                    showMessageDialog(getString(R.string.error), "");
                } else if (commandType == 8005) {
                    // Server is not compatible with this app version.
                    showMessageDialog(getString(R.string.error),
                            getString(R.string.error_min_app_version));
                } else if (commandType == 8006) {
                    showMessageDialog(getString(R.string.error),
                            getString(R.string.error_no_connection));
                } else if (commandType == 8007) {
                    // Banned: the server may send its own message.
                    String message = getString(R.string.error_banned);
                    // A null or empty server message falls back to the built-in banned text.
                    if (content != null && content.length() > 0) {
                        message = content;
                    }
                    showMessageDialog(getString(R.string.error), message);
                } else if (commandType == 8008) {
                    showMessageDialog(getString(R.string.error),
                            getString(R.string.error_registration_limit));
                }
            } else if (commandClass == 604 && commandType == GroupManager.getInstance().getUserId()
                    && profileSent && currentStep == 7) {
                // Move on to the public groups step after the profile was sent.
                profileSent = false;
                // profileSent is set by advanceStep on step 7 and cleared before moving on, so a
                // repeated 604 reply cannot trigger the move again.
                showStep(8);
            }
        }
    };

    /**
     * Shows the connecting state on the next button.
     */
    private void setConnecting(boolean connecting) {
        // While connecting, the label changes and Next is disabled, so repeated taps cannot
        // resend.
        nextButton.setText(connecting ? R.string.profilation_connecting : R.string.profilation_next);
        // Reject is hidden in both states; updateNavigation shows it again only on step 3.
        rejectButton.setVisibility(View.GONE);
        setNextEnabled(!connecting);
    }

    /**
     * Calculate button style.
     */
    private void setNextEnabled(boolean enabled) {
        nextEnabled = enabled;
        nextButton.setBackgroundResource(enabled ? R.drawable.profilation_button :
                R.drawable.profilation_button_disabled);
    }

    /**
     * Set the "Next" button state.
     */
    @Override
    public void onValidityChanged(boolean enabled) {
        // Fragments report whether their input is complete here, which is the only way to enable
        // Next on steps 2 and 4 to 8.
        setNextEnabled(enabled);
    }

    /**
     * Tells to move forward the profilation step.
     */
    static void advanceStep(ProfilationActivity activity) {
        // Static, but it works on the given activity's fields and branches on its current step.
        // Step 2 records acceptance; when the activity was opened directly on step 2 it only sends
        // device info and returns, without changing the screen or the button.
        if (activity.currentStep == 2) {
            // Regulation accepted.
            activity.regulationAccepted = true;

            if (activity.initialStep == 2) {
                MainApp.getInstance().sendDeviceInfo(activity.regulationAccepted);
                return;
            }

            // Interrupt procedure if permissions are missing.
            int permission = activity.nextPermissionToRequest();
            // A positive result means a permission remains to be asked. With none left, call
            // permissions decide between registering and the missing-permission step 9.
            if (permission > 0) {
                activity.showStep(3);
            } else if (activity.hasCallPermissions()) {
                activity.beginRegistration();
            } else {
                activity.showStep(9);
            }
        } else if (activity.currentStep == 3) {
            // Permission asked to user.
            int nextPermission = activity.nextPermissionToRequest();
            // Codes 20 to 23 map to audio, location, phone state and contacts. Any other positive
            // code, or none, skips asking and starts registration.
            boolean askPermission = true;
            if (nextPermission > 0) {
                switch (nextPermission) {
                    case 20:
                        activity.requestPermission(Manifest.permission.RECORD_AUDIO, nextPermission);
                        break;
                    case 22:
                        activity.requestPermission(Manifest.permission.READ_PHONE_STATE, nextPermission);
                        break;
                    case 23:
                        // The flag in the base class is set before the contacts request, as the
                        // reject button does for code 23.
                        activity.contactAskSession = true;
                        activity.requestPermission(Manifest.permission.READ_CONTACTS, nextPermission);
                        break;
                    case 21:
                        activity.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, nextPermission);
                        break;
                    default:
                        askPermission = false;
                        break;
                }
            } else {
                askPermission = false;
            }

            if (!askPermission) {
                activity.beginRegistration();
            }
        } else if (activity.currentStep == 9) {
            // Permission is missing. Open settings.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI opens this app's own details page in system settings. If no activity
            // handles it, the exception is swallowed and nothing happens.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {}
        } else if (activity.currentStep == 5) {
            // Phone number confirmation.
            String number = activity.phoneNumber;
            // With an empty number no dialog is shown and the step stays.
            if (number.length() > 0) {
                ConfirmNumberDialog dialog = new ConfirmNumberDialog();
                Bundle args = new Bundle();
                args.putString("number", number);
                dialog.setArguments(args);
                dialog.show(activity.getSupportFragmentManager(), "confirm_number_dialog");
            }
        } else if (activity.currentStep == 6) {
            // Verification code.
            String smsCode = activity.smsCode;
            if (smsCode.length() > 0) {
                try {
                    // A code that does not parse as an int is dropped without feedback. Leading
                    // zeros are lost, e.g. "0123" is sent as 123.
                    int code = Integer.parseInt(smsCode);
                    MidlandClient.getInstance().send(50912, code, 0, null);
                } catch (Exception ignored) {}
            }
        } else if (activity.currentStep == 7) {
            // User profile.
            // Set only if building and sending the profile did not throw. It gates the move to
            // step 8.
            if (sendProfile(activity, activity.preferences, activity.nickname, activity.language,
                    activity.profileType, activity.iconPath)) {
                activity.profileSent = true;
            }
        } else if (activity.currentStep == 8) {
            // Public groups / finish.
            PublicGroupsFragment fragment = (PublicGroupsFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("public_groups_screen");
            // If the groups fragment is not found, Next does nothing and the activity stays open.
            boolean success = false;
            if (fragment != null) {
                fragment.submitSelectedGroups();
                success = true;
            }
            if (success) {
                // Same finish sequence as the registration-finished reply: save preferences, start
                // services, return to main.
                activity.preferences.save();
                MainApp.getInstance().startServices();
                activity.returnToMain();
            }
        } else {
            // Generic step.
            if (activity.currentStep < 7) {
                // Reached only for steps 0, 1 and 4 (the others have their own branches), giving 0
                // to 1, 1 to 2 and 4 to 5.
                activity.showStep(activity.currentStep + 1);
            }
        }
    }

    private void beginRegistration() {
        // Records the step for the reply check in midlandListener, then disables Next until the
        // server answers.
        pendingStep = currentStep;
        MainApp.getInstance().sendDeviceInfo(regulationAccepted);
        setConnecting(true);
    }

    private void showStep(int step) {
        // Step 0 is never skipped, because currentStep starts at 0 and the first showStep(0) would
        // otherwise return without showing anything.
        if (step != 0) {
            if (step == this.currentStep) {
                return;
            }
        }
        String tag = null;
        Fragment newFragment = null;
        switch (step) {
            case 0:
                newFragment = LayoutFragment.newInstance(R.layout.fragment_prof_welcome);
                tag = "profilation_screen";
                break;
            case 1:
                newFragment = LayoutFragment.newInstance(R.layout.fragment_prof_datainfo);
                tag = "profilation_screen";
                break;
            case 2:
                newFragment = new RegulationFragment();
                tag = "profilation_screen";
                break;
            case 3:
                // The permission to explain is passed to the fragment in its arguments.
                int nextPermission = nextPermissionToRequest();
                newFragment = new PermissionFragment();
                Bundle permissionBundle = new Bundle();
                permissionBundle.putInt("permission_code", nextPermission);
                newFragment.setArguments(permissionBundle);
                tag = "permission_screen";
                break;
            case 4:
                newFragment = new MailFragment();
                tag = "mail_screen";
                break;
            case 5:
                newFragment = new ProfileInsertPhoneFragment();
                tag = "insert_phone_screen";
                break;
            case 6:
                // Clears any code from an earlier visit, so an old value is not submitted.
                smsCode = null;
                newFragment = new SmsCodeFragment();
                Bundle smsBundle = new Bundle();
                smsBundle.putInt("retry_time", this.retryTime);
                smsBundle.putLong("start_time", this.startTime);
                newFragment.setArguments(smsBundle);
                tag = "insert_sms_code_screen";
                break;
            case 7:
                newFragment = new UserProfileFragment();
                tag = "userprofile_screen";
                break;
            case 8:
                newFragment = new PublicGroupsFragment();
                tag = "public_groups_screen";
                break;
            case 9:
                newFragment = LayoutFragment.newInstance(R.layout.fragment_prof_missing_permission);
                tag = "profilation_screen";
                break;
        }
        // An unknown step creates no fragment and leaves currentStep, the button and the dots
        // unchanged.
        if (newFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, newFragment, tag)
                    .commit();
            // Only steps 0, 1, 3 and 9 need no input. Other screens enable next through
            // onValidityChanged.
            setNextEnabled((step == 0) || (step == 1) || (step == 3) ||
                    (step == 9));
            // Set before updateNavigation, which reads it to pick the selected dot and the button
            // labels.
            this.currentStep = step;
            updateNavigation();
        }
    }

    private void updateNavigation() {
        // INVISIBLE rather than GONE keeps the dots' space in the layout on step 9.
        boolean dotsEnabled = (currentStep != 9);
        dotSelector.setVisibility(dotsEnabled ? View.VISIBLE : View.INVISIBLE);
        if (dotsEnabled) {
            // The nine dots, one per step 0 to 8, are created once and then only restyled.
            if (dotSelector.getChildCount() == 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        AppUtils.dpToPx(20), AppUtils.dpToPx(12));
                for (int i = 0; i < 9; ++i) {
                    ImageView imageView = new ImageView(this);
                    dotSelector.addView(imageView, params);
                }
            }
            for (int i = 0; i < dotSelector.getChildCount(); ++i) {
                ImageView imageView = (ImageView) dotSelector.getChildAt(i);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                // Dot i is selected when i equals currentStep; step 9 never reaches this loop.
                imageView.setImageResource((currentStep == i) ? R.drawable.tab_selected_dot :
                        R.drawable.tab_unselected_dot);
            }
            // Only the permission step offers Accept and Reject; every other dotted step shows
            // Next.
            if (currentStep == 3) {
                nextButton.setText(R.string.profilation_accept);
                rejectButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setText(R.string.profilation_next);
                rejectButton.setVisibility(View.GONE);
            }
        } else {
            // A missing permission warning is shown.
            nextButton.setText(R.string.profilation_accept_permission);
            rejectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the profile data to send.
     */
    @Override
    public void onProfileEntered(String nickname, int language, int profileType) {
        // Only stored here; sendProfile reads these fields when Next is pressed on step 7.
        this.nickname = nickname;
        this.language = language;
        this.profileType = profileType;
    }

    /**
     * Handles a permission result: shows the missing permission step, the next permission,
     * or starts the registration.
     */
    @Override
    protected void onPermissionGranted(int permissionCode, boolean rationaleShown) {
        // Also used for denials, with rationaleShown false. Without a rationale, codes 20, 21 and
        // 22 lead to step 9, while 23 moves on.
        // Denied audio, location or phone permission: show the missing permission step.
        boolean showSettings = false;
        // For example, code 21 denied without a rationale shows step 9, while code 23 goes on to
        // the next permission or to registration.
        if (!rationaleShown) {
            switch (permissionCode) {
                case 20:
                case 21:
                case 22:
                    showSettings = true;
                    break;
            }
        }
        if (showSettings) {
            showStep(9);
        } else {
            // Navigate to next permission, if it exists.
            int nextPermission = nextPermissionToRequest();
            // The next permission is shown in the existing permission fragment instead of a new
            // transaction.
            if (nextPermission > 0) {
                PermissionFragment fragment = (PermissionFragment) getSupportFragmentManager()
                        .findFragmentByTag("permission_screen");
                if (fragment != null) {
                    fragment.showPermission(nextPermission);
                }
            } else if (hasCallPermissions()) {
                beginRegistration();
            } else {
                showStep(9);
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onPermissionDenied(int permissionCode) {
        // A denial goes through the same handling with rationaleShown false.
        onPermissionGranted(permissionCode, false);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onSmsCodeEntered(String code, boolean autoSubmit) {
        // Stored for a manual submit on step 6. With autoSubmit the code is sent at once; a
        // non-numeric code is dropped.
        smsCode = code;
        if (autoSubmit) {
            try {
                int codeValue = Integer.parseInt(code);
                MidlandClient.getInstance().send(50912, codeValue, 0, null);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onFlowFinished() {
        // Sends the prefix and number last stored by onPhoneNumberEntered.
        sendPhone(phonePrefix, phoneNumber);
    }

    /**
     * Sends the profile (201) and, when an icon path is given, the avatar (5505). Returns whether
     * the profile went out.
     */
    static boolean sendProfile(Context context, AppPreferences prefs, String nickname, int language, int profileType, String iconPath) {
        // Becomes true only if building and sending the profile did not throw; an avatar failure
        // does not change the result.
        boolean sent = false;
        try {
            JSONObject report = new JSONObject();
            report.put("nick", AppUtils.urlEncodeLimited(nickname, 20));
            report.put("lang", language);
            report.put("type", profileType);
            String userMail = prefs.getEmail();
            // The email is included only when a non-empty address is stored in preferences.
            if (userMail != null && userMail.length() > 0) {
                report.put("email", AppUtils.urlEncode(userMail));
            }
            // The promo key is added only when enabled; otherwise it is left out instead of being
            // sent as 0.
            if (prefs.isPromoEnabled()) {
                report.put("promo", 1);
            }
            MidlandClient.getInstance().send(201,
                    0, 0, report.toString());
            sent = true;
        } catch (Exception ignored) {}
        // A null path sends no avatar. An empty path sends an empty icon string. Any other path is
        // loaded as a scaled bitmap and sent as base64.
        if (iconPath != null) {
            try {
                String base64Bitmap;
                if (iconPath.length() > 0) {
                    Bitmap bitmap = ImageUtils.loadScaledBitmap(context, iconPath);
                    base64Bitmap = ImageUtils.encodeBitmapToBase64(bitmap);
                } else {
                    base64Bitmap = "";
                }
                JSONObject json = new JSONObject();
                json.put("icon", base64Bitmap);
                MidlandClient.getInstance().send(5505, 0, 0, json.toString());
            } catch (Exception ignored) {}
        }
        return sent;
    }

    /**
     * Sends the phone number to verify (5091).
     */
    static void sendPhone(int phonePrefix, String phoneNumber) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("phone", phoneNumber);
            obj.put("prefix", phonePrefix);
            // The hash covers the full phone number string, from index 0 to its length.
            obj.put("hash", String.valueOf(ContactsExporter.murmurHash3(phoneNumber, 0,
                    phoneNumber.length(), 0)));
            MidlandClient.getInstance().send(5091, 0,
                    0, obj.toString());
        } catch (JSONException ignored) {}
    }

    public void showSmsRetrieveError() {
        // The message text is fixed and not taken from string resources.
        showMessageDialog(getString(R.string.error), "SMS Retrieve error.");
    }

    public void showSmsCodeStep() {
        // Public entry to show the SMS code step from outside the step logic.
        showStep(6);
    }

    @Override
    public void onMailEntered(String mail, boolean promotional) {
        // Saved into preferences, from which sendProfile later reads the email and promo flag.
        preferences.setMailOptions(mail, promotional);
    }

    @Override
    public void onAvatarChanged(String iconPath) {
        this.iconPath = iconPath;
    }

    @Override
    public void onResendCodeRequested() {
        // Asks the server to resend the code; the response is handled like any other reply in
        // midlandListener.
        MidlandClient.getInstance().send(50913, 0, 0, null);
    }

    /**
     * Handle phone number input.
     */
    @Override
    public void onPhoneNumberEntered(int phonePrefix, String phoneNumber) {
        this.phonePrefix = phonePrefix;
        this.phoneNumber = phoneNumber;
    }

    //region Activity lifecycle methods.

    /**
     * @inheritDoc
     */
    @Override
    public void onBackPressed() {
        // Back works only on the welcome and missing-permission screens; on every other step it is
        // ignored.
        if (currentStep == 0 || currentStep == 9) {
            super.onBackPressed();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profilation_activity);
        // Added in onCreate, paused and resumed with the activity in onPause and onResume, and
        // removed in onDestroy.
        MidlandClient.getInstance().addListener(midlandListener);
        // Defaults apply when the intent carries no extras: 120 and the current time.
        retryTime = getIntent().getIntExtra("retry_time", 120);
        startTime = getIntent().getLongExtra("start_time", System.currentTimeMillis());

        nextButton = findViewById(R.id.navigationNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the button is disabled, as set by setNextEnabled.
                if (nextEnabled) {
                    advanceStep(ProfilationActivity.this);
                }
            }
        });

        rejectButton = findViewById(R.id.navigationReject);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject acts only on step 3 and counts as a denial without a rationale: codes 20
                // to 22 lead to step 9, and contacts (23) moves on after setting the session flag.
                int nextPermission = nextPermissionToRequest();
                if (currentStep == 3) {
                    if (nextPermission == 23) {
                        contactAskSession = true;
                    }
                    onPermissionGranted(nextPermission, false);
                }
            }
        });
        dotSelector = findViewById(R.id.navigationDotSelector);
        // On recreation the step and the regulation flag are restored, and the initial step is
        // read again from the intent. The FragmentManager restores the screen, so showStep is not
        // called.
        if (savedInstanceState == null) {
            String message = getIntent().getStringExtra("additional_message");
            if (message != null && !message.isEmpty()) {
                showMessageDialog(getString(R.string.default_infodialog_title), message);
            }
            initialStep = getIntent().getIntExtra("step", 0);
            showStep(initialStep);
        } else {
            // initialStep is not saved in the bundle, so it is read again from the intent.
            initialStep = getIntent().getIntExtra("step", 0);
            currentStep = savedInstanceState.getInt("step");
            regulationAccepted = savedInstanceState.getBoolean("regulation_accepted");
            // Same enable rule as showStep, since fragments may not report validity again after
            // restore.
            setNextEnabled((currentStep == 0) || (currentStep == 1) || (currentStep == 3) ||
                    (currentStep == 9));
            updateNavigation();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The SMS listener is cleared while paused, so retriever callbacks do not reach a paused
        // activity.
        SmsRetrieverManager.getInstance().setListener(null);
        midlandListener.pause();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Resetting on resume means a 604 reply that arrives after returning does not advance
        // until Next is pressed on step 7 again.
        profileSent = false;
        SmsRetrieverManager.getInstance().setListener(this);
        midlandListener.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MidlandClient.getInstance().removeListener(midlandListener);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Other fields, such as phone, code, nickname and icon path, are not saved and start empty
        // after recreation.
        outState.putInt("step", currentStep);
        outState.putBoolean("regulation_accepted", regulationAccepted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Proceed when missing permission has been restored.
        if (currentStep == 9 && hasCallPermissions()) {
            int permission = nextPermissionToRequest();
            if (permission > 0) {
                showStep(3);
            } else {
                beginRegistration();
            }
        }
    }

    //endregion
}
