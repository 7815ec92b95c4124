package ui.twowire

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One row of the status legend (LazyList items content): a (text, status) pair shown as the
 * status icon, in its colour, and the text.
 */
class ListItemContent(
    private val items: List<Any?>,
    private val width: Float,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Each entry must be a Pair whose first value is a String and whose second value is a
        // Number, otherwise a cast exception is thrown.
        val pair = items[index] as Pair<*, *>
        val text = pair.first as String
        // A non-integer number is truncated. The same intValue selects both the icon and its
        // color.
        val intValue = (pair.second as Number).toInt()
        // The same 20dp is used for both horizontal sides, with 2dp on the vertical sides.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dp(width))
                .padding(20.dp, 2.dp, 20.dp, 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(iconPainter(intValue), text, tint = getTextColor(intValue))
            Spacer(Modifier.width(8.dp))
            Text(text)
            // A weight-1 spacer takes the remaining width, so the icon and text stay at the start
            // of the row.
            Spacer(Modifier.weight(1f))
        }
    }
}
