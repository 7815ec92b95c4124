package com.zaltatro.common

import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * Reads the yyyy-MM-dd dates of the promo list; a missing or unreadable date gives null.
 */
object DateMatcher {
    @JvmStatic
    fun parseDate(date: String?): LocalDate? {
        if (date.isNullOrBlank()) return null
        return try {
            // Surrounding spaces are dropped first. Any other format, or an impossible day, gives
            // null.
            LocalDate.parse(date.trim())
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
