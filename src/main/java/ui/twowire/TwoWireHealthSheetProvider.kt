package ui.twowire

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object TwoWireHealthSheetProvider : (Composer, Int) -> WindowInsets {
    override fun invoke(
        composer: Composer,
        changed: Int
    ): WindowInsets {
        // The group opened here must close before returning, including when tracing is off.
        composer.startReplaceGroup(1528645662)
        if (isTraceInProgress()) {
            traceEventStart(
                1528645662,
                changed,
                -1,
                "com.zaltatro.ui.twowire.ModalBottomSheetTwoWireHealth.<anonymous> (ZoneScreen.kt:1190)"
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
