/*
 * Checks CountryLookup's country table. Position 0 holds an entry with id 0, and id 107 gives a
 * country with ISO3 code ITA, dial code 39 and a flag resource. getPosition maps id 107 back to
 * that same list entry.
 */
package com.raltevex.countries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.raltevex.TestApp;

@RunWith(RobolectricTestRunner.class)
public class CountryLookupTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void findsCountriesByIdAfterThePlaceholder() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, CountryLookup.getCountries(context).get(0).id);

        Country italy = CountryLookup.getCountry(context, 107);
        assertEquals("ITA", italy.iso3Code);
        assertEquals(39, italy.dialCode);
        assertNotEquals(0, italy.flagRes);
        assertEquals(italy, CountryLookup.getCountries(context).get(CountryLookup.getPosition(context, 107)));

        // Although id 0 is in the list, getCountry returns null for it, while getPosition falls
        // back to 0 for an unknown id such as 99999.
        assertNull(CountryLookup.getCountry(context, 0));
        assertEquals(0, CountryLookup.getPosition(context, 99999));
    }
}
