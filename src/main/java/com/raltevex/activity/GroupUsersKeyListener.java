/*
 * Callback for the headset front key when it is set to the group users.
 */
package com.raltevex.activity;

/**
 * Implemented by screens that answer the headset's front key set to the users in the group.
 */
public interface GroupUsersKeyListener {

	void onGroupUsersKey();
	
}
