/*
 * Parses a JSON array of promo configs once, when the object is built, and then filters that list
 * by the caller's controller type, country and stick type. For each promo it builds a
 * DeviceCheckInputs record from the promo's fields, its two validity dates (parsed by DateMatcher)
 * and today's UTC date. DeviceCheck.isAllowed then decides whether the promo is kept.
 */
package com.zaltatro.common

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.time.LocalDate
import java.time.ZoneOffset

class PromoChecker(json: String) {
    private val promos: List<RB1ControllerPromoRemoteConfig>

    init {
        val gsonBuilder = GsonBuilder().setLenient().create()
        val type = object : TypeToken<List<RB1ControllerPromoRemoteConfig>>() {}.type
        // A parse failure, or JSON that yields null such as the literal null, leaves the list
        // empty. Later calls to filterPromos then return an empty list instead of throwing.
        promos = try {
            gsonBuilder.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun isPromoValid(
        promo: RB1ControllerPromoRemoteConfig,
        currentControllerType: String,
        currentCountry: String,
        stickType: String
    ): Boolean {
        // The date is read again on every call and in UTC, so the same promo can pass or fail
        // depending on when filterPromos runs relative to midnight UTC.
        val now = LocalDate.now(ZoneOffset.UTC)
        return DeviceCheck.isAllowed(
            DeviceCheckInputs(
            link = promo.link,
            rainCloudValidity = DateMatcher.parseDate(promo.rainCloudValidity),
            appValidity = DateMatcher.parseDate(promo.appValidity),
            currentDate = now,
            currentControllerType = currentControllerType,
            stickSupportedPlatform = promo.stickSupportedPlatform,
            stickRestrictedByLocation = promo.stickRestrictedByLocation,
            allowedOnModels = promo.allowedOnModels,
            allowedInCountries = promo.allowedInCountries,
            currentCountry = currentCountry,
            stickType = stickType,
            )
        )
    }

    fun filterPromos(currentControllerType: String, currentCountry: String, stickType: String): List<RB1ControllerPromoRemoteConfig> {
        // Each call builds a new list, and the kept promos stay in the order they were parsed.
        val filteredPromos = mutableListOf<RB1ControllerPromoRemoteConfig>()
        for (promo in promos) {
            if (isPromoValid(promo, currentControllerType, currentCountry, stickType)) {
                filteredPromos.add(promo)
            }
        }
        return filteredPromos
    }
}
