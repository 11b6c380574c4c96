/*
 * Preference that fetches regulation text from the server each time it is bound and shows it.
 * onBindView starts an HttpRequestTask to the server URL plus /api/regulation with the app's
 * language code, and onTextResult puts the response's content field into the text view.
 * cancelRequest stops a request still running.
 */
package com.raltevex.widget;

import app.media.util.AppUtils;
import app.net.http.HttpRequestTask;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RegulationPreference extends Preference implements HttpRequestTask.ResponseCallback
{
	private TextView textView;
	private HttpRequestTask task;

	public RegulationPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void cancelRequest()
	{
		if ( task != null )
		{
			task.cancel(true);
		}
	}

	@Override
	public void onFileResult(int resultCode, int state, String result, String requestId)
	{
	}

	@Override
	public void onTextResult(int resultCode, int state, String result)
	{
		// Only state 200 is used; any other state leaves the text as it was.
		if ( state == 200 )
		{
			try
			{
				JSONObject obj = new JSONObject(result);
				// optString returns an empty string for a missing key, so the text is then
				// cleared.
				String content = obj.optString("content");

				if ( content != null )
				{
					this.textView.setText(content);
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
		}

		task = null;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// The language goes in as the lang query parameter after the fixed path.
		String url = String.format("%s?lang=%s", new AppPreferences(getContext()).getServerUrl() + "/api/regulation", AppUtils.getLanguageCode());
		task = new HttpRequestTask(url);
		task.setCallback(this);
		task.execute();
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.regulation_preference, parent, false);
		this.textView = view.findViewById(R.id.textView1);
		return view;
	}
}
