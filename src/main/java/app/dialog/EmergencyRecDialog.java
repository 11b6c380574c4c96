/*
 * Shows one emergency position record: its note, user id, country and flag, a countdown to the
 * record's timestamp, a play/stop control and a report button. Play and stop are forwarded to the
 * hosting activity through RecordingPlaybackListener. The playing flag and progress bar follow
 * events from the shared playback client, whose listener is added in onCreate and removed in
 * onDestroy. Reporting sends one authenticated HTTP request to the configured server's report
 * path, and a 200 reply dismisses the dialog. onPause stops playback, the countdown and any
 * pending report, and onResume restarts the countdown.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.contact.PositionRecord;
import app.net.http.HttpRequestTask;

import com.raltevex.cbip.R;
import com.raltevex.countries.Country;
import com.raltevex.countries.CountryLookup;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.CountdownTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

public class EmergencyRecDialog extends DialogFragment implements CountdownTextView.OnFinishListener, HttpRequestTask.ResponseCallback {
    private PositionRecord record;
    private RecordingPlaybackListener listener;
    private ProgressBar progressBar;
    private TextView nicknameText;
    private TextView remainTimeText;
    private TextView userIdText;
    private ImageView flagImage;
    private TextView countryText;
    private ImageView playButton;
    /**
     * Mirrors the last state the playback client reported; the play button reads it but never sets
     * it.
     */
    private boolean playing;
    private TextView reportButton;
    private CountdownTextView countdown;
    /**
     * Non-null while a report request is pending; the report button checks it so only one runs at
     * a time.
     */
    private HttpRequestTask reportTask;

    /**
     * Called after every playback state event. When playback has stopped it resets the progress
     * bar and shows --:-- as the remaining time; in both states it swaps the button icon between
     * pause and play.
     */
    static void updatePlayState(EmergencyRecDialog dialog) {
        if (!dialog.playing) {
            dialog.progressBar.setProgress(0);
            TextView text = dialog.remainTimeText;
            if (text != null) {
                text.setText("--:--");
            }
        }
        dialog.playButton.setImageResource(dialog.playing ? R.drawable.alarm_alert_pause : R.drawable.alarm_alert_play);
    }

    final private MidlandListener playbackListener = new MidlandListener() {
        @Override
        public void onUpdate(int event, int arg0, int arg1, String arg2) {
            switch (event) {
                // playback state changed
                case 7656:
                    playing = (arg0 == 1);
                    updatePlayState(EmergencyRecDialog.this);
                    break;
                // playback progress changed
                case 7658:
                    // Progress events that arrive after a stop are dropped so they cannot
                    // overwrite the reset display.
                    if (!playing) {
                        return;
                    }
                    progressBar.setProgress(arg0);
                    if (remainTimeText != null) {
                        // arg1 is passed as a millisecond count, which SimpleDateFormat formats as
                        // a time; only minutes and seconds are shown, with a leading minus as time
                        // left.
                        String fmtTime = new SimpleDateFormat("mm:ss").format(Long.valueOf(arg1));
                        String text = String.format("-%s", fmtTime);
                        remainTimeText.setText(text);
                    }
                    break;
            }

        }
    };

    @Override
    public void onFileResult(int type, int statusCode, String filename, String text) {

    }

    @Override
    public void onTextResult(int type, int statusCode, String text) {
        // result of the report request
        if (type == 4) {
            // Type 4 matches the mode set on the report task below. Only a 200 closes the dialog
            // and shows the toast; any other status leaves it open with no message.
            if (statusCode == 200) {
                dismiss();
                String msg = getString(R.string.emergency_reported);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }
        // Cleared for every result so the report button can start a new request.
        reportTask = null;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without a matching host the listener stays null and the play button does nothing.
        if (activity instanceof RecordingPlaybackListener) {
            listener = (RecordingPlaybackListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The record must be present in the arguments; onCreateDialog, the play button, onPause
        // and onResume all read it without a null check.
        record = (PositionRecord)getArguments().getSerializable("emergency_rec");
        // Registered here and removed in onDestroy, so playback events reach the dialog for its
        // whole fragment lifetime.
        MidlandClient.getInstance().addListener(playbackListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GrayDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_emergency_rec_new, null);
        builder.setView(view);

        nicknameText = view.findViewById(R.id.textViewEmergencyRecNickname);
        nicknameText.setText(record.note);

        userIdText = view.findViewById(R.id.textViewEmergencyUserId);
        // The user id line shows record.rank.
        String userIdStr = String.format("%s: %d", getString(R.string.user_id), record.rank);
        userIdText.setText(userIdStr);

        flagImage = view.findViewById(R.id.emergencyRecFlag);
        countryText = view.findViewById(R.id.textViewEmergencyCountryName);
        // The country is looked up from record.status; when no match is found, the name and flag
        // keep whatever the layout shows.
        Country country = CountryLookup.find(getActivity(), record.status);
        if (country != null) {
            countryText.setText(country.name);
            flagImage.setImageResource(country.flagRes);
        }

        playButton = view.findViewById(R.id.emergencyRecPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // The click only asks the host to start or stop; playing changes later, when the
                // playback client reports the new state.
                if (playing == false) {
                    listener.onPlayRecording(record.name);
                }
                else {
                    listener.onStopRecording(record.name);
                }
            }
        });

        progressBar = view.findViewById(R.id.progressBarEmergency);
        countdown = view.findViewById(R.id.emergencyRecCountdown);
        // Counts down to record.timestamp; onResume sets this deadline again after onPause cancels
        // it.
        countdown.setDeadline(record.timestamp);
        countdown.setPrefix(getString(R.string.emergency_countdown));
        countdown.setOnFinishListener(this);

        // setup report button
        reportButton = view.findViewById(R.id.textViewButtonReportEmergency);
        reportButton.setVisibility(View.VISIBLE);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // don't allow concurrent report tasks to be created.
                if ((PositionRecord.serverUrl != null) && (PositionRecord.serverUrl.length() > 0) && (reportTask == null)) {
                    // Locale.US keeps the URL formatting independent of the device locale.
                    String url = String.format(Locale.US, "%s/report", PositionRecord.serverUrl);
                    reportTask = new HttpRequestTask(url);
                    // report request
                    reportTask.setMode(4);
                    reportTask.setAuthToken(MainApp.getInstance().getAuthToken());
                    reportTask.setCallback(EmergencyRecDialog.this);
                    // The record's name is sent as the id query parameter, the same name used to
                    // play the recording.
                    HttpRequestTask.QueryParam param = new HttpRequestTask.QueryParam("id", record.name);
                    reportTask.setParams(param);
                    reportTask.execute();
                }
            }
        });

        remainTimeText = view.findViewById(R.id.textViewEmergencyRemainTime);
        builder.setNegativeButton(getString(R.string.close), null);
        return builder.create();
    }

    @Override
    public void onPause() {
        // stop play task if active
        if (playing && (listener != null)) {
            // Stops playback only when it is running, so a paused dialog does not leave the
            // recording playing.
            listener.onStopRecording(record.name);
        }

        if (countdown != null) {
            countdown.cancel();
        }

        // Detaching the callback keeps a late result from dismissing a paused dialog; a cancelled
        // task never reports, so it is dropped here for the next report.
        if (reportTask != null) {
            reportTask.cancel(true);
            reportTask.setCallback(null);
            reportTask = null;
        }

        // Paired with resume() in onResume.
        playbackListener.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        playbackListener.resume();
        if (countdown != null) {
            // Restarts the countdown that onPause cancelled.
            countdown.setDeadline(record.timestamp);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Matches the addListener call in onCreate.
        MidlandClient.getInstance().removeListener(playbackListener);
        super.onDestroy();
    }
}
