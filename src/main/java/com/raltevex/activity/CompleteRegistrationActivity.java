package com.raltevex.activity;

import android.os.Bundle;

import com.raltevex.cbip.R;
import app.profile.fragments.UserProfileFragment;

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
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, new UserProfileFragment(),
                            "completeregistrationfragment")
                    .commit();
        }
    }

    @Override
    public void onBackPressed ()
    {

        super.onBackPressed();
        // Ends the whole process right after the default back handling.
        System.exit(0);

    }
}
