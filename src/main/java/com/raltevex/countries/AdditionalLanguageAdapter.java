/*
 * List adapter over every country except the first, with a check box per row showing whether that
 * country's id is in a selection list. The constructor copies the given ids into its own list.
 * toggleLanguage adds or removes one id, caps additions at maxSelected, and re-sorts the selection
 * by CountryLookup position. getSelectedLanguages returns that same list, which the activity reads
 * for display and saving.
 */
package com.raltevex.countries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.cbip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdditionalLanguageAdapter extends BaseAdapter
{
	private class ViewHolder
	{
		public ImageView flagView;
		public TextView nameView;
		public CheckBox checkBox;
	}

	private final Context context;

	private LayoutInflater inflater;

	private List<Long> selectedLanguages;
	private List<Country> languages;
	private int maxSelected;

	public AdditionalLanguageAdapter(Context context, List<Long> selected, int maxSelected)
	{
		selectedLanguages = new ArrayList<Long>();
		languages = new ArrayList<Country>();

		this.context = context;
		selectedLanguages.addAll(selected);
		// Copying into a new list means the removal below leaves the list returned by
		// CountryLookup untouched.
		languages.addAll(CountryLookup.getCountries(context));
		// the first item in the country list is a placeholder entry
		languages.remove(0);
		inflater = LayoutInflater.from(context);

		this.maxSelected = maxSelected;
	}

	public List<Long> getSelectedLanguages()
	{
		return selectedLanguages;
	}

	/**
	 * If the id is absent and the list is already full, for example 4 of 4, nothing changes and no
	 * refresh is requested, but the sort below still runs.
	 */
	public void toggleLanguage(long id)
	{
		if (selectedLanguages.contains(id))
		{
			// The cast selects remove(Object), so the id is removed by value instead of being used
			// as an index.
			selectedLanguages.remove((Long) id);
			notifyDataSetChanged();
		} else if (selectedLanguages.size() < maxSelected)
		{
			selectedLanguages.add(id);
			notifyDataSetChanged();
		}

		// keep selected in country list order
		Collections.sort(selectedLanguages, new Comparator<Object>()
		{

			@Override
			public int compare(Object obj1, Object obj2)
			{
				Long countryId1 = (Long) obj1;
				Long countryId2 = (Long) obj2;

				// Ids are ordered by where their countries sit in the lookup list; ids at
				// positions 12 and 5 end up as [position 5, position 12].
				int pos1 = CountryLookup.getPosition(context, countryId1);
				int pos2 = CountryLookup.getPosition(context, countryId2);

				return pos1 > pos2 ? 1 : -1;
			}
		});
	}

	@Override
	public int getCount()
	{
		return languages == null ? 0 : languages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return languages == null ? null : languages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The activity's item-click listener passes this value to toggleLanguage.
		return languages == null ? 0 : languages.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.additional_lang_row, parent, false);
			holder = new ViewHolder();
			holder.flagView = (ImageView) convertView.findViewById(R.id.imageViewAdditionalLangFlag);
			holder.nameView = (TextView) convertView.findViewById(R.id.textViewAdditionalLangName);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkboxAdditionalLang);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		Country country = languages.get(position);

		holder.flagView.setImageResource(country.flagResId);
		holder.nameView.setText(country.name);
		// Casting to long boxes the value as a Long, so contains can match the stored Long ids; a
		// boxed Integer would never equal them.
		holder.checkBox.setChecked(selectedLanguages.contains((long) country.id));

		return convertView;
	}
}
