/*
 * Profile editing screen for the device's own user. On a fresh start it fills the form and avatar
 * from GroupManager's self user and account values; after recreation it fills them from the bundle
 * written in onSaveInstanceState. The user can pick an avatar from a gallery intent or clear it
 * with a long press. The save button validates the form and then saveProfile sends any changes
 * through MidlandClient. The avatarEdited and avatarBase64 fields are shared by the picker result,
 * the long-press clear, state saving and saveProfile, so an avatar message goes out only when the
 * avatar was touched on this screen. The delete button asks for confirmation through ConfirmDialog
 * before sending a request.
 */
package com.raltevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.contact.Contact;
import app.contact.GroupManager;
import app.dialog.ConfirmDialog;
import app.dialog.InfoDialog;
import app.media.util.AppUtils;
import app.media.util.ImageUtils;
import app.usertype.UserTypeAdapter;

import com.raltevex.cbip.R;
import com.raltevex.countries.CountryListAdapter;
import com.raltevex.countries.CountryLookup;
import com.raltevex.widget.IconView;

import it.dravelia.midland.MidlandClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements ConfirmDialog.ConfirmListener {
    private EditText nickname, email;
    private Spinner countrySpinner, userTypeSpinner;
    private SwitchCompat promoSwitch;
    private IconView avatarView;
    private TextView saveButton,deleteButton;
    /**
     * Set by a picked image or by a long-press clear. When false, saveProfile sends no avatar
     * message and onCreate shows the stored icon instead of decoding avatarBase64.
     */
    private boolean avatarEdited;
    /**
     * Base64 text of the bitmap currently shown, or empty after setAvatar(null). This is the value
     * sent under "icon" in message 5505.
     */
    private String avatarBase64;
    /**
     * Used as both the dialog id and the user data for the delete confirmation; onPositive ignores
     * both.
     */
    public static final int DEFAULT_VALUE = 0;

    // Static Methods
    static void saveProfile(final ProfileActivity context, final String trimmed_nick) {
        // Without a self user nothing is sent. The avatar goes out first, as its own message 5505,
        // whether or not any other field changed.
        final Contact user = GroupManager.getInstance().getSelfUser();
        if (user != null) {
            if (context.avatarEdited) {
                JSONObject avatarData = new JSONObject();
                try {
                    avatarData.put("icon", context.avatarBase64);
                } catch (JSONException e) {
                }
                MidlandClient.getInstance().send(5505, 0, 0, avatarData.toString());
            }
            // The nickname is url-encoded with a limit of 20. The stored name is compared after
            // AppUtils.urlEncode, so both sides of nickChanged are in encoded form.
            String new_nick = AppUtils.urlEncodeLimited(trimmed_nick, 20);
            // Spinner item ids, not positions, are sent. The country id is compared against
            // user.getCountryId().
            final int country_id = (int) context.countrySpinner.getSelectedItemId();
            final int type = (int) context.userTypeSpinner.getSelectedItemId();
            final String mail = AppUtils.urlEncode(context.email.getText().toString().trim());
            final boolean promo = context.promoSwitch.isChecked();
            // Each flag compares a form value with the value GroupManager holds now. For example,
            // an unchanged email still encodes to the same text and counts as unchanged.
            boolean nickChanged = !new_nick.equals(AppUtils.urlEncode(user.getName()));
            boolean statusChanged = user.getCountryId() != country_id;
            boolean typeChanged = GroupManager.getInstance().getAccountType() != type;
            boolean emailChanged = !mail.equals(AppUtils.urlEncode(GroupManager.getInstance().getEmail()));
            boolean promoChanged = GroupManager.getInstance().isPromo() != promo;
            // Message 201 carries all five fields when any one of them differs, so unchanged
            // fields are resent with their current values.
            if (nickChanged || statusChanged || typeChanged || emailChanged || promoChanged) {
                JSONObject userData = new JSONObject();
                try {
                    userData.put("nick", new_nick);
                    userData.put("lang", country_id);
                    userData.put("type", type);
                    userData.put("email", mail);
                    userData.put("promo", promo ? 1 : 0);
                    MidlandClient.getInstance().send(201, 0, 0, userData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null bitmap shows the placeholder and empties avatarBase64. If encoding throws, a toast is
     * shown and the method calls itself with null. That call ends there because the null branch
     * does not recurse.
     */
    private void setAvatar(Bitmap bitmap) {
        if (bitmap == null) {
            avatarBase64 = "";
            avatarView.setPlaceholder(R.drawable.registration_placeholder);
        } else {
            try {
                avatarBase64 = ImageUtils.encodeBitmapToBase64(bitmap);
                avatarView.setBitmap(bitmap);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                setAvatar(null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the one the avatar click uses, is handled here. avatarEdited is set
        // before loading, so a failed load still counts as an edit and leaves the avatar cleared
        // through setAvatar(null).
        if ((data != null) && (requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            avatarEdited = true;
            Bitmap bitmap = null;
            String file_path = ImageUtils.getFilePath(this, data.getData(), false);
            try {
                // The image is loaded scaled and then cropped. An exception in either step leaves
                // bitmap null.
                bitmap = ImageUtils.loadScaledBitmap(this, file_path);
                bitmap = ImageUtils.scaleAndCrop(bitmap);
            } catch (Exception e) {
                e.getMessage();
                bitmap = null;
            }
            setAvatar(bitmap);
        }
    }

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.activity_profile);
        setupActionBar(false);
        // Keeps the soft keyboard hidden when the screen opens, even though the first field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        nickname =  (EditText) findViewById(R.id.editTextNickname);
        email = (EditText) findViewById(R.id.editTextProfileEmail);
        promoSwitch = (SwitchCompat) findViewById(R.id.switchProfilePromo);
        countrySpinner = (Spinner) findViewById(R.id.spinnerCountriesList);
        userTypeSpinner = (Spinner) findViewById(R.id.spinnerUserTypesList);
        CountryListAdapter adapter = CountryListAdapter.newInstance(this);
        adapter.setColors(Color.BLACK, Color.WHITE);
        countrySpinner.setAdapter(adapter);
        UserTypeAdapter userTypeAdapter = new UserTypeAdapter(this);
        userTypeSpinner.setAdapter(userTypeAdapter);
        avatarView = (IconView) findViewById(R.id.editProfileAvatar);
        avatarView.setIconBackgroundColor(Color.WHITE);
        avatarView.setPlaceholder(R.drawable.registration_placeholder);
        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("image/*");
                    // Code 1 ties this pick to onActivityResult. startActivityForResult throws
                    // when no activity handles ACTION_GET_CONTENT, and the catch turns that into a
                    // toast.
                    ProfileActivity.this.startActivityForResult(i, 1);
                } catch (Exception e) {
                    Toast.makeText(ProfileActivity.this, ProfileActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

        });
        avatarView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Marks the avatar as edited so the clear is sent on save. Returning true consumes
                // the long press so the click picker does not also open.
                avatarEdited = true;
                ProfileActivity.this.setAvatar(null);
                return true;
            }

        });

        Contact user = GroupManager.getInstance().getSelfUser();
        String nickValue, emailValue;
        int countryId, userTypePosition;
        boolean promoValue;
        // With no saved state, values come from GroupManager; a missing self user gives a null
        // nickname and country 0. With saved state, the bundle also restores the avatar flag and
        // its base64 text.
        if (instanceState == null) {
            if (user != null) {
                nickValue = user.getName();
                countryId = user.getCountryId();
            } else {
                nickValue = null;
                countryId = 0;
            }
            emailValue = GroupManager.getInstance().getEmail();
            // The stored account type is used directly as the type spinner's position.
            userTypePosition = GroupManager.getInstance().getAccountType();
            // account type 7 starts with no selection
            if (userTypePosition == 7) {
                userTypePosition = 0;
            }
            promoValue = GroupManager.getInstance().isPromo();
        } else {
            nickValue = instanceState.getString("nickname");
            countryId = instanceState.getInt("countries_pos");
            emailValue = instanceState.getString("email");
            userTypePosition = instanceState.getInt("type");
            promoValue = instanceState.getBoolean("promo");
            avatarEdited = instanceState.getBoolean("avatar_edited");
            avatarBase64 = instanceState.getString("base64_avatar");
        }

        // After recreation with an edited avatar, the bitmap is rebuilt from the saved base64
        // text. If that text is null, setAvatar(null) shows the placeholder instead.
        if (avatarEdited) {
            Bitmap bitmap = null;
            if (avatarBase64 != null) {
                byte[] data = Base64.decode(avatarBase64, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            setAvatar(bitmap);
        } else {
            if (user != null) {
                // avatarBase64 is emptied while the stored icon is shown, since no avatar is sent
                // unless avatarEdited becomes true.
                avatarBase64 = "";
                avatarView.loadImage(GroupManager.getInstance().getUserIconId(user.getUserId()), false);
            } else {
                setAvatar(null);
            }
        }
        nickname.setText(nickValue);
        email.setText(emailValue);
        promoSwitch.setChecked(promoValue);

        // countryId holds a country id, not a position, so CountryLookup.getPosition maps it to
        // the spinner row.
        countrySpinner.setSelection(CountryLookup.getPosition(this, countryId));
        userTypeSpinner.setSelection(userTypePosition);
        saveButton = (TextView) findViewById(R.id.textViewButtonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: nickname, country, user type, then email. The first failure
                // shows its error and stops. An item id of 0 counts as no selection for both
                // spinners.
                final String trimmed_nick = ProfileActivity.this.nickname.getText().toString().trim();
                if (!AppUtils.isValidUsername(trimmed_nick)) {
                    ProfileActivity.this.nickname.setError(ProfileActivity.this.getString(R.string.missing_name));
                } else {
                    if (ProfileActivity.this.countrySpinner.getSelectedItemId() == 0) {
                        InfoDialog.newInstance(null, ProfileActivity.this.getString(R.string.user_country_placeholder)).show(ProfileActivity.this.getFragmentManager(), "genericdialog");
                    } else if (ProfileActivity.this.userTypeSpinner.getSelectedItemId() == 0) {
                        InfoDialog.newInstance(null, ProfileActivity.this.getString(R.string.select_user_type)).show(ProfileActivity.this.getFragmentManager(), "genericdialog");
                    } else if(!AppUtils.isValidEmail(ProfileActivity.this.email.getText().toString().trim())) {
                        ProfileActivity.this.email.setError(ProfileActivity.this.getString(R.string.error));
                    } else {
                        // The sends are not awaited; the screen closes right after queuing them.
                        ProfileActivity.saveProfile(ProfileActivity.this, trimmed_nick);
                        ProfileActivity.this.finish();
                    }
                }
            }
        });
        deleteButton=(TextView)findViewById(R.id.textViewButtonDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog calls back onPositive or onNegative on this activity, which
                // implements ConfirmListener.
                ConfirmDialog.newInstance(DEFAULT_VALUE,getString(R.string.account_delete), getString(R.string.account_delete_message), getString(R.string.proceed), getString(R.string.cancel),DEFAULT_VALUE).show(getFragmentManager(), "confirm_dialog");
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the bar shows no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes the screen without saving any edits.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle indstate) {
        // Carries the fields, the avatar state and base64 text so the edits survive recreation.
        indstate.putInt("countries_pos", (int) countrySpinner.getSelectedItemId());
        indstate.putString("nickname", nickname.getText().toString());
        indstate.putString("email", email.getText().toString());
        // The type is saved as a position and the country as an id, matching how onCreate reads
        // each one back.
        indstate.putInt("type", userTypeSpinner.getSelectedItemPosition());
        indstate.putBoolean("promo", promoSwitch.isChecked());
        indstate.putBoolean("avatar_edited", avatarEdited);
        indstate.putString("base64_avatar", avatarBase64);
        super.onSaveInstanceState(indstate);
    }

    @Override
    public void onPositive(int dialog_id, int user_data) {
        // Confirming deletion only issues MidlandClient request 10000; the screen stays open.
        MidlandClient.getInstance().request(10000);
    }

    /**
     * Cancelling the delete dialog does nothing.
     */
    @Override
    public void onNegative(int dialog_id, int user_data) {

    }
}
