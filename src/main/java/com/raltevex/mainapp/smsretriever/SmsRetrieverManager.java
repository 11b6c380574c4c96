/*
 * Singleton that drives SMS code retrieval: init builds it and reads the enabled flag from
 * AppPreferences, start either asks Play services to listen for an SMS or goes straight to the
 * code step, and submitCode stores an entered code. Outcomes reach the listener through casts to
 * ProfilationActivity, so the listener must be that activity. getInstance returns null until init
 * has run.
 */
package com.raltevex.mainapp.smsretriever;

import app.profile.fragments.SmsCodeFragment;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.raltevex.activity.ProfilationActivity;
import com.raltevex.mainapp.AppPreferences;

public class SmsRetrieverManager
{
	public static interface SmsListener
	{

	}

	private Context context;
	private AppPreferences prefs;
	private boolean smsEnabled;
	private SmsListener listener;
	private static SmsRetrieverManager instance;

	private SmsRetrieverManager(Context context)
	{
		this.context = context;
		prefs = new AppPreferences(context);
		smsEnabled = prefs.isSmsRetrieverEnabled();
	}

	public static void init(Context context)
	{
		instance = new SmsRetrieverManager(context);
	}

	public static SmsRetrieverManager getInstance()
	{
		return instance;
	}

	public String getHint()
	{
		return prefs.getSmsCode();
	}

	public void start()
	{
		if ( smsEnabled )
		{
			// Clearing first means getHint cannot return a code left over from an earlier attempt.
			prefs.clearSmsCode();
			prefs.setSmsRetrieverEnabled(true);
			// The callbacks report only whether listening started, not whether a message arrived.
			Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
			task.addOnSuccessListener(new OnSuccessListener<Void>()
			{
				@Override
				public void onSuccess(Void unused)
				{
					if (listener != null)
					{
						((ProfilationActivity) listener).showSmsCodeStep();
					}
				}
			});

			task.addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(@NonNull Exception e)
				{
					if (listener != null)
					{
						((ProfilationActivity) listener).showSmsRetrieveError();
					}
				}
			});
		}
		else if (listener != null)
		{
			((ProfilationActivity) listener).showSmsCodeStep();
		}
	}

	public boolean isSmsEnabled()
	{
		return smsEnabled;
	}

	public void submitCode(String code)
	{
		if (smsEnabled)
		{
			prefs.setSmsCode(code);

			if (listener != null)
			{
				// Nothing is reset if no fragment with this tag is currently added.
				SmsCodeFragment fragment = (SmsCodeFragment) ((ProfilationActivity) listener).getSupportFragmentManager().findFragmentByTag("insert_sms_code_screen");

				if (fragment != null)
				{
					fragment.resetSmsState();
				}
			}
		}
	}

	/**
	 * Only the stored preferences change here; the in-memory smsEnabled flag keeps its value until
	 * the next init.
	 */
	public void reset()
	{
		prefs.clearSmsCode();
		prefs.setSmsRetrieverEnabled(true);
	}

	public void setSmsEnabled(boolean enabled)
	{
		smsEnabled = enabled;
		prefs.setSmsRetrieverEnabled(enabled);
	}

	public void setListener(SmsListener listener)
	{
		this.listener = listener;
	}
}
