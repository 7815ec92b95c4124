/*
 * Draws a tappable card with a centered title and a description under it. A remembered flag picks
 * the container color from the theme, and animateColorAsState fades to that color before the
 * Surface paints it. Taps are caught by the inner Column and passed to onTap.
 */
package ui.twowire

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Card showing a troubleshooting title and description.
 *
 * @param title Main title of the card
 * @param description Detailed description
 * @param onTap Callback when card is tapped
 */
@Composable
fun TroubleshootCard(
    title: String = "Power Measure Mode",
    description: String = "During power measure mode all 2W-1 Decoders should show a solid blue LED.",
    onTap: () -> Unit = {}
) {
    // Nothing in this card changes this state
    val showAsNeeded by remember { mutableStateOf(false) }

    // Determine card color based on the state
    val containerColor = if (showAsNeeded) {
        MaterialTheme.colorScheme.secondaryContainer
    } else {
        // The flag starts false, so this surface color is what the card shows.
        MaterialTheme.colorScheme.surface
    }

    // If containerColor changes, the card fades to the new color instead of switching at once. The
    // empty label only names the animation for tooling.
    val animatedContainerColor by animateColorAsState(containerColor, label = "")

    // Card; taps are handled by the column inside
    Surface(
        modifier = Modifier
            .animateContentSize()
            .padding(2.dp),
        shape = MaterialTheme.shapes.medium,
        color = animatedContainerColor,
        shadowElevation = 1.dp
    ) {
        // Padding comes before clickable, so the 16dp inset around the text does not react to
        // taps. The test tag lets UI tests find and click this area.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .wrapContentSize(Alignment.Center)
                .testTag("troubleshootOnTap")
                .clickable(onClick = onTap),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // maxLines = 1 clips a long title to a single line.
            Text(
                text = title,
                modifier = Modifier.padding(2.dp),
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall
            )

            // The description has no line limit, so long text makes the card taller, and
            // animateContentSize smooths that change.
            Text(
                text = description,
                modifier = Modifier.padding(2.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
