/*
 * Plain record for one country or dial-code entry, ordered by display name.
 */
package com.raltevex.countries;

/**
 * A country of the server's list (id, flag, names) or, in the dial-code list, a phone region.
 */
public class Country implements Comparable<Country>
{
	public int id;
	public String name;
	public String langName;
	public String iso3Code;
	public String regionCode;
	public int dialCode;
	public int flagResId;
	// the same drawable as flagResId, under the name some callers use
	public int flagRes;

	@Override
	public int compareTo(Country other)
	{
		// Compares names only, so two entries with the same name count as equal. Both names must
		// be set.
		return name.compareTo(other.name);
	}
}
