/*
 * Adapter that shows countries as flag-and-name rows in one of two modes, set by the factory used.
 * newInstance loads the full list from CountryLookup, shows plain names in the colours from
 * setColors, and greys out the id 0 entry. newDialCodeInstance takes a caller's list, appends each
 * dial code to the name, and ignores the colours.
 */
package com.raltevex.countries;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltevex.cbip.R;

import java.util.List;

public class CountryListAdapter extends BaseAdapter
{
	private class CountryRowHolder
	{
		public LinearLayout rowLayout;
		public ImageView flagView;
		public TextView nameView;
	}

	private List<Country> countries;
	private LayoutInflater inflater;

	private boolean showDialCode;
	
	/**
	 * Both colours stay 0, a transparent colour int, until setColors is called.
	 */
	private int backgroundColor;
	private int textColor;

	/**
	 * Used only by newDialCodeInstance, which fills the fields itself.
	 */
	private CountryListAdapter()
	{}

	public static CountryListAdapter newInstance(Context applicationContext)
	{
		return new CountryListAdapter(applicationContext);
	}

	public static CountryListAdapter newDialCodeInstance(Context applicationContext, List<Country> countries)
	{
		CountryListAdapter clAdapter = new CountryListAdapter();
		clAdapter.countries = countries;
		clAdapter.inflater = LayoutInflater.from(applicationContext);
		clAdapter.showDialCode = true;

		return clAdapter;
	}

	private CountryListAdapter(Context applicationContext)
	{
		countries = CountryLookup.getCountries(applicationContext);
		inflater = LayoutInflater.from(applicationContext);
	}

	public void setColors(int textColor, int backgroundColor)
	{
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
	}

	@Override
	public int getCount()
	{
		return countries.size();
	}

	@Override
	public Object getItem(int position)
	{
		return countries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return countries.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CountryRowHolder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.country_row, parent, false);
			holder = new CountryRowHolder();
			holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.country_row_layout);
			holder.flagView = (ImageView) convertView.findViewById(R.id.imageViewCountryFlag);
			holder.nameView = (TextView) convertView.findViewById(R.id.textViewCountryName);
			convertView.setTag(holder);
		} else
		{
			holder = (CountryRowHolder) convertView.getTag();
		}

		Country country = countries.get(position);
		holder.flagView.setImageResource(country.flagResId);
		if (showDialCode)
		{
			// A dial code of 44 gives "Name  +44"; background and text colour keep whatever the
			// layout sets.
			holder.nameView.setText(String.format("%s  +%d", country.name, country.dialCode));
		} else
		{
			holder.rowLayout.setBackgroundColor(backgroundColor);
			// id 0 is the placeholder entry: no flag, greyed out
			if (country.id == 0)
			{
				// Resource id 0 clears the image, so a recycled row shows no leftover flag.
				holder.flagView.setVisibility(View.INVISIBLE);
				holder.flagView.setImageResource(0);
				holder.nameView.setTextColor(Color.GRAY);
			} else
			{
				// Visibility and colour are reset for each normal entry because a recycled row may
				// have last shown the placeholder.
				holder.flagView.setVisibility(View.VISIBLE);
				holder.nameView.setTextColor(textColor);
			}
			holder.nameView.setText(country.name);
		}
		return convertView;
	}
}
