package ui.twowire

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object FilterOptionsSheetProvider : (Composer, Int) -> WindowInsets {
    override fun invoke(
        composer: Composer,
        changed: Int
    ): WindowInsets {
        // The group opened here must close before returning, including when tracing is off.
        composer.startReplaceGroup(-1941647755)
        if (isTraceInProgress()) {
            traceEventStart(
                -1941647755,
                changed,
                -1,
                "com.zaltatro.ui.twowire.ModalBottomSheetOptionsFilter.<anonymous> (ZoneScreen.kt:783)"
            )
        }
        // The insets come straight from the bottom sheet defaults, so this sheet matches platform
        // sheet spacing.
        val insets: WindowInsets =
            BottomSheetDefaults.getWindowInsets(
                composer,
                6
            )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceGroup()
        return insets
    }
}
