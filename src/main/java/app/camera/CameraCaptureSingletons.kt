/*
 * Holds the shared composable row content that shows the "Open Settings" label and a getter for
 * it.
 */
package app.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CameraCaptureSingletons {
    @JvmField
    var lambda1: @Composable RowScope.() -> Unit = {
        Text("Open Settings")
    }

    fun getOpenSettingsLambda() = lambda1
}
