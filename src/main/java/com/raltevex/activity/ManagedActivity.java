/*
 * Abstract activity base that adds one helper for showing a titled InfoDialog.
 */
package com.raltevex.activity;

import app.dialog.InfoDialog;

/**
 * Base for the app's screens: the permission and navigation helpers of BasePermissionActivity,
 * plus an error dialog with a title and a text.
 */
public abstract class ManagedActivity extends BasePermissionActivity {

    protected void showAlertDialog(String title, String text) {
        // Every dialog uses the same "genericdialog" tag.
        InfoDialog.newInstance(title, text).show(getFragmentManager(), "genericdialog");
    }
}
