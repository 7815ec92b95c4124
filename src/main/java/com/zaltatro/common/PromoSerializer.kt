/*
 * Turns promo configs into a JSON array string, and returns "[]" if Gson throws.
 */
package com.zaltatro.common

import com.google.gson.Gson

object PromoSerializer {
    @JvmStatic
    fun toJson(promoConfigs: List<RB1ControllerPromoRemoteConfig>): String {
        return try {
            Gson().toJson(promoConfigs)
        } catch (e: Exception) {
            "[]"
        }
    }
}
