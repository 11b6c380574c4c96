/*
 * Phone verification in three steps, shown one at a time in one container: a welcome screen, phone
 * entry and the wait for the SMS code. currentStep records the step on screen; each show method
 * sets it and adds its fragment only when no fragment with that tag exists, and only the step
 * survives recreation. The fragments report input through ProfileCallbacks, and the number and
 * code go to the server through MidlandClient. A SubscribePttListener built with this activity is
 * registered in onCreate, follows onPause and onResume, and is removed in onDestroy.
 */
package com.raltevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.dialog.ConfirmNumberDialog;
import app.dialog.InfoDialog;
import app.profile.fragments.LayoutFragment;
import app.profile.fragments.ProfileCallbacks;
import app.profile.fragments.ProfileInsertPhoneFragment;
import app.profile.fragments.SmsCodeFragment;

import com.raltevex.cbip.R;
import com.raltevex.fragment.SubscribeStepNavigator;
import it.dravelia.midland.MidlandListener;
import it.dravelia.midland.MidlandClient;

public class SubscribeActivity extends BaseActivity implements SubscribeStepNavigator, ProfileCallbacks
{
    private static final int STEP_INITIAL = 0;
    private static final int STEP_PHONE_INSERT = 1;
    private static final int STEP_WAITING_SMS = 2;

    /**
     * Key for the step in the saved instance state; the intent never carries it.
     */
    private static final String KEY_STEP = "loaded";
    private static final String KEY_RETRY_TIME = "retry_time";
    private static final String KEY_MESSAGE = "additional_message";
    /**
     * Intent action that opens straight on the code wait, with the optional int extra "countdown"
     * giving the seconds left.
     */
    private static final String ACTION_JUMP_TO_WAIT = "jump_to_wait";

    private int currentStep;

    /**
     * Length of the code-screen countdown in seconds, from the intent extra "retry_time", or 300
     * when that extra is absent.
     */
    private int retryTime;

    /**
     * Seconds left of a wait already running, set by the jump action; -1 means none, so the
     * countdown starts in full.
     */
    private int countdownSeconds = -1;

    // What the phone and code screens last reported, for Next and the confirmed number.
    private boolean inputValid;
    private int phonePrefix;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.profilation_activity);

        // Next leads from the send-SMS step to the phone entry, and asks to confirm a valid number.
        this.findViewById(R.id.navigationNext).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Next has no effect on the code-wait step, and on phone entry it acts only once
                // the fragment has reported valid input; the dialog shows the number without its
                // prefix.
                if (currentStep == STEP_INITIAL)
                {
                    showInsertPhoneFragment();
                }
                else if (currentStep == STEP_PHONE_INSERT && inputValid)
                {
                    ConfirmNumberDialog dialog = new ConfirmNumberDialog();
                    Bundle args = new Bundle();
                    args.putString("number", phoneNumber);
                    dialog.setArguments(args);
                    dialog.show(getSupportFragmentManager(), "confirm_number_dialog");
                }
            }
        });


        retryTime = this.getIntent().getIntExtra(KEY_RETRY_TIME, 300);

        if(savedInstanceState != null)
        {
            currentStep = savedInstanceState.getInt(KEY_STEP);
        }
        else
        {
            // The info dialog is shown only on first creation, so a rotation does not show it
            // again.
            String message = getIntent().getStringExtra(KEY_MESSAGE);
            if(message != null && !message.isEmpty())
                InfoDialog.newInstance(this.getString(R.string.default_infodialog_title), message).show(this.getFragmentManager(), "genericdialog");
        }

        // pttListener is a field initializer, so it already exists here even though it is declared
        // further down.
        MidlandClient.getInstance().addListener(pttListener);

        String action = getIntent().getAction();

        // Checked after the restored step, so an activity started with this action returns to the
        // code wait even after recreation, and re-reads countdown from the intent.
        if(ACTION_JUMP_TO_WAIT.equals(action))
        {
            countdownSeconds = getIntent().getIntExtra("countdown", -1);
            currentStep = STEP_WAITING_SMS;
        }

        switch (currentStep) {
            case STEP_INITIAL:
                this.showSendSmsFragment();
                break;

            case STEP_PHONE_INSERT:
                this.showInsertPhoneFragment();
                break;

            case STEP_WAITING_SMS:
                this.showWaitingSmsFragment();
                break;
        }

    }

    public final void showSendSmsFragment()
    {
        currentStep = STEP_INITIAL;

        // If the fragment is already there, as one restored after recreation is, it is kept with
        // its input instead of being replaced.
        if (this.getSupportFragmentManager().findFragmentByTag("sendsmsfragment") == null)
        {
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer,
                            LayoutFragment.newInstance(R.layout.fragment_prof_welcome), "sendsmsfragment")
                    .commit();
        }
    }

    @Override
    public final void showInsertPhoneFragment()
    {
        currentStep = STEP_PHONE_INSERT;

        if (this.getSupportFragmentManager().findFragmentByTag("insertphonefragment") == null)
        {
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer,
                            new ProfileInsertPhoneFragment(), "insertphonefragment")
                    .commit();
        }
    }

    @Override
    public final void showWaitingSmsFragment()
    {
        currentStep = STEP_WAITING_SMS;

        if (this.getSupportFragmentManager().findFragmentByTag("waiting_sms_fragment") == null)
        {
            // The code screen counts down from start_time; countdownSeconds left of retryTime
            // means the wait began retryTime - countdownSeconds ago.
            SmsCodeFragment fragment = new SmsCodeFragment();
            Bundle args = new Bundle();
            args.putInt("retry_time", retryTime);
            // With retryTime 300 and countdownSeconds 120, start_time is now minus 180000 ms,
            // leaving 120 s; with countdownSeconds -1 it is now, leaving the full 300 s.
            args.putLong("start_time", System.currentTimeMillis() - (countdownSeconds >= 0 ? retryTime - countdownSeconds : 0) * 1000L);
            fragment.setArguments(args);
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer,
                            fragment, "waiting_sms_fragment")
                    .commit();
        }
    }

    @Override
    public void onValidityChanged(boolean ok)
    {
        inputValid = ok;
    }

    @Override
    public void onPhoneNumberEntered(int phonePrefix, String phoneNumber)
    {
        this.phonePrefix = phonePrefix;
        this.phoneNumber = phoneNumber;
    }

    // The confirmed number goes to the server (5091), which sends the SMS; the screen then waits
    // for its code.
    @Override
    public void onFlowFinished()
    {
        ProfilationActivity.sendPhone(phonePrefix, phoneNumber);
        this.showWaitingSmsFragment();
    }

    // A complete code goes to the server at once (50912); 102 with 107 then moves on.
    @Override
    public void onSmsCodeEntered(String code, boolean autoFilled)
    {
        try
        {
            // A code that does not parse as an int, such as "12ab" or one above 2147483647, is
            // dropped without sending; "0123" is sent as 123. autoFilled is not used.
            MidlandClient.getInstance().send(50912, Integer.parseInt(code), 0, null);
        }
        catch (NumberFormatException ignored) {}
    }

    // A new SMS (50913) starts the wait again.
    @Override
    public void onResendCodeRequested()
    {
        // Expects the code screen to be present under its tag; the countdown restarts from the
        // full retryTime at the current time.
        MidlandClient.getInstance().send(50913, 0, 0, null);
        ((SmsCodeFragment) this.getSupportFragmentManager().findFragmentByTag("waiting_sms_fragment"))
                .startCountdown(retryTime, System.currentTimeMillis());
    }

    // This flow has no mail, profile or login screens.
    @Override
    public void onProfileEntered(String nickname, int language, int profileType) {}

    @Override
    public void onMailEntered(String mail, boolean promotionalNewsletter) {}

    @Override
    public void onAvatarChanged(String iconPath) {}

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the step is saved; the phone fields and inputValid start over at their defaults
        // until the fragments report again.
        outState.putInt(KEY_STEP, currentStep);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes from phone entry to the welcome step, is ignored while waiting for the code,
        // and on the welcome step finishes and ends the process.
        if(currentStep == STEP_PHONE_INSERT)
        {
            this.showSendSmsFragment();
        }
        else if(currentStep != STEP_WAITING_SMS)
        {
            super.onBackPressed();
            System.exit(0);
        }
    }

    /**
     * Created with the activity; onPause and onResume pause and resume it along with the screen,
     * and onDestroy removes it.
     */
    private MidlandListener pttListener = new SubscribePttListener(this);

    @Override
    protected void onPause() {
        super.onPause();
        pttListener.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pttListener.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MidlandClient.getInstance().removeListener(pttListener);
    }

    // Moves on to the last registration step and closes this screen.
    void openCompleteRegistration()
    {
        this.startActivity(new Intent(this, CompleteRegistrationActivity.class));
        this.finish();
    }
}
