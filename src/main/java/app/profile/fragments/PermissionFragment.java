package app.profile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.raltevex.cbip.R;

/**
 * Fragment for "Complete Your Profile" flow showing required permission
 */
public class PermissionFragment extends Fragment {

    private int permissionCode;

    private ImageView iconView;
    private TextView textView;


    /**
     * Show the icon and text of the given permission code
     */
    public void showPermission(int code) {

        // Stored before the switch, so onSaveInstanceState keeps even a code the switch does not
        // handle.
        permissionCode = code;

        // Configure the view according to the permission code
        switch (code) {
            case 21:
                iconView.setImageResource(R.drawable.profiling_permission_icon_gps);
                textView.setText(R.string.profilation_permission_position);
                break;
            case 22:
                iconView.setImageResource(R.drawable.profiling_permission_icon_phone);
                textView.setText(R.string.profilation_permission_phone);
                break;
            case 23:
                iconView.setImageResource(R.drawable.profiling_permission_icon_phonebook);
                textView.setText(R.string.profilation_permission_contacts);
                break;
            case 20:
                iconView.setImageResource(R.drawable.profiling_permission_icon_microphone);
                textView.setText(R.string.profilation_permission_mic);
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create layout for this fragment
        View root = inflater.inflate(R.layout.fragment_prof_permissions, container, false);

        // Locate placeholders
        iconView = root.findViewById(R.id.profilationPermissionIcon);
        textView = root.findViewById(R.id.profilationPermissionText);

        // Get permission code from the arguments, or from the saved state if the fragment is recreated
        int code = (savedInstanceState == null)
                ? getArguments().getInt("permission_code")
                : savedInstanceState.getInt("permission_code");


        // Reconfigure view according to the code
        showPermission(code);

        // Return view
        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Same key as the argument, so a recreated view reads it back the same way.
        outState.putInt("permission_code", permissionCode);
        super.onSaveInstanceState(outState);
    }
}
