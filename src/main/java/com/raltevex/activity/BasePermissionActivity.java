/*
 * Base activity that checks runtime permissions and requests them one at a time, sending each
 * result to two hooks that subclasses override. preferences records which permissions were already
 * requested, so isPermissionNeeded can tell a permission that was never asked for from one the
 * user refused for good. contactAskSession is kept across recreation in the saved state and lets
 * contacts be skipped. Request codes 20 to 23 tie nextPermissionToRequest, requestPermission and
 * onRequestPermissionsResult together. The class also offers the battery optimization prompt,
 * switches to the main and profilation screens, and keeps at most one message dialog, which it
 * dismisses on pause.
 */
package com.raltevex.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.dialog.InfoDialogListener;
import app.message.ServerMessage;
import app.message.MessageDialogFragment;
import com.raltevex.mainapp.AppPreferences;

import org.json.JSONObject;

public abstract class BasePermissionActivity extends AppCompatActivity implements InfoDialogListener {

	/**
	 * When true, nextPermissionToRequest skips the contacts permission; it is saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	protected boolean contactAskSession;
	/**
	 * Created in onCreate, so isPermissionNeeded, nextPermissionToRequest and requestPermission
	 * must not run before it exists.
	 */
	protected AppPreferences preferences;

	/**
	 * True only when phone state, audio recording and fine location are all granted; contacts are
	 * not part of this check.
	 */
	protected boolean hasCallPermissions() {
		return hasPermission(Manifest.permission.READ_PHONE_STATE)
				&& hasPermission(Manifest.permission.RECORD_AUDIO)
				&& hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	protected boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * A missing permission counts as needed if its flag is unset, meaning it was never requested,
	 * or if the system would still show a rationale. Once it has been requested and refused with
	 * no rationale left, this returns false, so it is not asked for again.
	 */
	private boolean isPermissionNeeded(String permission) {
		if (hasPermission(permission))
			return false;
		else
			return !preferences.isFlagEnabled(permission) || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
	}

	/**
	 * Checks in the fixed order audio, location, phone state, contacts and returns the request
	 * code of the first one needed. For example, audio granted but location needed gives 21, and 0
	 * means nothing is left to ask.
	 */
	protected int nextPermissionToRequest() {
		if (isPermissionNeeded(Manifest.permission.RECORD_AUDIO))
			return 20;
		else if (isPermissionNeeded(Manifest.permission.ACCESS_FINE_LOCATION))
			return 21;
		else if (isPermissionNeeded(Manifest.permission.READ_PHONE_STATE))
			return 22;
		else if (!contactAskSession && isPermissionNeeded(Manifest.permission.READ_CONTACTS))
			return 23;

		return 0;
	}

	protected void requestBatteryOptimizationExemption() {
		Intent intent = new Intent();
		String packageName = getPackageName();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The exemption check and its settings screen exist only from API 23; older devices, and
		// apps already exempt, get no prompt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// the device has no activity for this setting
				}
			}
		}
	}

	protected void returnToMain() {
		// 101 tells a waiting StartActivity that this was no cancellation.
		setResult(101);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * step goes into the extras unchanged; additional_message is added only for step 0.
	 */
	protected void openProfilation(int step, String message, String additional_message) {
		Intent intent = new Intent(this, ProfilationActivity.class);

		intent.putExtra("step", step);
		if (step == 0)
			intent.putExtra("additional_message", additional_message);

		if (message != null) {
			try {
				JSONObject jsonObject = new JSONObject(message);

				// For step 6 the message must hold the integers retrytime and waittime. When
				// waittime is positive, start_time is set back by retrytime minus waittime
				// seconds: retrytime 60 and waittime 20 put it 40000 ms in the past. A message
				// that fails to parse leaves only the step extra set.
				if (step == 6) {
					int retrytime = jsonObject.getInt("retrytime");
					int waittime = jsonObject.getInt("waittime");

					long start_time = System.currentTimeMillis();
					if (waittime > 0) {
						start_time -= (retrytime - waittime) * 1000;
					}
					intent.putExtra("retry_time", retrytime);
					intent.putExtra("start_time", start_time);
				}
			} catch (Exception e) {
			}
		}

		startActivityForResult(intent, 223344);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = new AppPreferences(this);
		if (savedInstanceState != null) {
			contactAskSession = savedInstanceState.getBoolean("contact_ask_session");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the message dialog, if one is showing, each time the activity pauses.
		MessageDialogFragment dlg = (MessageDialogFragment) getFragmentManager().findFragmentByTag("message_dialog");
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	@Override
	public void onOk() {
	}

	/**
	 * Hooks for subclasses; both do nothing here.
	 */
	protected void onPermissionDenied(int permissionId) {}
	protected void onPermissionGranted(int permissionId, boolean granted) {}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as happens when the request is interrupted, calls neither hook.
		if (grantResults.length > 0) {
			switch (requestCode) {
				case 20:
				case 21:
				case 22:
				case 24:
				case 23:
					// Only the first entry is read, which matches requestPermission always asking
					// for one permission. A denial with no rationale left goes to
					// onPermissionDenied. A refusal that can still be explained goes to
					// onPermissionGranted with granted false.
					boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
						onPermissionDenied(requestCode);
					} else {
						onPermissionGranted(requestCode, granted);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putBoolean("contact_ask_session", contactAskSession);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Marks the permission as requested before asking, which is what lets isPermissionNeeded
	 * detect a lasting refusal later. If the permission is already held, the grant hook runs at
	 * once with no system dialog.
	 */
	protected void requestPermission(String permission, int permissionCode) {
		if (ContextCompat.checkSelfPermission(this,
				permission)
				!= PackageManager.PERMISSION_GRANTED) {
			this.preferences.setFlagEnabled(permission);
			ActivityCompat.requestPermissions(this,
					new String[]{permission},
					permissionCode);
		} else {
			onPermissionGranted(permissionCode, true);
		}
	}

	/**
	 * Dismisses any dialog under the message_dialog tag before showing the new one, so at most one
	 * is shown; the message is built with the id error_id.
	 */
	protected void showMessageDialog(String title, String body) {
		FragmentManager fragmentManager = getFragmentManager();

		DialogFragment dialog = (MessageDialogFragment) fragmentManager.findFragmentByTag("message_dialog");
		if (dialog != null) {
			dialog.dismiss();
		}

		ServerMessage message = new ServerMessage("error_id");
		message.setTitleAndText(title, body);
		MessageDialogFragment.newInstance(message, null).show(fragmentManager, "message_dialog");
	}
}
