/*
 * Shows the regulation text fetched from the server with three acceptance switches, and tells the
 * host activity whether the user may continue. Each switch change and each successful server
 * response run updateContinueState, which allows continuing only when all three switches are on
 * and some regulation text has arrived. The request is started in onResume and cancelled in
 * onPause, so the text is fetched again every time the fragment resumes; the switch states survive
 * recreation through the saved state, the text does not.
 */
package app.profile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;

import app.media.util.AppUtils;
import app.net.http.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for "Complete Your Profile" flow in which the user accepts regulations
 */
public class RegulationFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, HttpRequestTask.ResponseCallback {

    /**
     * Null unless the attached activity implements ProfileCallbacks, in which case
     * updateContinueState reports nothing.
     */
    private ProfileCallbacks listener;

    private SwitchCompat policy18Switch;
    private SwitchCompat termsSwitch;
    private SwitchCompat privacySwitch;


    private ProgressBar regulationLoader;
    private TextView regulationText;


    /**
     * Created in onResume; onPause cancels it, which relies on the fragment resuming before it
     * pauses.
     */
    private HttpRequestTask regulationTask;


    private void updateContinueState() {
        if (listener != null) {
            boolean accepted = policy18Switch.isChecked();
            accepted = accepted && termsSwitch.isChecked();
            accepted = accepted && privacySwitch.isChecked();

            // Empty text means the download has not succeeded yet, so continuing stays disabled
            // even with all switches on.
            accepted = accepted && regulationText.getText().length() > 0;

            listener.onValidityChanged(accepted);
        }
    }


    /**
     * Text response from server containing regulation for current language
     */
    @Override
    public void onTextResult(int requestID, int statusCode, String text) {
        // Responses with any other status leave the loader visible and do not re-evaluate the
        // state.
        if (statusCode == 200) {
            try {
                JSONObject jobj = new JSONObject(text);
                // The regulation is read from the content field of the JSON body; a body that is
                // not JSON is logged and the text stays as it was, though the state is still
                // re-evaluated.
                String regulation = jobj.optString("content");
                if (regulation != null) {
                    regulationLoader.setVisibility(View.GONE);
                    regulationText.setText(regulation);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // re-evaluate whether the user can continue
            updateContinueState();
        }
    }

    @Override
    public void onFileResult(int requestID, int statusCode, String contentType, String filePath) {}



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
        updateContinueState();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_prof_regulation, container, false);


        // Age policy switch
        policy18Switch = root.findViewById(R.id.profilationSwitch18);
        policy18Switch.setOnCheckedChangeListener(this);

        // Terms policy switch
        termsSwitch = root.findViewById(R.id.profilationSwitchTerms);
        termsSwitch.setOnCheckedChangeListener(this);

        TextView termsLink = root.findViewById(R.id.profilationTermsLink);
        // LinkMovementMethod makes the links inside these texts clickable.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());


        // Privacy policy switch
        privacySwitch = root.findViewById(R.id.profilationSwitchPrivacy);
        privacySwitch.setOnCheckedChangeListener(this);

        TextView privacyLink = root.findViewById(R.id.profilationPrivacyLink);
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());


        // Get regulation placeholders
        regulationText = root.findViewById(R.id.profilationTextRegulation);
        regulationLoader = root.findViewById(R.id.profilationRegulationLoading);


        // Get saved state
        if (savedInstanceState != null) {
            // setChecked fires onCheckedChanged, which reads regulationText, so the text view must
            // be looked up before this restore.
            policy18Switch.setChecked(savedInstanceState.getBoolean("switch_18"));
            termsSwitch.setChecked(savedInstanceState.getBoolean("switch_terms"));
            privacySwitch.setChecked(savedInstanceState.getBoolean("switch_privacy"));
        }


        // Enable continuing if we finished downloading the regulation
        updateContinueState();

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel request when fragment is paused
        regulationTask.cancel(true);
    }


    /**
     * Download the current regulation text
     */
    @Override
    public void onResume() {
        super.onResume();

        // request the regulation text
        String apiUrl = new AppPreferences(getActivity()).getServerUrl() + "/api/regulation";

        // The request goes to the server URL followed by /api/regulation?lang= and the current
        // language code, such as lang=en.
        String res = String.format("%s?lang=%s", apiUrl, AppUtils.getLanguageCode());

        regulationTask = new HttpRequestTask(res);
        regulationTask.setCallback(this);
        // The response arrives in onTextResult through the callback set above.
        regulationTask.execute();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Only the switch states are saved; the regulation text is requested again on resume.
        outState.putBoolean("switch_18", policy18Switch.isChecked());
        outState.putBoolean("switch_terms", termsSwitch.isChecked());
        outState.putBoolean("switch_privacy", privacySwitch.isChecked());

        super.onSaveInstanceState(outState);
    }
}
