/*
 * Lets the user pick a country and type a phone number, and reports the number to the host
 * activity once libphonenumber can parse and format it. onCreateView builds the country list from
 * the available locales, one entry per display name, attaches dial codes and IDs from
 * CountryLookup, sorts it and preselects the device's country. Changing the selected country or
 * the text runs validatePhone, which reports validity and, when valid, the dial code with the
 * number in national format.
 */
package app.profile.fragments;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.raltevex.cbip.R;
import com.raltevex.countries.Country;
import com.raltevex.countries.CountryListAdapter;
import com.raltevex.countries.CountryLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

/**
 * Fragment for "Complete Your Profile" flow in which the user inserts his phone number
 */
public class ProfileInsertPhoneFragment extends Fragment {

    private ProfileCallbacks listener;

    private Spinner countrySpinner;
    private EditText phoneField;
    private ArrayList<Country> countries;
    private CountryListAdapter countryAdapter;


    /**
     * Produces a formatted number only when parsing with the selected country's region code
     * succeeds and isValidNumber accepts it; the validity sent to the listener is simply whether
     * that formatted string exists.
     */
    private void validatePhone() {
        if (listener != null) {

            String phoneString = phoneField.getText().toString();
            Phonenumber.PhoneNumber number = null;
            String formattedPhone = null;
            // an invalid number is not formatted at all
            boolean formatNumber = true;
            try {
                Country selectedCountry = ((Country) countrySpinner.getSelectedItem());

                // The region code lets numbers typed without an international prefix be read as
                // local to the chosen country.
                number = PhoneNumberUtil.getInstance().parse(phoneString, selectedCountry.regionCode);
                if(!PhoneNumberUtil.getInstance().isValidNumber(number))
                {
                    formatNumber = false;
                }
            }
            catch (NumberParseException e)
            {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }

            if(formatNumber)
            {
                try
                {
                    formattedPhone = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
                catch (Exception e)
                {
                    System.err.println(e.toString());
                }
            }

            // Validity is sent on every call made with a listener; the number itself is sent only
            // when it is valid.
            listener.onValidityChanged(formattedPhone != null);
            if(formattedPhone != null)
            {
                Country selectedCountry = ((Country) countrySpinner.getSelectedItem());
                // Spaces from the national format are stripped before sending; for example a
                // national form of 030 123456 is sent as 030123456, together with the country's
                // dial code.
                listener.onPhoneNumberEntered(selectedCountry.dialCode, formattedPhone.replace(" ", ""));
            }

        }
    }


    /**
     * Set the listener for this fragment
     * @param activity the activity to be set as listener
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProfileCallbacks) {
            this.listener = (ProfileCallbacks) activity;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_prof_insert_phone, container, false);


        // setup spinner
        countrySpinner = root.findViewById(R.id.profilationCountriesSpinner);
        // Changing the country changes the region used for parsing, so the number is validated
        // again.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // dial code changed so re-validate
                validatePhone();
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Both this name and every entry's name come from getDisplayCountry() in the
        // default locale, so the device's own country compares equal below.
        String defaultCountry = getResources().getConfiguration().locale.getDisplayCountry();
        Locale[] locales = Locale.getAvailableLocales();

        countries = new ArrayList<>();

        // track added country names so we don't add any country twice
        // the country name should be unique
        HashSet<String> addedCountryNames = new HashSet<>();

        for (Locale locale : locales)
        {
            String country = locale.getDisplayCountry();
            String iso = locale.getCountry();
            // Locales without a country part, such as language-only ones, are skipped, as are
            // names already added.
            if (iso.length() > 0 && !addedCountryNames.contains(country))
            {
                // Any exception while building an entry, for instance from getISO3Country when a
                // locale has no three-letter code, drops that locale silently.
                try {
                    // A region unknown to libphonenumber gives a dial code of 0 and is left out of
                    // the list.
                    int ccode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso);
                    if (ccode != 0 && !iso.equals("TW")) // skip Taiwan
                    {
                        Country c = new Country();
                        c.name = country;
                        c.dialCode = ccode;
                        c.regionCode = iso;


                        // match country with ID
                        FragmentActivity activity = getActivity();
                        String iso3code = locale.getISO3Country();
                        // The shared CountryLookup list is loaded on first need and reused for
                        // every later locale.
                        if (CountryLookup.countryList == null) {
                            CountryLookup.loadCountries(activity);
                        }

                        // Matches on the three-letter ISO code; a country with no match in
                        // CountryLookup keeps ID 0.
                        int countryId = 0;
                        for (int i = 0; i < CountryLookup.countryList.size(); i++)
                        {
                            Country cc = CountryLookup.countryList.get(i);
                            if (iso3code.equals(cc.iso3Code)) {
                                countryId = cc.id;
                                break;
                            }
                        }

                        c.id = countryId;

                        addedCountryNames.add(country);
                        countries.add(c);
                    }
                }
                catch(Exception e) {

                }
            }
        }

        // Sorting happens before the adapter is set, so the positions searched below match the
        // order shown in the spinner.
        Collections.sort(countries);

        countryAdapter = CountryListAdapter.newDialCodeInstance(getActivity(), countries);
        countrySpinner.setAdapter(countryAdapter);

        // Get default country position
        for (int i = 0; i < countries.size(); i++)
        {
            Country c = countries.get(i);
            // Names are unique in the list, so at most one position matches; if the device country
            // is absent, the spinner keeps its default selection.
            if (c.name.equals(defaultCountry))
            {
                countrySpinner.setSelection(i);
            }
        }

        // setup the cellphone number
        phoneField = root.findViewById(R.id.profilationPhone);
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // keep only digits and dots
                String text = s.toString().replaceAll("[^\\d.]", "");
                // Rewriting the text fires this watcher again; the second pass finds nothing to
                // strip, so the recursion stops after one extra call, and the cursor is put back
                // at the end of the cleaned text.
                if(!s.toString().equals(text))
                {
                    phoneField.setText(text);
                    phoneField.setSelection(text.length());
                }

                validatePhone();
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Reports the starting validity once the view exists, before any typing.
        validatePhone();

        return root;
    }
}
