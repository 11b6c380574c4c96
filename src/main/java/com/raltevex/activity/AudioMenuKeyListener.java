/*
 * Callback for the headset front key when it is set to the audio menu.
 */
package com.raltevex.activity;

/**
 * Implemented by screens that answer the headset's front key set to the audio menu.
 */
public interface AudioMenuKeyListener {

    void onAudioMenuKey();

}
