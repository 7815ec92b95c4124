package ui.twowire

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import zones.ZonesViewModel

/**
 * One row of the filter sheet (LazyList items content): the status icon, its label and a checkbox
 * that adds or removes that status from the view model's filter.
 */
class FilterItemContent(
    private val items: List<Pair<String, Int>>,
    private val width: Float,
    private val viewModel: ZonesViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val label = item.first
        // The second value of each pair is both the icon selector and the status filter value
        // the checkbox toggles.
        val icon = item.second
        // A 20 dp start inset is applied only on the left, so trailing items reach the right
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dp(width))
                .padding(20.dp, 0.dp, 0.dp, 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(iconPainter(icon), label, tint = getTextColor(icon))
            Spacer(Modifier.width(8.dp))
            Text(label, fontSize = 18.sp)
            // A weight of 1 fills the leftover width, pushing the checkbox to the row's end.
            Spacer(Modifier.weight(1f))
            // The checkbox state is read from statusFilter on each composition and is not kept
            // locally. The toggle callback is rebuilt only when the view model or the icon value
            // changes.
            val onToggle = remember(viewModel, icon) { ToggleCallback(viewModel, icon) }
            Checkbox(
                viewModel.statusFilter.contains(icon),
                onToggle,
                Modifier
                    .padding(20.dp, 5.dp, 20.dp, 5.dp)
                    .testTag("filter$icon")
            )
        }
    }
}
