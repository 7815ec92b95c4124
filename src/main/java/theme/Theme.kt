package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's greens (res/values/colors.xml apptheme_color, rbGreen) for the Compose screens. */
val AppBarColor = Color(0xFF1B6E3A)
/**
 * ActionColor and the colours below share one green, and headerColor matches AppBarColor; change
 * them together to keep the screens alike.
 */
val ActionColor = Color(0xFF2E9D4F)
val headerColor = Color(0xFF1B6E3A)
val SortIconColor = Color(0xFF2E9D4F)
val ProgressBarColor = Color(0xFF2E9D4F)
val ExistingStatusColor = Color(0xFF2E9D4F)

/**
 * Only primary and secondary are set; every other colour role keeps the Material 3 default for
 * light or dark.
 */
private val LightColors = lightColorScheme(primary = AppBarColor, secondary = ActionColor)
private val DarkColors = darkColorScheme(primary = ActionColor, secondary = ActionColor)

/** Material 3 theme of the 2-wire screens: the app's greens, light or dark as the system is. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
