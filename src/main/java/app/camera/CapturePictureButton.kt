/*
 * Draws a round shutter button: a disabled outlined ring framing a filled inner button that gets
 * the clicks. One interaction source is passed to the inner button and read back here as a pressed
 * state. Both the ring's padding and the inner button's color follow that state. The inner
 * button's content and the preview's content come from lambdas in CapturePictureButtonSingletons.
 */
package app.camera

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CapturePictureButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // Remembered so the same source lives across recompositions; a fresh one on each pass would
    // drop the pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // While pressed, the inner button changes color and the gap to the outer ring shrinks
    val buttonColor = if (isPressed) Color.Gray else Color.White

    // The outer ring only frames the inner button, so it stays disabled
    OutlinedButton(
        onClick = {},
        modifier = modifier,
        enabled = false,
        shape = CircleShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        border = BorderStroke(2.dp, Color.White),
        contentPadding = PaddingValues(
            if (isPressed) {
                // Padding goes from 12 dp to 8 dp, so the inner button, which fills the ring,
                // grows by 4 dp on each side.
                8.dp
            } else {
                12.dp
            }
        )
    ) {
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = buttonColor),
            interactionSource = interactionSource,
            content = CapturePictureButtonSingletons.getLambda1()
        )
    }
}

@Composable
fun CapturePictureButtonPreview() {
    // Shows the button at 100 dp inside the scaffold's inner padding.
    Scaffold(content = CapturePictureButtonSingletons.lambda2)
}
