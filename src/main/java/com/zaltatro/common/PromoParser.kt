/*
 * Parses a JSON array of promo configs once, logging the raw text first, and returns that list
 * through getPromos. Malformed or null JSON gives an empty list instead of an exception.
 */
package com.zaltatro.common

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import logging.LogTagProvider
import logging.TagLogger

class PromoParser(serializedPromos: String) {
    private val promos: List<RB1ControllerPromoRemoteConfig>

    init {
        val gsonBuilder = GsonBuilder().setLenient().create()
        val type = object : TypeToken<List<RB1ControllerPromoRemoteConfig>>() {}.type
        // The raw text is logged before parsing, so it shows up even when parsing fails.
        TagLogger.log(LogTagProvider.tagOf(this), serializedPromos)
        promos = try {
            gsonBuilder.fromJson(serializedPromos, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getPromos(): List<RB1ControllerPromoRemoteConfig> {
        return promos
    }
}
