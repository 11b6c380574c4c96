package app.profile.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.raltevex.cbip.R;

import app.group2.GroupAdapter;
import app.groups.AddGroupsFragment;

/**
 * Fragment for "Complete Your Profile" flow in which the user picks public groups
 */
public class PublicGroupsFragment extends AddGroupsFragment {

    private ProfileCallbacks listener;


    /**
     * Set the listener for this fragment
     * @param activity the activity to be set as listener
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProfileCallbacks) {
            this.listener = (ProfileCallbacks) activity;
            // Nothing must be selected to continue, so validity is reported as true once, on
            // attach.
            listener.onValidityChanged(true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_prof_public_groups, container, false);

        // search box
        EditText filterBox = root.findViewById(R.id.profilationGroupsSearch);
        filterBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters again on every keystroke with the full current text.
                PublicGroupsFragment.this.onQueryChanged(s.toString());
            }
        });

        // resultsAdapter and resultsList are inherited, and both must be set before setupGroupList
        // runs.
        resultsAdapter = new GroupAdapter(getActivity(), 1);
        resultsAdapter.setTextColors(Color.WHITE, Color.LTGRAY);

        resultsList = root.findViewById(R.id.listSearchGroup);
        setupGroupList();

        return root;
    }
}
