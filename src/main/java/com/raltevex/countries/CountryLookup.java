/*
 * Loads the country table once, lazily, into a static list and answers id lookups by scanning it.
 * loadCountries builds the whole list locally and publishes it only at the end. getCountries
 * triggers that load on first use. getPosition and getCountry search the published list and use
 * index 0, the placeholder, as the not-found answer.
 */
package com.raltevex.countries;

import android.content.Context;

import com.raltevex.cbip.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The countries of res/raw/countries (id, ISO alpha-2, ISO alpha-3, dial code, main language), in
 * file order after a placeholder with id 0. Names come from the device locale; the flag is the
 * drawable flag_&lt;alpha-2&gt;, 0 if there is none.
 */
public class CountryLookup
{
	/**
	 * Stays null until a load has completed. It is replaced whole, never modified in place.
	 */
	public static List<Country> countryList;

	public static void loadCountries(Context context)
	{
		List<Country> list = new ArrayList<Country>();
		Country placeholder = new Country();
		placeholder.name = context.getString(R.string.user_country_placeholder);
		// The placeholder keeps the default id 0 and sits at index 0, so real countries start at
		// index 1 in file order.
		list.add(placeholder);

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.countries), "UTF-8")))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Blank lines and lines starting with '#' are skipped. Any other line needs five
				// comma-separated fields: a missing field throws ArrayIndexOutOfBoundsException
				// and a non-numeric id or dial code throws NumberFormatException, and neither is
				// caught here.
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] fields = line.split(",");
				Country country = new Country();
				country.id = Integer.parseInt(fields[0]);
				country.regionCode = fields[1];
				country.iso3Code = fields[2];
				country.dialCode = Integer.parseInt(fields[3]);
				country.name = new Locale("", fields[1]).getDisplayCountry();
				country.langName = new Locale(fields[4]).getDisplayLanguage();
				// getIdentifier returns 0 when no drawable flag_<alpha-2> exists, for example
				// flag_it for IT.
				country.flagResId = context.getResources().getIdentifier("flag_" + fields[1].toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
				country.flagRes = country.flagResId;
				list.add(country);
			}
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		// Published only after the whole file was read. After a failed read the list stays null,
		// so the next getCountries tries again.
		countryList = list;
	}

	public static List<Country> getCountries(Context context)
	{
		// Loads on first use. Later calls return the same list without rereading the resource.
		if (countryList == null)
			loadCountries(context);
		return countryList;
	}

	/**
	 * The country with this id, or null (also for the placeholder's id 0).
	 */
	public static Country getCountry(Context context, long id)
	{
		int position = getPosition(context, id);
		// Index 0 means either an unknown id or id 0, and both give null rather than the
		// placeholder.
		return position == 0 ? null : getCountries(context).get(position);
	}

	public static Country find(Context context, long id)
	{
		return getCountry(context, id);
	}

	public static Country findCountry(Context context, long id)
	{
		return getCountry(context, id);
	}

	/**
	 * Index of the country in getCountries, 0 (the placeholder) if the id is unknown.
	 */
	public static int getPosition(Context context, long id)
	{
		List<Country> countries = getCountries(context);
		for (int i = 0; i < countries.size(); i++)
		{
			// First match wins, so with duplicate ids the earlier line in the file is found.
			if (countries.get(i).id == id)
				return i;
		}
		return 0;
	}
}
