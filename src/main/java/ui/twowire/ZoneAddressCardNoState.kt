/*
 * Draws one card for a two-wire addressed zone, showing a type label, a display name, a tinted
 * status icon and the zone's address in a single row. The composable reads everything from one
 * AddressedZone. The plain functions below turn its type and status into text, a drawable id and a
 * colour, so they can also be called outside composition. One onClick callback serves both tap
 * targets: the whole card when showMore is false, or the trailing more button when it is true. The
 * selected flag only changes the background colour.
 */
package ui.twowire

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zaltatro.R
import com.zaltatro.rainbirdlib.model.AddressedZone
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DeviceStatusType
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DiscoveryDeviceType

import theme.ExistingStatusColor

/**
 * The default zone builds a lost MV entry, so the card can be called with no arguments at all.
 */
@Composable
fun ZoneAddressCardNoState(
    zone: AddressedZone = AddressedZone(
        DiscoveryDeviceType.DISCOVERY_DEVICE_MV,
        "01",
        "",
        "-",
        DeviceStatusType.DEVICE_STATUS_LOST
    ),
    onClick: () -> Unit = {},
    showMore: Boolean = true,
    selected: Boolean = true
) {
    // selected defaults to true, so a caller that omits it gets the highlighted secondaryContainer
    // background rather than surface.
    val cardColor =
        if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
    // When showMore is false the more button is not composed, and the whole surface becomes the
    // only tap target for onClick.
    Surface(
        modifier = Modifier
            .animateContentSize()
            .padding(4.dp)
            // The card itself is only selectable while the more button is hidden
            .selectable(
                selected = selected,
                onClick = onClick,
                enabled = !showMore
            ),
        shape = MaterialTheme.shapes.medium,
        color = cardColor,
        shadowElevation = 1.dp
    ) {
        // Both rows are fixed at 44dp tall. The inner row's 8dp top padding offsets the content
        // downward from the card's top edge.
        Row(
            modifier = Modifier
                .padding(start = 16.dp, top = 0.dp, end = 4.dp, bottom = 16.dp)
                .fillMaxWidth(1f)
                .height(44.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp)
                    .fillMaxWidth(1f)
                    .height(44.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weights share whatever width is left after the spacers and the 20dp icon.
                // With showMore true the split is label 1, name 2, address 1 and button 1, so the
                // name gets 2/5 of that width. With showMore false it gets 2/4.
                Text(
                    getAddressLabel(zone),
                    modifier = Modifier.padding(
                        start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp
                    ).weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Only the name may wrap to a second line; anything longer than that is
                // ellipsized.
                Text(
                    getZoneName(zone),
                    modifier = Modifier.padding(
                        start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp
                    ).weight(2f),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The tint overrides the drawable's own colours, so the visible colour comes from
                // getStatusColor. The icon's shape comes from getStatusIcon, and screen readers
                // announce getStatusLabel.
                Image(
                    modifier = Modifier.padding(
                        start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp
                    ).size(20.dp).clip(CircleShape),
                    colorFilter = ColorFilter.tint(getStatusColor(zone.status)),
                    contentScale = ContentScale.Crop,
                    painter = painterResource(id = getStatusIcon(zone.status)),
                    contentDescription = getStatusLabel(zone.status)
                )
                Spacer(modifier = Modifier.width(2.dp))
                // Limited to one line with the default overflow, so a long address is clipped
                // rather than ellipsized.
                Text(
                    "${zone.address}",
                    modifier = Modifier.padding(
                        start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp
                    ).weight(1f),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                if (showMore) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // The testTag lets UI tests locate this button, which has an empty content
                    // description.
                    IconButton(
                        onClick = onClick,
                        modifier = Modifier.weight(1f).width(24.dp)
                            .testTag("moreTap")
                    ) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = "",
                        )
                    }
                }
            }
        }
    }
}

/**
 * EXISTING has no branch of its own, so it falls through to check_circle, as does any status not
 * listed.
 */
fun getStatusIcon(statusType: DeviceStatusType): Int {
    return when (statusType) {
        DeviceStatusType.DEVICE_STATUS_NEW -> R.drawable.certified
        DeviceStatusType.DEVICE_STATUS_EXCESS -> R.drawable.excess_addr
        DeviceStatusType.DEVICE_STATUS_LOST -> R.drawable.error2
        DeviceStatusType.DEVICE_STATUS_UNKNOWN -> R.drawable.close_button
        else -> R.drawable.check_circle
    }
}

/**
 * UNKNOWN is not listed, so it is read out as the generic "status".
 */
fun getStatusLabel(statusType: DeviceStatusType): String =
    when (statusType) {
        DeviceStatusType.DEVICE_STATUS_EXISTING -> "Existing zone"
        DeviceStatusType.DEVICE_STATUS_NEW -> "New zone"
        DeviceStatusType.DEVICE_STATUS_EXCESS -> "Excess zone"
        DeviceStatusType.DEVICE_STATUS_LOST -> "Lost zone"
        else -> "status"
    }

/**
 * Station and unassigned devices both show their station value, while MV and pump get fixed
 * letters. Any other type shows "ERR".
 */
fun getAddressLabel(zone: AddressedZone): String =
    when (zone.type) {
        DiscoveryDeviceType.DISCOVERY_DEVICE_MV -> "MV"
        DiscoveryDeviceType.DISCOVERY_DEVICE_STATION -> "${zone.station}"
        DiscoveryDeviceType.DISCOVERY_DEVICE_PUMP -> "P"
        DiscoveryDeviceType.DISCOVERY_DEVICE_UNASSIGNED -> "${zone.station}"
        else -> "ERR"
    }

/**
 * The fallback applies only when the name is an empty string. For example, a station with name ""
 * and station 3 shows "Zone 3", while a name of "Front" is shown as is.
 */
fun getZoneName(zone: AddressedZone): String =
    when (zone.type) {
        DiscoveryDeviceType.DISCOVERY_DEVICE_MV -> "-"
        DiscoveryDeviceType.DISCOVERY_DEVICE_STATION ->
            if (zone.name?.isEmpty() == true) "Zone ${zone.station}" else "${zone.name}"
        DiscoveryDeviceType.DISCOVERY_DEVICE_PUMP -> "Pump"
        DiscoveryDeviceType.DISCOVERY_DEVICE_UNASSIGNED ->
            if (zone.name?.isEmpty() == true) "Zone ${zone.station}" else "${zone.name}"
        else -> "ERR"
    }

/**
 * EXCESS and UNKNOWN share DarkGray, so on screen they differ only by icon.
 */
fun getStatusColor(statusType: DeviceStatusType): Color {
    return when (statusType) {
        DeviceStatusType.DEVICE_STATUS_EXISTING -> ExistingStatusColor
        DeviceStatusType.DEVICE_STATUS_NEW -> Color.Blue
        DeviceStatusType.DEVICE_STATUS_EXCESS -> Color.DarkGray
        DeviceStatusType.DEVICE_STATUS_LOST -> Color.Gray
        DeviceStatusType.DEVICE_STATUS_UNKNOWN -> Color.DarkGray
        else -> Color(R.color.rbGreen)
    }
}
