/*
 * Final registration screen: it hosts UserProfileFragment and keeps the nickname, language,
 * profile type, avatar path and validity that the fragment reports through the ProfileCallbacks
 * methods. Next sends those stored values through ProfilationActivity.sendProfile, starts the app
 * services and returns to the main screen, but only when the fragment's last report said the
 * profile is valid. Back ends the whole process.
 */
package com.raltevex.activity;

import android.os.Bundle;
import android.view.View;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import app.profile.fragments.ProfileCallbacks;
import app.profile.fragments.UserProfileFragment;

public class CompleteRegistrationActivity extends BaseActivity implements ProfileCallbacks
{
    // What the profile screen last reported: whether it is complete, and the values to send.
    private boolean profileComplete;
    private String nickname;
    private int language;
    private int profileType;
    private String iconPath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.profilation_activity);

        // Next sends a complete profile (201, and 5505 when the avatar was changed) and opens the
        // console, as the wizard does once registered.
        this.findViewById(R.id.navigationNext).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // profileComplete starts false, so Next does nothing until onValidityChanged(true)
                // arrives, and it stops working again if the fragment later reports false.
                if (profileComplete)
                {
                    // preferences comes from BaseActivity; iconPath is still null here if
                    // onAvatarChanged was never called.
                    ProfilationActivity.sendProfile(CompleteRegistrationActivity.this, preferences, nickname,
                            language, profileType, iconPath);
                    MainApp.getInstance().startServices();
                    returnToMain();
                }
            }
        });

        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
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
    public void onProfileEntered(String nickname, int language, int profileType)
    {
        this.nickname = nickname;
        this.language = language;
        this.profileType = profileType;
    }

    @Override
    public void onAvatarChanged(String iconPath)
    {
        this.iconPath = iconPath;
    }

    @Override
    public void onValidityChanged(boolean ok)
    {
        profileComplete = ok;
    }

    // The profile screen reports nothing else.
    @Override
    public void onSmsCodeEntered(String verificationCode, boolean sentMsg) {}

    @Override
    public void onFlowFinished() {}

    @Override
    public void onMailEntered(String mail, boolean promotionalNewsletter) {}

    @Override
    public void onResendCodeRequested() {}

    @Override
    public void onPhoneNumberEntered(int i, String phoneString) {}

    @Override
    public void onBackPressed ()
    {

        super.onBackPressed();
        // Ends the whole process right after the activity finishes, so Back never returns to an
        // earlier screen of the app.
        System.exit(0);

    }
}
