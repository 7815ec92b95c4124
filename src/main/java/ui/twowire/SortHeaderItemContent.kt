/*
 * Draws the sort-sheet row at a given index from a label-and-key pair. Clicking runs a remembered
 * SortToggleAction built from the label; only the row whose key equals selectedKey shows the
 * supplied icon.
 */
package ui.twowire

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.SortIconColor
import zones.ZonesViewModel

/**
 * One row of the sort sheet (LazyList items content): a sort key; a click sorts by it. The row of
 * the key sorted by now also shows the direction icon.
 */
class SortHeaderItemContent(
    private val items: List<Pair<String, Int>>,
    private val width: Float,
    private val viewModel: ZonesViewModel,
    private val selectedKey: Int,
    private val icon: ImageVector
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws from the list lookup.
        val item = items[index]
        val label = item.first
        // The key only picks the layout; sorting uses the label.
        val key = item.second
        // Remembered per view model and label, so recompositions reuse one action.
        val onClick = remember(viewModel, label) { SortToggleAction(viewModel, label) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dp(width))
                .padding(20.dp, 0.dp, 0.dp, 0.dp)
                .testTag("sortDirection")
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 3, 2 and 1 give the label half the leftover width, the spacer a third and
            // the icon a sixth.
            if (key == selectedKey) {
                Text(label, Modifier.height(44.dp).weight(3f), fontSize = 18.sp)
                Spacer(Modifier.weight(2f))
                Icon(
                    icon,
                    "Order",
                    Modifier.fillMaxSize(0.8f).weight(1f).padding(0.dp, 0.dp, 0.dp, 12.dp),
                    tint = SortIconColor
                )
            } else {
                // Other rows give the label the whole width at the default font size.
                Text(label, Modifier.height(44.dp).weight(1f))
            }
        }
    }
}
