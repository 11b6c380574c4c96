/*
 * Collects the user's e-mail and two consent switches in the profile flow and reports them to the
 * host activity. Each edit of the field, each toggle of either switch and the end of onCreateView
 * go through notifyListener, which sends the trimmed mail with the promotional choice and then
 * whether the screen may proceed. The field and both switch states are saved and restored across
 * recreation, and the keyboard is hidden when the Go action is pressed.
 */
package app.profile.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.raltevex.cbip.R;

import app.media.util.AppUtils;

/**
 * Fragment for "Complete Your Profile" flow in which the user inserts his e-mail
 */
public class MailFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set only when the attached activity implements ProfileCallbacks; while it is null,
     * notifyListener does nothing.
     */
    private ProfileCallbacks listener;

    private EditText mailField;
    private SwitchCompat technicalSwitch;
    private SwitchCompat promoSwitch;


    private String getMail() {
        return mailField.getText().toString().trim();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onMailEntered(getMail(), promoSwitch.isChecked());
            // The screen counts as valid only when the technical switch is on and the trimmed mail
            // passes AppUtils.isValidEmail; the promotional switch does not affect validity.
            listener.onValidityChanged(technicalSwitch.isChecked() && AppUtils.isValidEmail(getMail()));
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
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        notifyListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_prof_mail, container, false);


        mailField = root.findViewById(R.id.profilationMail);
        mailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyListener();
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        mailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Go hides the soft keyboard and consumes the action; any other action returns
                // false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }

                return false;
            }
        });

        // Get switches
        technicalSwitch = root.findViewById(R.id.profilationSwitchTechnical);
        technicalSwitch.setOnCheckedChangeListener(this);
        
        promoSwitch = root.findViewById(R.id.profilationSwitchPromotional);
        promoSwitch.setOnCheckedChangeListener(this);

        // Get saved state
        if (savedInstanceState != null) {
            // Restoring comes after both switches are looked up, because setText fires the
            // TextWatcher and notifyListener reads both switches.
            mailField.setText(savedInstanceState.getString("mail"));
            technicalSwitch.setChecked(savedInstanceState.getBoolean("technical"));
            promoSwitch.setChecked(savedInstanceState.getBoolean("promo"));
        }

        // Sends a first validity value as soon as the view exists, even when there was no saved
        // state to restore.
        notifyListener();

        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Saves the trimmed mail, so restored text loses any leading or trailing spaces.
        outState.putString("mail", this.getMail());
        outState.putBoolean("technical", technicalSwitch.isChecked());
        outState.putBoolean("promo", promoSwitch.isChecked());

        super.onSaveInstanceState(outState);
    }
}
