/*
 * Formats and normalizes postal codes and loads country and city lists from CSV assets.
 * getCountryList and getNoZipCodeCities each pick a locale-specific asset file with an English
 * fallback and read it through readFromAssets. formatZipCodeForDisplay loads the city map lazily
 * into ZaltaTroApplication.cityCodes on first use and reuses it afterwards. For countries in that
 * map it shows a city name in place of the code; otherwise it inserts a separating space for CA
 * and NL. The remaining helpers give each country's expected code length and whether its codes may
 * contain letters.
 */
package com.zaltatro.rainbirdlib.common;

import android.content.Context;

import com.zaltatro.rainbirdlib.model.CountriesWithCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CountryCodes {

    /**
     * Two-letter ISO 3166-1 country codes, in the same upper-case form that the comparisons below
     * use.
     */
    public static final String CHINA = "CN";
    public static final String SOUTH_KOREA = "KR";
    public static final String PAKISTAN = "PK";
    public static final String SWITZERLAND = "CH";
    public static final String INDIA = "IN";
    public static final String SINGAPORE = "SG";
    public static final String INDONESIA = "ID";
    public static final String THAILAND = "TH";
    public static final String MALAYSIA = "MY";
    public static final String RUSSIA = "RU";
    public static final String SRI_LANKA = "LK";
    public static final String TAIWAN = "TW";
    public static final String MOROCCO = "MA";
    public static final String TUNISIA = "TN";
    public static final String PHILIPPINES = "PH";
    public static final String VIETNAM = "VN";
    public static final String UKRAINE = "UA";
    public static final String NORWAY = "NO";

    /**
     * Fallback asset that getNoZipCodeCities uses when no cities file exists for the device
     * language.
     */
    public static final String DEFAULT_CITIES_FILENAME = "cities-en.csv";

    public static String formatZipCodeForDisplay(String countryCode, String zipCode) {
        return formatZipCodeForDisplay(countryCode, zipCode, true);
    }

    public static String formatZipCodeForDisplay(String countryCode, String zipCode, boolean useCities) {
        String zipCodeFormatted = zipCode;
        // If the country has cities to choose from, always get the city name from the zip code string.
        if (ZaltaTroApplication.cityCodes == null) {
            // Loaded only while the shared map is null, so the asset file is parsed once and every
            // later call reuses it.
            ZaltaTroApplication.cityCodes = CountryCodes.getNoZipCodeCities(ZaltaTroApplication.getContext());
        }
        if (useCities && ZaltaTroApplication.cityCodes.containsKey(countryCode)) {
            ArrayList<CityCodePair> cityList = ZaltaTroApplication.cityCodes.get(countryCode);
            // The loop does not stop at a match, so if two pairs share a code the last one wins;
            // with no match the code is returned unchanged, and a null zipCode never equals a
            // cityCode, so null comes back.
            for (int index = 0; index < cityList.size(); index++) {
                CityCodePair pair = cityList.get(index);
                if (pair.cityCode.equals(zipCode)) {
                    zipCodeFormatted = pair.toString();
                }
            }
        } else if (countryCode !=null && zipCode != null && zipCode.length() > 4) {
            // Insert the separating space for countries with longer zip codes if not using cities.
            if (countryCode.equals("CA")) {
                // Example: "K1A 0B1" is longer than 4, becomes "K1A0B1", then "K1A" + " " + "0B1"
                // gives "K1A 0B1"; the case is left as entered.
                zipCodeFormatted = zipCode.replace(" ", "");
                zipCodeFormatted = zipCodeFormatted.substring(0, 3) + " " + zipCodeFormatted.substring(3);
            } else if (countryCode.equals("NL")) {
                zipCodeFormatted = zipCode.replace(" ", "");
                // Eight pad spaces keep substring(4, 6) in range for short input: "12345" becomes
                // "1234" + " " + "5 " = "1234 5 ", while "1234AB" gives "1234 AB".
                zipCodeFormatted = zipCodeFormatted+"        ";
                zipCodeFormatted = zipCodeFormatted.substring(0, 4) + " " + zipCodeFormatted.substring(4, 6);
            }
        }

        return zipCodeFormatted;
    }

    /**
     * Only codes longer than 6 characters are changed: spaces and dashes are removed and the first
     * four characters kept, so "1234-567" becomes "1234567" and then "1234"; shorter codes are
     * returned as given.
     */
    public static String formatForStick(String zipCode, String country) {
        String zipFormated;
        if (zipCode.length() > 6) {
            zipFormated = zipCode.replace(" ", "");
            zipFormated = zipFormated.replace("-", "");
            zipFormated = zipFormated.substring(0, 4);
            return zipFormated;
        }

        return zipCode;
    }

    public static CountriesWithCodes getCountryList(Context context) {
        String[][] country = null;

        // Read in from file
        try {

            // Files are tried in this order: countries-<language>-<COUNTRY>.csv, then
            // countries-<language>.csv, then countries-en.csv; the country part keeps its upper
            // case, as in countries-fr-CA.csv.
            String language = Locale.getDefault().getLanguage();
            String country_code = Locale.getDefault().getCountry();
            String filename = "countries-" + language.toLowerCase()+ ".csv";
            String filenameLong = "countries-" + language.toLowerCase()+ "-" + country_code + ".csv";
            // list("") returns the file names at the root of the assets folder, which is where
            // these files are looked up.
            List<String> assetsListLong = Arrays.asList(context.getResources().getAssets().list(""));
            if (assetsListLong.contains(filenameLong)) {
                filename = filenameLong;
            } else {
                if (!assetsListLong.contains(filename)) {
                    filename = "countries-en.csv";
                }
            }

            // Each row is expected as "code,name"; a row with no comma makes parts[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] result = readFromAssets(context, filename).split("\n");

            country = new String[result.length][2];
            for (int x = 0; x < result.length; x++) {
                String[] parts = result[x].split(",");
                country[x][0] = parts[0]; // Country Code
                country[x][1] = parts[1].replaceAll("\n", ""); // Country Name
            }

            // The comparator compares names, so any row whose name equals this first name sorts
            // before all other rows.
            final String regionCode = country[0][1]; // First one is the country region determined by locale

            // Keep the first entry on top, sort the rest by name.
            Arrays.sort(country, new Comparator<String[]>() {
                @Override
                public int compare(final String[] entry1, final String[] entry2) {
                final String a = entry1[1];
                final String b = entry2[1];
                int c;
                if (a.equals(regionCode)) {
                    c = -1;
                } else if (b.equals(regionCode)) {
                    c = 1;
                } else {
                    // String.compareTo orders by character value, not by locale collation, so for
                    // example "Zambia" sorts before a name starting with "Å".
                    c = a.compareTo(b);
                }
                return c;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The two arrays are parallel: countries[i] is the display name for countryCodes[i], in
        // the sorted order.
        CountriesWithCodes result = new CountriesWithCodes();
        result.countries = new String[country.length];
        result.countryCodes = new String[country.length];

        for (int i = 0 ; i < country.length; i++) {
            result.countries[i] = country[i][1];
            result.countryCodes[i] = country[i][0];
        }
        return result;
    }

    /**
     * Reads cities-<language>.csv, or cities-en.csv when that file is absent, and groups its rows
     * by country code, keeping file order within each list. An IOException is raised by the asset
     * listing or opening before any row is parsed, so in that case the method returns an empty
     * map.
     */
    public static HashMap<String, ArrayList<CityCodePair>> getNoZipCodeCities(Context context) {
        HashMap<String, ArrayList<CityCodePair>> cityHashMap = new HashMap<>();
        String language = String.format("cities-%s.csv", Locale.getDefault().getLanguage());
        language = language.toLowerCase();
        try {
            List<String> assetsList = Arrays.asList(context.getResources().getAssets().list(""));
            if (!assetsList.contains(language)) {
                language = DEFAULT_CITIES_FILENAME;
            }
            String[] result = readFromAssets(context, language).split("\n");
            for (int x = 0; x < result.length; x++) {
                String[] parts = result[x].split(",");
                String country_code = parts[0];
                ArrayList<CityCodePair> cities = null;
                if (cityHashMap.containsKey(country_code)) {
                    cities = cityHashMap.get(country_code);
                } else {
                    cities = new ArrayList<>();
                    cityHashMap.put(country_code, cities);
                }
                // Rows are "country,code,city", so the city name is the third field and the code
                // the second; a row with fewer than three fields throws here.
                CityCodePair city = new CityCodePair(parts[2], parts[1]);
                cities.add(city);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cityHashMap;
    }

    // Normalizes a postal code: upper case, truncated for PT, without spaces for CA and NL.
    public static String newFormatForStick(String pCode, String countryCode) {
        String postalCode = pCode.toUpperCase();
        // Example: "1000-001" for PT becomes "1000", and "k1a 0b1" for CA becomes "K1A0B1".
        if (countryCode.equals("PT") && postalCode.length() > 4) {

            postalCode = postalCode.substring(0, 4);
        } else if (countryCode.equals("CA") || countryCode.equals("NL")) {   // let's remove spaces
            postalCode = postalCode.replace(" ", "");
        }

        return postalCode;
    }

    /**
     * Each line gets a "\n" appended, so the text always ends with one; String.split drops
     * trailing empty strings, so callers splitting on "\n" get no blank last row. readLine also
     * strips "\r", so files with Windows line endings give the same rows.
     */
    public static String readFromAssets(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

        // do reading, usually loop until end of file reading
        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            sb.append(mLine + "\n"); // process line
            mLine = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    /**
     * The country code is upper-cased first, so "ca" and "CA" both give 7. The 7 for CA and NL
     * matches the spaced forms that formatZipCodeForDisplay builds, such as "K1A 0B1" and "1234
     * AB".
     */
    public static int zipCodeLength(String countryCode) {
        int length = 4;
        switch (countryCode.toUpperCase()) {
            case "CA" :
                length = 7;
                break;
            case "NL" :
                length = 7;
                break;
            case "CN" :
                length = 6;
                break;
            case "SG" :
                length = 6;
                break;
            case "IN" :
                length = 6;
                break;
            case "EE" :
                length = 5;
                break;
            case "SE" :
                length = 6;
                break;
            case "SK" :
                length = 6;
                break;
            case "UA" :
                length = 5;
                break;
            case "US" :
                length = 5;
                break;
            case "MY" :
                length = 5;
                break;
            case "ID" :
                length = 5;
                break;
            case "KR" :
                length = 5;
                break;
            case "IT" :
                length = 5;
                break;
            case "CZ" :
                length = 6;
                break;
            case "PL" :
                length = 6;
                break;
            case "BR" :
                length = 5;
                break;
            case "DE" :
                length = 5;
                break;
            case "TH" :
                length = 5;
                break;
            case "MX" :
                length = 5;
                break;
            case "VN" :
                length = 6;
                break;
            case "RO" :
                length = 6;
                break;
            case "FI" :
                length = 5;
                break;
            case "TW" :
                length = 5;
                break;
            case "TR" :
                length = 5;
                break;
            case "RU" :
                length = 6;
                break;
            case "FR" :
                length = 5;
                break;
            case "LK" :
                length = 5;
                break;
            case "UY" :
                length = 5;
                break;
            case "GT" :
                length = 5;
                break;
            case "BZ" :
                length = 5;
                break;
            case "HR" :
                length = 5;
                break;
            case "PK" :
                length = 5;
                break;
            case "GR" :
                length = 5;
                break;
            case "CR" :
                length = 5;
                break;
            case "ES" :
                length = 5;
                break;
            case "CL" :
                length = 5;
                break;
            case "MA" :
                length = 5;
                break;
            case "HN" :
                length = 5;
                break;
            case "CO" :
                length = 6;
                break;
            case "LT" :
                length = 5;
                break;
            case "NI" :
                length = 5;
                break;
            case "EC" :
                length = 6;
                break;
            // A switch matches by value, so default sitting among the cases still applies only to
            // codes not listed, including the three cases after it.
            default:
                length = 4;
                break;
            case "IE" :
                length = 8;
                break;
            case "PT" :
                length = 8;
                break;
            case "MT" :
                length = 8;
                break;
        }

        return length;
    }

    /**
     * Unlike zipCodeLength this compares with exact case, so "ca" returns false.
     */
    public static boolean zipCodeContainsLetters(String countryCode) {
        boolean zip_symbol_alpha = countryCode.equals("CA") || countryCode.equals("NL") || countryCode.equals("GB") || countryCode.equals("IE") || countryCode.equals("MT");
        return zip_symbol_alpha;
    }

    /**
     * Pairs a city's display name with the code stored for it; toString returns only the city,
     * which formatZipCodeForDisplay uses as the text it shows.
     */
    public static class CityCodePair {

        public CityCodePair(String city, String cityCode) {
            this.city = city;
            this.cityCode = cityCode;
        }

        /**
         * Field initializers run before the constructor body, so the constructor's arguments
         * replace these empty defaults.
         */
        public String city = "";
        public String cityCode = "";

        public String toString() {
            return city;
        }
    }
 }
