/*
 * Shows an endless loading bar by feeding a looping 0-to-1 float from an infinite transition into
 * a determinate LinearProgressIndicator, so the bar fills and then snaps back to empty. The bar
 * sits below a 16 dp spacer inside padded, full-width containers.
 */
package ui.twowire

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import theme.ProgressBarColor

@Composable
fun InfiniteProgressBar() {
    // The transition keeps running while this composable stays in composition, so every
    // recomposition reads the current progress.
    val infiniteTransition = rememberInfiniteTransition()
    // Each 1000 ms cycle eases progress from 0 to 1 with tween's default curve, and Restart jumps
    // it straight back to 0 rather than reversing.
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000),
            repeatMode = RepeatMode.Restart,
            initialStartOffset = StartOffset(0)
        ),
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        // The 48 dp height minus 16 dp padding on top and bottom leaves 16 dp of inner height for
        // the 6 dp bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(16.dp),
        ) {
            // Both the background and the trackColor are white, so the part not yet filled shows
            // as white.
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
                color = ProgressBarColor,
                trackColor = Color.White
            )
        }
    }
}
