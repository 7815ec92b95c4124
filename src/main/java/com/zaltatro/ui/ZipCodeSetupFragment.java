/*
 * Collects the controller's country and either a postal code or, for countries without postal
 * codes, a city code. onActivityCreated fills the postcode field from the controller, loads the
 * country list into the spinner named cityCodeSpinner and preselects the controller's country. It
 * then loads the no-postcode city map. onItemSelected switches between the postcode text field and
 * a city list in the spinner named countryCodeSpinner, and sets the field's length limit for the
 * chosen country. getZipOrCityCode, hasZipOrCityInput and isZipValid read whichever input is
 * active for the current country.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.rainbirdlib.common.CountryCodes;
import com.zaltatro.rainbirdlib.model.CountriesWithCodes;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.binding.SetupZipBinding;

public class ZipCodeSetupFragment extends SetupStepFragment implements AdapterView.OnItemSelectedListener
{
    private CountriesWithCodes countryData;
    SetupZipBinding binding;

    protected String countryCode;
    protected String cityCode;

    /**
     * Cities of the selected country, set only when that country is in noZipCodeCities;
     * cityListener indexes it by spinner position.
     */
    private ArrayList<CountryCodes.CityCodePair> cityCodePairs = null;
    /**
     * Maps a country code to its list of city pairs. It stays null until the end of
     * onActivityCreated, and hasCityList treats null as no city list.
     */
    private HashMap noZipCodeCities = null;

    public ZipCodeSetupFragment()
    {
        super();
        setupStep = ControllerSetupPresenter.SetupStep.Zip;
    }

    private boolean hasCityList()
    {
        // Decides between the city code and the typed postcode for every reader below.
        return (noZipCodeCities != null) && (noZipCodeCities.containsKey(getCountryCode()));
    }
    public String getCountryCode()
    {
        return countryCode;
    }
    public String getZipOrCityCode()
    {
        // The typed value is upper-cased again on read, on top of the AllCaps input filter.
        if (hasCityList())
            return cityCode;
        else
            return binding.zipcodeText.getText().toString().toUpperCase();
    }
    public boolean hasZipOrCityInput()
    {
        String zip = binding.zipcodeText.getText().toString();
        // With a city list this is true without looking at the text field; otherwise any non-empty
        // text counts as input.
        return hasCityList() || (zip.length() > 0);
    }
    public boolean isZipValid()
    {
      // InputValidator checks the text against the selected country's rules; countries with a city
      // list pass without a check.
      return hasCityList() || InputValidator.isValidPostalCode(binding.zipcodeText.getText().toString(),countryCode);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Set before the text below so the preset code is upper-cased. onItemSelected later
        // replaces this set with one that also limits length.
        binding.zipcodeText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        RBControllerInfo info = controller.getControllerInfo();
        String zip = info.getZipCode();
        String cc = info.getCountryCode();
        // Canadian postal codes are shown with a space after the third character
        if ((cc != null) && (zip != null) && (zip.length() > 4) && (cc.equals("CA")))
            zip = zip.substring(0,3) + " " + zip.substring(3);
        // For example, CA with K1A0B1 gives K1A 0B1. Codes of other countries are set unchanged.
        binding.zipcodeText.setText(zip);

        // Set up the Country pulldown ------------------------------------------------------------
        countryData = CountryCodes.getCountryList(requireContext());
        countryCode = countryData.countryCodes[0]; // Default to the first country

        // countries and countryCodes are treated as parallel arrays, so a spinner position picks
        // both the shown name and its code.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.rb_spinner_item, countryData.countries);
        adapter.setDropDownViewResource(R.layout.rb_spinner_item);
        binding.cityCodeSpinner.setAdapter(adapter);
        binding.cityCodeSpinner.setOnItemSelectedListener(this);

        if (cc != null)
        {
            // A linear search for the controller's country. If nothing matches, index stays 0 and
            // the first country is selected; if a code appears twice, the last match wins.
            int index = 0, i = 0;
            for (String s : countryData.countryCodes)
            {
                if (cc.equals(s)) index = i;
                i++;
            }
            binding.cityCodeSpinner.setSelection(index,true);
        }
        noZipCodeCities = CountryCodes.getNoZipCodeCities(requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = SetupZipBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        countryCode = countryData.countryCodes[pos];
        String annote;
        if (noZipCodeCities.containsKey(countryCode))
        {
            annote = getString(R.string.selectClosestCity);

            binding.zipcodeText.setVisibility(View.GONE);
            binding.countryCodeSpinner.setVisibility(View.VISIBLE);
            // The raw map value is cast to the list of city pairs, and these cities fill the
            // spinner named countryCodeSpinner.
            cityCodePairs = (ArrayList) noZipCodeCities.get(countryCode);

            ArrayAdapter<CountryCodes.CityCodePair> adapter = new ArrayAdapter<>(requireContext(), R.layout.rb_spinner_item, cityCodePairs.toArray(new CountryCodes.CityCodePair[0]));
            adapter.setDropDownViewResource(R.layout.rb_spinner_item);
            binding.countryCodeSpinner.setAdapter(adapter);
            binding.countryCodeSpinner.setOnItemSelectedListener(cityListener);
        }
        else
        {
            if (countryCode.equals("GB"))
                annote = getString(R.string.enterZipCodeGB);
            else
                annote = getString(R.string.enterZipCode);
            binding.zipcodeText.setVisibility(View.VISIBLE);
            binding.countryCodeSpinner.setVisibility(View.GONE);
        }
        binding.zipcodeAnnotate.setText(annote);
        // The length limit comes from CountryCodes.zipCodeLength for the new country. AllCaps is
        // listed again because setFilters replaces the whole filter set.
        binding.zipcodeText.setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(CountryCodes.zipCodeLength(countryCode))});
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Falls back to the first country, the same default onActivityCreated sets.
        countryCode = countryData.countryCodes[0];
    }

    /**
     * Listener for the city spinner. It keeps cityCode in step with the chosen city and empties
     * the postcode text.
     */
    private final AdapterView.OnItemSelectedListener cityListener = new AdapterView.OnItemSelectedListener()
    {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
        {
            binding.zipcodeText.setText("");
            cityCode = cityCodePairs.get(position).cityCode;
        }
        public void onNothingSelected(AdapterView<?> arg0)
        {
            // Falls back to the first city, so cityCodePairs must hold at least one entry when
            // this runs.
            cityCode = cityCodePairs.get(0).cityCode;
        }
    };
}
