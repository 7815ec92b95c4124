package app.camera

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the content lambdas used by the capture button and its preview.
 */
object CapturePictureButtonSingletons {
    /**
     * Empty content of the inner round button.
     */
    @JvmField
    var lambda1: @Composable RowScope.() -> Unit = {}

    /**
     * Returns the field at call time; a reassignment of lambda1 changes the inner button's
     * content.
     */
    fun getLambda1() = lambda1

    /**
     * Preview content: the button placed inside the scaffold's inner padding.
     */
    @JvmField
    var lambda2: @Composable (PaddingValues) -> Unit = { innerPadding ->
        CapturePictureButton(
            Modifier
                .padding(innerPadding)
                .size(100.dp)
        )
    }
}
