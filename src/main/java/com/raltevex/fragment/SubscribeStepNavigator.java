/*
 * Callback contract through which the subscription steps are switched by whatever screen
 * implements it.
 */
package com.raltevex.fragment;

/**
 * Implemented by the subscription screen: moves the flow to the phone entry or to the wait for
 * the SMS.
 */
public interface SubscribeStepNavigator {

    void showInsertPhoneFragment();

    void showWaitingSmsFragment();
}
