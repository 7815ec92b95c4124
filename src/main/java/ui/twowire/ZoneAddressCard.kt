/*
 * Draws one zone as a card: a Material surface holding a fixed-height row with an address label,
 * the zone name, a tinted status icon, the zone address and an optional overflow button. All text,
 * the icon, its tint and its description come from helper functions given the passed AddressedZone
 * or its status. Text and icon colours come from MaterialTheme. The caller owns the only action,
 * which fires through onMoreClick, and each child has a test tag so UI tests can find it.
 */
package ui.twowire

import android.os.Build

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zaltatro.rainbirdlib.model.AddressedZone
import com.zaltatro.rainbirdlib.universal.UniversalConstants

/**
 * Every parameter has a default, so the card can be called with no arguments and then shows a
 * sample station zone with a long name; callers pass their own zone and click handler.
 */
@Composable
fun ZoneAddressCard(
    zone: AddressedZone = AddressedZone(
        UniversalConstants.DiscoveryDeviceType.DISCOVERY_DEVICE_STATION,
        "01",
        "Front Yard 2123 and more text",
        "00002",
        UniversalConstants.DeviceStatusType.DEVICE_STATUS_EXISTING
    ),
    onMoreClick: () -> Unit = { },
    showMoreButton: Boolean = true,
) {
    /* Remember Expanded State */
    val expanded by remember { mutableStateOf(false) }

    /* Set Material Colors */
    val surfaceColor by animateColorAsState(
        targetValue = if (expanded)
            MaterialTheme.colorScheme.secondaryContainer
        else
            MaterialTheme.colorScheme.surface,
        label = ""
    )

    /* Content/View */
    Surface(
        modifier = Modifier
            .animateContentSize()
            .padding(4.dp),
        shape = MaterialTheme.shapes.medium,
        color = surfaceColor,
        shadowElevation = 1.dp,
        /* Content */
        content = {
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 0.dp, end = 4.dp, bottom = 16.dp)
                    .fillMaxWidth(fraction = 1f)
                    /* Set Height */
                    .height(44.dp)
                    .testTag("addressCard")
            ) {
                // The fixed widths are 26dp of spacers when the button is shown (18dp when not)
                // and 28dp for the padded 20dp icon. The rest is shared by weight: 1 for the
                // label, 2 for the name, 1 for the address and 1 for the button, so the name gets
                // 2 of 5 shares, or 2 of 4 without the button.
                Row(
                    modifier = Modifier
                        .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp)
                        .fillMaxWidth(fraction = 1f)
                        .height(44.dp)
                ) {
                    // The text comes from getAddressLabel(zone), with no line limit or ellipsis,
                    // so its height is bounded only by the 44dp row.
                    Text(
                        text = getAddressLabel(zone),
                        modifier = Modifier
                            .testTag("textStationOrMV")
                            .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp)
                            .weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall
                    )

                    // The same 8dp gap follows the label and the name, keeping the columns apart
                    // at any weight split.
                    Spacer(modifier = Modifier.width(8.dp))

                    // The name has the largest weight and is limited to two lines with an
                    // ellipsis, so long names such as the default are cut off.
                    Text(
                        text = getZoneName(zone),
                        modifier = Modifier
                            .testTag("textZoneName")
                            .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp)
                            .weight(2f),
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.titleSmall
                    )

                    // Separates the name column from the status icon.
                    Spacer(modifier = Modifier.width(8.dp))

                    // The icon resource, its description and its tint are all chosen from
                    // zone.status, so one status value sets the icon's look.
                    Image(
                        painter = painterResource(id = getStatusIcon(zone.status)),
                        contentDescription = getStatusLabel(zone.status),
                        modifier = Modifier
                            .testTag("imageStatus")
                            .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp)
                            .size(20.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                        colorFilter = ColorFilter.tint(getStatusColor(zone.status))
                    )

                    // A smaller 2dp gap sits before the address text, which also has its own
                    // horizontal padding.
                    Spacer(modifier = Modifier.width(2.dp))

                    /* Narrower horizontal padding below API 31 */
                    val addressPadding = if (Build.VERSION.SDK_INT < 31) 2.dp else 4.dp

                    // An address equal to "0" is shown as "-", and the empty-string prefix makes
                    // the result a String either way.
                    Text(
                        text = "" + if (zone.address == "0") {
                            "-"
                        } else {
                            // Any other address, including an empty one, is shown unchanged.
                            zone.address
                        },
                        modifier = Modifier
                            .testTag("textZoneAddress")
                            .padding(start = addressPadding, top = 8.dp, end = addressPadding, bottom = 4.dp)
                            .weight(1f),
                        maxLines = if (expanded) Int.MAX_VALUE else 1,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // With showMoreButton false, both the spacer and the button are left out, and
                    // their width goes to the weighted texts.
                    if (showMoreButton) {
                        // This gap is added only together with the button, so no empty space is
                        // left when the button is hidden.
                        Spacer(modifier = Modifier.width(8.dp))

                        // The click goes straight to onMoreClick, and this card keeps no state of
                        // its own for it.
                        IconButton(
                            onClick = onMoreClick,
                            modifier = Modifier
                                .weight(1f)
                                .width(24.dp)
                                .testTag("buttonMore")
                        ) {
                            // With a null content description, the icon itself adds no spoken
                            // label to the button.
                            Icon(
                                imageVector = Icons.Filled.MoreVert,
                                contentDescription = null
                            )
                        }
                    }
                }
            }
        }
    )
}
