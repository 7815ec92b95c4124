package com.zaltatro.common;

import java.util.List;

/**
 * One promo of the Remote Config list (key ZaltaTro.RB1_REMOTE_CONFIG_PROMOS), as Gson reads it:
 * what the promo dialog shows and where it may be shown. Dates are yyyy-MM-dd, the last day the
 * promo is valid; an empty list of models, countries or stick types allows all.
 */
public class RB1ControllerPromoRemoteConfig {
    /**
     * Public fields filled by Gson. A key missing from the JSON leaves null, or false for
     * stickRestrictedByLocation.
     */
    public String id;
    public String title;
    public String message;
    public String link;
    public String rainCloudValidity;
    public String appValidity;
    public List<String> stickSupportedPlatform;
    public boolean stickRestrictedByLocation;
    public List<String> allowedOnModels;
    public List<String> allowedInCountries;

    /**
     * The preference that holds the user's "don't show this again" for this promo.
     */
    public String neverShowKey() {
        // One key per id; a null id gives "NEVER_SHOW_null".
        return "NEVER_SHOW_" + id;
    }
}
