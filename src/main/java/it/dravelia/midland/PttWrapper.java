/*
 * Bridge between Java and the native library loaded in the static block. Calls into the library go
 * through the native methods, with Set taking a command code and three parameters. Updates coming
 * back through onUpdate are posted to the Handler made with the instance, so they reach the
 * PttWrapperListener on that Handler's thread rather than the calling one. commandName turns
 * command codes into names for a debug description of each update.
 */
package it.dravelia.midland;

import android.os.Handler;

public final class PttWrapper
        implements PttUpdateListener
{

    static {
        // Runs once when the class is initialized, before any instance exists or any native method
        // can be called; if the library cannot be found, loading throws UnsatisfiedLinkError and
        // the class cannot be used.
        System.loadLibrary("Midland");
    }

    public PttWrapper(PttWrapperListener listener) {
        // This listener receives every update passed to dispatchUpdate.
        this.listener = listener;
    }

    /**
     * Declared native, so their code lives in the library loaded above; nothing in this class
     * calls GetAudioLevel, Idle or InitJniEngine, so the order in which they are used is left to
     * callers.
     */
    public final native float GetAudioLevel();

    public final native void Idle();

    public final native void InitJniEngine();

    @Override
    public final void onUpdate(int command, int param1, int param2, String param3) {
        // Runs on whatever thread delivers the update; it only queues a PttUpdateTask holding this
        // wrapper and the four values, so the work happens later on the Handler's thread, in
        // posting order.
        this.handler.post(new PttUpdateTask(this, command, param1, param2, param3));
    }

    // Hands an update on to the listener; frequent updates are left out of the debug description.
    final void dispatchUpdate(int command, int param1, int param2, String param3) {
        // A param3 of 1200 characters becomes its first 500 characters followed by ".... truncated
        // (size 1200)"; shorter or null values stay as they are.
        String shortParam3 = param3 != null && param3.length() > 500
                ? param3.substring(0, 500) + ".... truncated (size " + param3.length() + ")"
                : param3;
        if (command != 9290 && command != 6803 && command != 7650 && command != 7701
                && command != 7652 && command != 7658 && command != 513) {
            // Debug description of the update; it is not written anywhere.
            new StringBuilder("onUpdate ").append(commandName(command))
                    .append(" p1 ").append(param1)
                    .append(" p2 ").append(param2)
                    .append(" p3 ").append(shortParam3);
        }
        // The listener always gets the full param3, never the shortened one.
        this.listener.onUpdate(command, param1, param2, param3);
    }

    /**
     * Maps each known code to its name and any other code to the empty string. The cases are not
     * in numeric order, which does not matter for a switch.
     */
    private static String commandName(int command) {
        switch (command) {
            case 100: return "cCommand_login";
            case 101: return "cCommand_logout";
            // Codes 100 to 112 cover login and its results; SubscribeActivity's comments refer to
            // 102 cResponse_login and 107 cLoginResult_needNick.
            case 102: return "cResponse_login";
            case 103: return "cResponse_didLogout";
            case 104: return "cPush_connected";
            case 105: return "cPush_tryingConnect";
            case 106: return "cLoginResult_needRegistration";
            case 107: return "cLoginResult_needNick";
            case 108: return "cLoginResult_complete";
            case 109: return "cLoginResult_failed";
            case 110: return "cLoginResult_later";
            case 111: return "cLoginResult_wrongDevice";
            case 112: return "cLoginResult_registrationInProgress";
            case 200: return "cCommand_nickCheck";
            // CompleteRegistrationActivity's comment refers to 201 for the profile and 5505,
            // cCommand_setUserIcon below, for a changed avatar.
            case 201: return "cCommand_nickSet";
            case 202: return "cCommand_avatarUpload";
            case 203: return "cResponse_didCheckNick";
            case 204: return "cResponse_didSetNick";
            case 205: return "cResponse_didUploadAvatar";
            case 300: return "cCommand_talkRequest";
            case 301: return "cCommand_talkFinish";
            case 302: return "cResponse_talkGranted";
            case 400: return "cCommand_updateContacts";
            case 401: return "cCommand_refreshContacts";
            case 402: return "cResponse_updateContacts";
            case 500: return "cCommand_refreshGroups";
            case 501: return "cCommand_activeGroup";
            // Codes 500 to 514 are group commands, pushes and responses; NewGroupActivity sends
            // 502 and closes on 511.
            case 502: return "cCommand_createGroup";
            case 503: return "cCommand_deleteGroup";
            case 504: return "cCommand_renameGroup";
            case 505: return "cCommand_groupAvatar";
            case 506: return "cCommand_groupReplaceMembers";
            case 507: return "cCommand_groupDeleteMember";
            case 508: return "cCommand_setGroupState";
            case 509: return "cCommand_setGroupUserState";
            case 5092: return "cCommand_updateGroupUsersInfo";
            case 510: return "cPush_activeGroup";
            case 511: return "cResponse_groupCreated";
            case 512: return "cResponse_userDeletedFromGroup";
            case 513: return "cPush_groupsUpdated";
            case 514: return "cPush_groupsChange";
            case 600: return "cCommand_updateGeoPosition ";
            case 6061: return "cPush_activeGroupsGeoPositionsUpdated";
            case 601: return "cCommand_refreshUsersStatus";
            case 602: return "cPush_talkStatus";
            case 603: return "cPush_usersStatusUpdated";
            case 604: return "cPush_singleStatusUpdated";
            case 1604: return "cPush_loggedByOtherLogin";
            case 9290: return "cPush_pong";
            case 1610: return "cCommand_enableTalkPrivate";
            case 605: return "cUserState_online";
            case 606: return "cUserState_offline";
            case 607: return "cUserState_talking";
            case 6077: return "cUserState_talkingInEmergency";
            case 608: return "cUserState_listening";
            case 700: return "cResponse_error";
            case 8000: return "cError_groupNameExist";
            case 8001: return "cError_1to1Block";
            case 8002: return "cError_groupDelete";
            case 8003: return "cError_registration";
            case 8004: return "cError_registrationWrongCode";
            case 8005: return "cError_wrongAppVersion";
            case 800: return "cSystem_updateNetworking";
            case 801: return "cSystem_updateFolders";
            case 5505: return "cCommand_setUserIcon";
            case 5506: return "cCommand_userIconRequest";
            case 5508: return "cPush_userIcon";
            case 5509: return "cCommand_setGroupIcon";
            case 5510: return "cCommand_groupIconRequest";
            case 5511: return "cPush_groupIcon";
            case 5512: return "cCommand_activateFirstIconsUpdate";
            case 6000: return "cCommand_setAudioFeedback";
            case 6003: return "cCommand_setVibrationFeedback";
            case 6001: return "cCommand_setInputVolume";
            case 6002: return "cCommand_setOutputVolume";
            case 6004: return "cCommand_setAudioDeviceSleepEnabled";
            case 6005: return "cPush_isBluetoothHSPaired";
            case 6006: return "cCommand_setAudioDeviceSleepQueue";
            case 6007: return "cCommand_setAudioFeedbackVolume";
            case 7000: return "cCommand_startPhoneCall";
            case 7001: return "cCommand_stopPhoneCall";
            case 6702: return "cPush_talkListenStart";
            case 6703: return "cPush_talkListenEnd";
            case 6801: return "cPush_activeGroupsOnlineNumberUpdated";
            case 6802: return "cCommand_enableGroupsOnlineNumberUpdates";
            case 6803: return "cPush_activeGroupCounter";
            case 6782: return "cPush_audioDeviceActive";
            // 5091, 50912 and 50913 are what SubscribeActivity sends for the number, the typed
            // code and a resend; 5092, listed with the group codes, is a different code.
            case 5091: return "cCommand_completeValidationRequest";
            case 50912: return "cCommand_completeValidationSMS";
            case 50913: return "cCommand_retrySMSValidation";
            case 666: return "cCommand_crashTester";
            case 9000: return "cCommand_preferredSampleRate";
            case 9001: return "cCommand_enableVoiceRecognitionMode";
            case 5920: return "cCommand_applicationInBackground";
            case 750: return "cPush_requestDebugContacts";
            case 751: return "cCommand_sendDebugContacts";
            case 7500: return "cCommand_enableToggleTimer";
            case 7501: return "cCommand_enableToggleMode";
            case 10000: return "cCommand_deleteMe";
            case 10001: return "cPush_deleteMe";
            case 20000: return "cCommand_setFilterDistance";
            case 20001: return "cCommand_setZenbeVelData";
            case 20004: return "cPush_ZenbeVelSerial";
            case 7600: return "cCommand_requestControl";
            case 7601: return "cPush_requestControl";
            case 7602: return "cCommand_blacklist";
            case 7603: return "cPush_blacklist";
            case 7604: return "cCommand_wheel";
            case 7605: return "cPush_multipleWheelAvailable";
            case 7606: return "cPush_wheelTurn";
            case 7607: return "cCommand_lock";
            case 7608: return "cPush_lock";
            case 7609: return "cCommand_lockSettings";
            case 76090: return "cPush_lockSettings";
            case 7610: return "cPush_emergencyAvailable";
            case 7650: return "cPush_askEmergencyRecRefresh";
            case 7651: return "cCommand_emergencyRecResponse";
            case 7652: return "cPush_emergencyRecs";
            case 7653: return "cPush_askEmergencyRecFile";
            case 7654: return "cCommand_emergencyRecFileResponse";
            case 7655: return "cCommand_emergencyRecPlay";
            case 7656: return "cPush_emergencyRecPlayState";
            case 7657: return "cPush_emergencyRecNotification";
            case 7658: return "cPush_emergencyRecPlayPosition";
            case 7700: return "cCommand_getPositionPhoto";
            case 7701: return "cPush_positionPhoto";
            case 20002: return "cPush_filterDistance";
            case 7900: return "cCommand_askDetailForDialog";
            case 7901: return "cPush_dialogDatas";
            case 40112: return "cCommand_setAudioIO";
            case 50000: return "cCommand_contactsGroup";
            case 50001: return "cCommand_externalImageManagement";
            case 50002: return "cPush_externalImageURL";
            case 50003: return "cPush_messageURL";
            case 50004: return "cPush_checkMessage";
            case 60000: return "cPush_banlist";
            case 61000: return "cPush_squelch100";
            case 60002: return "cCommand_additionalLanguages";
            case 60001: return "cPush_additionalLanguages";
            // Unknown codes, negative ones included, give the empty string.
            default: return "";
        }
    }

    /**
     * Takes the same four values that onUpdate delivers; what the library does with them is
     * decided on the native side.
     */
    public final native void Set(int command, int param1, int param2, String param3);

    /**
     * Created during construction, so it binds to the Looper of the thread that builds the
     * wrapper; building one on a thread without a Looper throws RuntimeException.
     */
    private Handler handler = new Handler();
    /**
     * Package-private and not final, so other classes in this package can replace the listener
     * after construction.
     */
    PttWrapperListener listener;
}
