package com.zaltatro.common

import java.time.LocalDate

/**
 * What a promo asks of the phone and controller, with the current controller's values.
 */
data class DeviceCheckInputs(
    val link: String?,
    val rainCloudValidity: LocalDate?,
    val appValidity: LocalDate?,
    val currentDate: LocalDate,
    val currentControllerType: String,
    val stickSupportedPlatform: List<String>?,
    val stickRestrictedByLocation: Boolean,
    val allowedOnModels: List<String>?,
    val allowedInCountries: List<String>?,
    val currentCountry: String,
    val stickType: String,
)

/**
 * Decides whether a promo may be shown: it needs a link, its validity dates must not have passed,
 * and the controller model, stick type and (when the promo is restricted by location) country
 * must be among those it lists.
 */
object DeviceCheck {
    @JvmStatic
    fun isAllowed(inputs: DeviceCheckInputs): Boolean {
        if (inputs.link.isNullOrBlank()) return false
        // isAfter: the validity day itself still passes, and the promo stops the day after.
        if (inputs.rainCloudValidity != null && inputs.currentDate.isAfter(inputs.rainCloudValidity)) return false
        if (inputs.appValidity != null && inputs.currentDate.isAfter(inputs.appValidity)) return false
        // A null or empty list allows every model or stick type.
        if (!allows(inputs.allowedOnModels, inputs.currentControllerType)) return false
        if (!allows(inputs.stickSupportedPlatform, inputs.stickType)) return false
        // The country list has no such rule: when the promo is restricted by location, an empty
        // list allows no country.
        if (inputs.stickRestrictedByLocation &&
            inputs.allowedInCountries.orEmpty().none { it.equals(inputs.currentCountry, ignoreCase = true) }) return false
        return true
    }

    /**
     * Case is ignored, e.g. "abc" matches "ABC".
     */
    private fun allows(allowed: List<String>?, value: String): Boolean =
        allowed.isNullOrEmpty() || allowed.any { it.equals(value, ignoreCase = true) }
}
