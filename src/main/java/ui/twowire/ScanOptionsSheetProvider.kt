package ui.twowire

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ScanOptionsSheetProvider : (Composer, Int) -> WindowInsets {
    override fun invoke(
        composer: Composer,
        changed: Int
    ): WindowInsets {
        // The group opened here must close before returning, including when tracing is off.
        composer.startReplaceGroup(-1253086704)
        if (isTraceInProgress()) {
            traceEventStart(
                -1253086704,
                changed,
                -1,
                "com.zaltatro.ui.twowire.ModalBottomSheetOptionsScan.<anonymous> (ZoneScreen.kt:883)"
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
