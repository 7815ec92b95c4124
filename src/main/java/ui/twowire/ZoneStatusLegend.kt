package ui.twowire

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DeviceStatusType
import zones.ZonesViewModel

/** (label, status) pairs of the device statuses a zone can have, in status order */
fun statusItems(): List<Pair<String, Int>> =
    DeviceStatusType.values().map { getStatusLabel(it) to it.numericType }

/** the status icon of a DeviceStatusType numeric value (unknown values: the check icon) */
@Composable
fun iconPainter(status: Int): Painter =
    painterResource(getStatusIcon(DeviceStatusType.getByInt(status) ?: DeviceStatusType.DEVICE_STATUS_EXISTING))

/** the status colour of a DeviceStatusType numeric value */
fun getTextColor(status: Int): Color =
    getStatusColor(DeviceStatusType.getByInt(status) ?: DeviceStatusType.DEVICE_STATUS_EXISTING)

/** the legend of the zone statuses, shown by the zone screen's information button */
@Composable
fun showInfoList(zones: ZonesViewModel) {
    // This is the same list as the zone screen's filter sheet, so legend rows and filter rows
    // match one to one.
    val items = statusItems()
    val content = ListItemContent(items, 44f)
    LazyColumn {
        // Rows are taken by index, so the legend follows the declaration order of
        // DeviceStatusType.
        items(items.size) { index -> content(this, index) }
    }
}
