package logging

import android.util.Log

/**
 * Debug log lines under a tag from LogTagProvider.
 */
object TagLogger {
    @JvmStatic
    fun log(tag: String, message: String?) {
        // A null message is logged as the text "null".
        Log.d(tag, message ?: "null")
    }
}
