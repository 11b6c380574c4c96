package app.profile.fragments;

/**
 * Implemented by the host activity. Fragments take it only in onAttach when the activity
 * implements it; otherwise they report nothing.
 */
public interface ProfileCallbacks {

    /**
     * Callback when the profile form holds a nickname, a country and a user type
     */
    void onProfileEntered(String nickname, int countryId, int userType);

    /**
     * Callback when a verification code is inserted by the user
     * @param verificationCode the verification code
     */
    void onSmsCodeEntered(String verificationCode, boolean sentMsg);

    /**
     * Callback for when the profile completion phase and login is finished
     */
    void onFlowFinished();

    /**
     * Callback for when the user changes the validity of the current screen.
     * @param ok true if the current screen contains valid user input, false otherwise
     */
    void onValidityChanged(boolean ok);

    /**
     * Callback when the user inserts his email
     * @param mail the email of the user
     * @param promotionalNewsletter true if the user agrees to promotional newsletters, false otherwise
     */
    void onMailEntered(String mail, boolean promotionalNewsletter);


    /**
     * Callback used to notify the container activity that the user picked or cleared the avatar
     * @param path the picked image's file path, empty when the avatar was cleared
     */
    void onAvatarChanged(String path);

    /**
     * Callback for when the user requests us to resend the SMS code through GUI
     */
    void onResendCodeRequested();


    /**
     * The first argument receives the selected country's dial code. The string holds the formatted
     * number without spaces, sent only when the number is valid.
     */
    void onPhoneNumberEntered(int dialCode, String phoneString);
}
