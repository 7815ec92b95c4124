package ui.twowire

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

/**
 * Window insets of the zone screen's ScanOptions bottom sheet (its contentWindowInsets): the bottom
 * sheet defaults, so this sheet matches platform sheet spacing.
 */
internal object ScanOptionsSheetProvider {
    @OptIn(ExperimentalMaterial3Api::class)
    val insets: @Composable () -> WindowInsets = { BottomSheetDefaults.windowInsets }
}
