package com.raltevex.activity;

import android.content.Intent;
import android.os.Bundle;

import app.dialog.InfoDialog;
import app.profile.fragments.LayoutFragment;
import app.profile.fragments.ProfileInsertPhoneFragment;
import app.profile.fragments.SmsCodeFragment;

import com.raltevex.cbip.R;
import com.raltevex.fragment.SubscribeStepNavigator;
import it.dravelia.midland.MidlandListener;
import it.dravelia.midland.MidlandClient;

public class SubscribeActivity extends BaseActivity implements SubscribeStepNavigator
{
    /**
     * Steps of the subscription flow; the current one is saved under KEY_STEP so a recreated
     * activity reopens the same screen.
     */
    private static final int STEP_INITIAL = 0;
    private static final int STEP_PHONE_INSERT = 1;
    private static final int STEP_WAITING_SMS = 2;

    private static final String KEY_STEP = "loaded";
    private static final String KEY_RETRY_TIME = "retry_time";
    private static final String KEY_MESSAGE = "additional_message";
    private static final String ACTION_JUMP_TO_WAIT = "jump_to_wait";

    private int currentStep;

    private int retryTime;

    private int countdownSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.base_activity_with_container);


        // Falls back to 300 when the intent carries no retry time.
        retryTime = this.getIntent().getIntExtra(KEY_RETRY_TIME, 300);

        if(savedInstanceState != null)
        {
            currentStep = savedInstanceState.getInt(KEY_STEP);
        }
        else
        {
            // Shown only on first creation, so a rotation does not show the info dialog again.
            String message = getIntent().getStringExtra(KEY_MESSAGE);
            if(message != null && !message.isEmpty())
                InfoDialog.newInstance(this.getString(R.string.default_infodialog_title), message).show(this.getFragmentManager(), "genericdialog");
        }

        MidlandClient.getInstance().addListener(pttListener);

        String action = getIntent().getAction();

        // The jump action overrides a restored step. countdownSeconds is not saved, but it is read
        // again from the same intent on recreation; it is -1 when the extra is missing.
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

        // The tag check keeps a fragment restored after recreation instead of replacing it with a
        // new one.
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
    protected void onSaveInstanceState(Bundle outState)
    {
        // Must go into outState before super saves the rest of the state.
        outState.putInt(KEY_STEP, currentStep);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // From phone entry Back returns to the send-SMS step. While waiting for the SMS it does
        // nothing. From the first step it closes the screen and ends the process.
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
     * Created with the activity; onPause and onResume pause and resume it along with the screen.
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

    // Moves on to the last registration step and closes this screen.
    void openCompleteRegistration()
    {
        this.startActivity(new Intent(this, CompleteRegistrationActivity.class));
        this.finish();
    }
}
