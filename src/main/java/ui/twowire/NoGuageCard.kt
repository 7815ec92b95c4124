/*
 * Renders a card with a one-line title, an optional info icon, a description and a value followed
 * by its unit. The Surface's color animates between two theme colors according to a remembered
 * expanded flag that starts false. A tap on the info icon is forwarded unchanged to the caller's
 * onInfoClick. The color parameter tints only the value text.
 */
package ui.twowire

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zaltatro.R

@Composable
fun NoGuageCard(
    title: String = "Milliamp draw",
    description: String = "If a milliamp draw is higher than expected, enter short finding mode to use a clamp meter and find system shorts.",
    value: String = "--",
    unit: String = "",
    showInfo: Boolean = true,
    color: Color = Color.Black,
    onInfoClick: () -> Unit = {},
) {
    // The remember call keeps the flag across recompositions but not after the card leaves
    // composition. Nothing shown here sets it to true.
    val expanded = remember { mutableStateOf(false) }
    // The name aside, this holds a color: primary when expanded is true, otherwise
    // onSurfaceVariant. Any change of the flag is animated rather than applied instantly.
    val extraPadding by animateColorAsState(
        if (expanded.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, label = "",
    )

    // animateContentSize smooths the card's size changes, such as a description that wraps to more
    // lines.
    Surface(
        modifier = Modifier
            .animateContentSize()
            .padding(2.dp),
        shape = MaterialTheme.shapes.medium,
        color = extraPadding,
        tonalElevation = 0.dp,
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()
        )
        {
            // SpaceBetween pins the title to the start and the info icon to the end of the row.
            Row(
                modifier = Modifier
                    .wrapContentHeight(Alignment.Top)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title color follows the system dark-mode setting rather than the theme's
                // color scheme. Long titles are cut to one line with an ellipsis.
                Text(
                    modifier = Modifier.padding((2.dp)),
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (isSystemInDarkTheme()) Color.White else Color.Black,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // When showInfo is false, no icon is composed, so the "showInfoTap" test tag
                // cannot be found.
                if (showInfo) {
                    Icon(
                        painterResource(R.drawable.info_outline), contentDescription = "info",
                        tint = Color(0xFFCCCBCC),
                        modifier = Modifier
                            .alpha(0.5f)
                            .clickable(
                                onClick = onInfoClick,
                            )
                            .testTag("showInfoTap")
                    )
                }
            }
            Text(
                modifier = Modifier.padding(2.dp).align(Alignment.CenterHorizontally),
                text = description,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(16.dp).fillMaxWidth())
            // The value and unit are joined with a space. For example, "12.5" and "mA" give "12.5
            // mA", and the defaults give "--" followed by a trailing space.
            Text(
                modifier = Modifier.padding(2.dp).align(Alignment.CenterHorizontally),
                text = "$value $unit",
                style = MaterialTheme.typography.titleLarge,
                color = color,
                maxLines = 1
            )
        }
    }
}
