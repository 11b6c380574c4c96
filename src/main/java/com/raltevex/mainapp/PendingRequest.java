package com.raltevex.mainapp;

/**
 * Carries the request code and, as playTone, the accessory flag passed to requestTalk.
 */
class PendingRequest implements BluetoothScoManager.PendingCall {

    final boolean playTone;
    final int requestCode;

    PendingRequest(TalkManager talkManager, int request, boolean bluetooth) {
        requestCode = request;
        playTone = bluetooth;
    }
}
