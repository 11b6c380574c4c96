/*
 * Screen where the user picks up to four additional languages from the country list, shows the
 * chosen ones as a row of flags, and sends the choice when the user leaves. onCreate takes the
 * first selection from the saved state or from GroupManager's pinned ids and gives it to
 * AdditionalLanguageAdapter. Taps on list rows and long presses on flags both toggle an id in the
 * adapter, then rebuild the flag row. The adapter's list is the single selection state:
 * onSaveInstanceState stores it, and saveAndExit compares it with the pinned ids and sends it only
 * when it differs.
 */
package com.raltevex.countries;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltevex.activity.BaseActivity;
import com.raltevex.cbip.R;

import app.contact.Contact;
import app.contact.GroupManager;
import app.media.util.AppUtils;
import it.dravelia.midland.MidlandClient;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdditionalLanguageActivity extends BaseActivity implements View.OnLongClickListener
{

	private LayoutInflater inflater;
	private LinearLayout selectedContainer;
	private ListView listView;
	private AdditionalLanguageAdapter adapter;

	/**
	 * Rebuilds the flag row from scratch on each call: it clears the container, then inflates one
	 * view per selected id that CountryLookup resolves, skipping ids with no country. Each view
	 * keeps the country id as its tag so onLongClick can toggle that language.
	 */
	private void refreshSelectedViews()
	{
		if (adapter != null)
		{
			List<Long> selectedLangs = adapter.getSelectedLanguages();
			selectedContainer.removeAllViews();
			for (int i = 0; i < selectedLangs.size(); i++)
			{
				Country c = CountryLookup.getCountry(this, selectedLangs.get(i));
				if (c != null)
				{
					View view = inflater.inflate(R.layout.remove_add_lang, null);
					ImageView flagView = (ImageView) view.findViewById(R.id.imageViewFlagSelected);
					flagView.setImageResource(c.flagResId);
					view.setTag(c.id);
					view.setOnLongClickListener(this);
					selectedContainer.addView(view);
				}
			}
		}
	}

	/**
	 * Counts the selection as unchanged when both lists are null, or when both hold the same ids
	 * after sorting; a size mismatch skips the sort. For example, pinned [7, 3] and selected [3,
	 * 7] both sort to [3, 7], so nothing is sent. A changed selection is sent as {"list":[...]}
	 * with code 60002. A JSONException is only printed, and the activity finishes either way.
	 */
	private void saveAndExit()
	{
		// check if modified
		List<Long> langs = adapter.getSelectedLanguages();
		List<Long> oldLangs = GroupManager.getInstance().getPinnedIds();
		boolean same = false;

		if (oldLangs == null && langs == null)
		{
			same = true;
		} else if ((oldLangs == null && langs != null) || (oldLangs != null && langs == null) || (oldLangs.size() != langs.size()))
		{
			same = false;
		} else
		{
			Collections.sort(oldLangs);
			Collections.sort(langs);
			same = oldLangs.equals(langs);
		}

		if (!same)
		{
			JSONObject jsonParam = new JSONObject();
			JSONArray jArray;
			try
			{
				jArray = new JSONArray();
				for (int i = 0; i < langs.size(); i++)
				{
					jArray.put(langs.get(i));
				}
				jsonParam.put("list", jArray);
				MidlandClient.getInstance().send(60002, -1, -1, jsonParam.toString());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		finish();
	}

	@Override
	public void onBackPressed()
	{
		saveAndExit();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_additional_lang);

		setupActionBar(false);

		// The same limit fills the description text and goes to the adapter, which refuses
		// additions beyond it.
		final int maxSelectable = 4;

		TextView descView = (TextView) findViewById(R.id.textViewAdditionalLangDesc);
		descView.setText(String.format(getString(R.string.additional_lang_desc), maxSelectable));

		Contact user = GroupManager.getInstance().getSelfUser();
		if (user != null)
		{
			Country country = CountryLookup.getCountry(this, user.getCountryId());
			if (country != null)
			{
				((TextView) findViewById(R.id.textViewAdditionalLangName)).setText(country.name);
				((ImageView) findViewById(R.id.imageViewAdditionalLangFlag)).setImageResource(country.flagResId);
			}
		}
		selectedContainer = (LinearLayout) findViewById(R.id.selectedLangContainer);
		listView = (ListView) findViewById(R.id.listViewAdditionalLang);

		// After a recreation, the selection restored from onSaveInstanceState wins over the pinned
		// ids, so unsaved changes survive.
		List<Long> langs = savedInstanceState == null ? GroupManager.getInstance().getPinnedIds() : AppUtils.toLongList(savedInstanceState.getLongArray("additional_langs"));
		inflater = LayoutInflater.from(this);
		adapter = new AdditionalLanguageAdapter(this, langs, maxSelectable);
		// Runs before the list is bound so the flag row already shows the starting selection.
		refreshSelectedViews();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// id comes from the adapter's getItemId, so it is a country id, not the row
				// position.
				adapter.toggleLanguage(id);
				refreshSelectedViews();
			}
		});
	}

	@Override
	public boolean onLongClick(View v)
	{
		// Only a tagged RelativeLayout is handled; any other view returns false, leaving the long
		// press unconsumed.
		if (v instanceof RelativeLayout)
		{
			Object objId = v.getTag();

			if (objId != null && adapter != null)
			{
				int id = (Integer) objId;
				adapter.toggleLanguage(id);
				refreshSelectedViews();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			saveAndExit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the current selection under the key that onCreate reads back.
		outState.putLongArray("additional_langs", AppUtils.toLongArray(adapter.getSelectedLanguages()));
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating anything, so the menu stays empty.
		return true;
	}
}
