/*
 * Shows a single layout resource chosen by the caller: newInstance stores the resource ID in the
 * arguments, onCreate copies it into layoutId, and onCreateView inflates it.
 */
package app.profile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment {

    private int layoutId;


    public static LayoutFragment newInstance(int layoutId) {
        LayoutFragment lf = new LayoutFragment();

        Bundle args = new Bundle();
        args.putInt("layout_id", layoutId);
        lf.setArguments(args);

        return lf;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance; a fragment built any other way has no arguments
        // to read here.
        this.layoutId = getArguments().getInt("layout_id");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }
}
