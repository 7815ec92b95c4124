/*
 * Holds reusable Compose content lambdas that draw the text labels for the back, swap, cancel and
 * confirm buttons of the swap-address screen. Each is typed as a RowScope extension, so it can be
 * passed straight into a button's content slot. Labels are read from string resources through the
 * application context each time a lambda composes.
 */
package ui.twowire

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zaltatro.R
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication

/**
 * Composable lambda objects for Esp2WireZonesSwapAddressActivity.
 */
internal object Esp2WireSwapAddressComposables {

    /**
     * Only this label sets white text and wrapContentSize; the other labels use the colour and
     * sizing their button supplies.
     */
    val backButton: @Composable RowScope.() -> Unit = {
        Text(
            text = ZaltaTroApplication.getContext().getString(R.string.back),
            modifier = Modifier.wrapContentSize(),
            color = Color.White
        )
    }
    val swapButton: @Composable RowScope.() -> Unit = {
        Text(
            text = ZaltaTroApplication.getContext().getString(R.string.swap)
        )
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(
            text = ZaltaTroApplication.getContext().getString(R.string.cancel)
        )
    }
    val confirmButton: @Composable RowScope.() -> Unit = {
        Text(
            text = ZaltaTroApplication.getContext().getString(R.string.confirm)
        )
    }

}
