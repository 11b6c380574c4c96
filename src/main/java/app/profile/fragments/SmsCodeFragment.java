package app.profile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.smsretriever.SmsRetrieverManager;

import app.media.util.RepeatingTask;

/**
 * Fragment for "Complete Your Profile" flow in which the user inserts the 6 digit verification code
 */
public class SmsCodeFragment extends Fragment implements RepeatingTask.Callback {

    private ProfileCallbacks listener;

    private ViewFlipper codeFlipper;
    private EditText codeField;

    private long startTime;
    private int retryTime;

    private TextView retryCountdown;
    private TextView retryButton;
    private RepeatingTask timer;

    private boolean smsAutoFilled = false;


    /**
     * Handle new code inserted
     */
    static void checkCode(SmsCodeFragment scf) {
        if (scf.listener != null) {
            // Exactly 6 characters counts as complete. Each edit reports validity again.
            boolean ok = scf.codeField.getText().toString().length() == 6;
            scf.listener.onValidityChanged(ok);

            if (ok) {
                // The flag tells the listener whether the code came from the retriever rather than
                // from typing.
                scf.listener.onSmsCodeEntered(scf.codeField.getText().toString(), scf.smsAutoFilled);
            }
        }
    }

    /**
     * Check if the user can resend SMS code which happens if retry time is passed
     */
    static boolean canResend(SmsCodeFragment scf) {
        // An auto-filled code never allows a resend, whatever the time.
        return !scf.smsAutoFilled && scf.remainingSeconds() <= 0;
    }


    /**
     * Get the remaining seconds until retry is enabled
     */
    private int remainingSeconds() {
        // Stays 0 for an auto-filled code, which stops the countdown at once.
        int seconds = 0;

        if (!this.smsAutoFilled) {
            long curTime = System.currentTimeMillis();
            long deltaTime = curTime - this.startTime;

            // Goes negative once the wait is over; callers treat <= 0 as done. Example: retryTime
            // 60, started 15.4 s ago: 60 - 15 = 45.
            seconds = (int) (this.retryTime - (deltaTime / 1000));
        }

        return seconds;
    }

    /**
     * Reset sms auto-read state
     */
    private void refreshSmsState() {
        // Cleared first, so a code auto-filled earlier does not keep blocking resend when the
        // retriever has no hint now.
        smsAutoFilled = false;

        SmsRetrieverManager smsManager = SmsRetrieverManager.getInstance();
        if (smsManager.isSmsEnabled()) {
            // Show the verification code
            codeFlipper.setDisplayedChild(0);

            // Get the SMS code from the retriever
            String code = smsManager.getHint();
            if (code != null && code.length() > 0) {
                smsAutoFilled = true;
                // The flag must be set before setText, because setText fires the watcher, which
                // passes the code along with this flag.
                codeField.setText(code);
            }
        } else {
            codeFlipper.setDisplayedChild(1);
        }
    }

    /**
     * Refresh resend code countdown
     */
    private void updateCountdown(long sec) {
        // At zero the timer is stopped and dropped. Otherwise a timer is created only if none
        // exists, so repeated calls never stack timers.
        if (sec <= 0) {
            if (timer != null) {
                timer.stop();
            }
            timer = null;

            sec = 0;
        } else if (timer == null) {
            timer = RepeatingTask.create(this, 1000L);
            timer.start();
        }

        if (retryCountdown != null) {
            // Minutes and seconds, e.g. 125 s gives "02:05".
            String timeString = String.format("%02d:%02d", sec / 60, sec % 60);
            retryCountdown.setText(String.format(getString(R.string.retry_code_desc), timeString));
        }

        if (retryButton != null) {
            // Same rule as canResend.
            boolean enableButton = !smsAutoFilled && remainingSeconds() <= 0;
            retryButton.setBackgroundResource(
                    enableButton ? R.drawable.profilation_button : R.drawable.profilation_button_disabled
            );
        }
    }


    /**
     * Timer callback to update counter
     */
    @Override
    public void onTick() {
        // Recomputed from the wall clock on every tick, so late or missed ticks do not make the
        // countdown drift.
        long sec = this.remainingSeconds();
        updateCountdown(sec);
    }

    /**
     * Reset state
     */
    public void resetSmsState() {
        refreshSmsState();
    }

    /**
     * Start the verification process notifying the fragment of when the process was started
     * and after how much time we can try to re-send the SMS
     * @param retryTime the number of seconds after which we can try to resend the SMS
     * @param startTime the millisTime of when the verification process started
     */
    public void startCountdown(int retryTime, long startTime) {
        this.retryTime = retryTime;
        this.startTime = startTime;

        // Before the fragment is added, the values are only stored; onResume applies them later.
        if (isAdded()) {
            refreshSmsState();

            // Update SMS timer
            long sec = this.remainingSeconds();
            updateCountdown(sec);
        }
    }


    /**
     * Set the listener for this fragment
     * @param activity the activity to be set as listener
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProfileCallbacks) {
            this.listener = (ProfileCallbacks) activity;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the arguments must carry start_time and retry_time; a recreated
        // fragment reads back the ones it saved.
        if (savedInstanceState == null) {
            this.startTime = getArguments().getLong("start_time");
            this.retryTime = getArguments().getInt("retry_time");
        } else {
            this.startTime = savedInstanceState.getLong("start_time");
            this.retryTime = savedInstanceState.getInt("retry_time");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("start_time", this.startTime);
        outState.putInt("retry_time", this.retryTime);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_prof_sms_code, container, false);


        // Get text views
        retryCountdown = root.findViewById(R.id.profilationRetrySMSCountdown);
        retryButton = root.findViewById(R.id.profilationRetrySMSButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (canResend(SmsCodeFragment.this)) {
                    listener.onResendCodeRequested();
                }
            }
        });

        // Get SMS UI
        codeFlipper = root.findViewById(R.id.profilationCodeFlipper);

        // setup the sms code
        codeField = root.findViewById(R.id.profilationCode);
        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkCode(SmsCodeFragment.this);
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopped so it never ticks while paused; onResume creates a new one through
        // startCountdown.
        if (timer != null) {
            timer.stop();
        }
        timer = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.startCountdown(this.retryTime, this.startTime);
    }
}
