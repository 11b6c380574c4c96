package com.raltevex.activity;

import android.os.Bundle;

import com.raltevex.cbip.R;
import com.raltevex.fragment.registration.CompleteRegistrationFragment;

/**
 * Hosts the registration completion fragment; leaving it with Back ends the whole app process.
 */
public class CompleteRegistrationActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.base_activity_with_container);

        if (savedInstanceState == null)
        {
            this.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, CompleteRegistrationFragment.newInstance(),
                            "completeregistrationfragment")
                    .commit();
        }
    }

    @Override
    public void onBackPressed ()
    {

        // The fragment gets the back press first; it can be null when the committed transaction
        // has not run yet.
        CompleteRegistrationFragment registrationFragment = (CompleteRegistrationFragment)getFragmentManager().findFragmentByTag("completeregistrationfragment");

        if(registrationFragment != null) registrationFragment.handleBackPressed();

        super.onBackPressed();
        // Ends the whole process right after the default back handling.
        System.exit(0);

    }
}
