package ui.twowire

import android.util.Log
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zaltatro.rainbirdlib.model.AddressedZone
import zones.ZonesViewModel

/**
 * One zone of the zone list (LazyList items content): its address card, whose more button selects
 * the zone for the address options.
 */
class ZoneItemContent(
    private val zones: List<AddressedZone>,
    private val viewModel: ZonesViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val zone = zones[index]
        val controller = viewModel.controller2
        // Station numbers of zero, negative or null are never looked up on the controller.
        val num = zone.station?.toIntOrNull()
        if (controller != null && num != null && num > 0) {
            val name = controller.getStationWithNumber(num)?.name
            // Writes into the shared zone object, so the rename outlives this composition. An
            // empty or missing station name keeps the zone's current name.
            if (!name.isNullOrEmpty()) {
                zone.name = name
            }
        }
        Log.d("ZoneScreen", String.format("Showing %s %s %s", zone.station, zone.name, zone.address))
        // The click action is rebuilt only when the view model or zone instance changes, so
        // recompositions reuse the same lambda.
        val onMore = remember(viewModel, zone) { ZoneSelectAction(viewModel, zone) }
        ZoneAddressCard(zone, onMore, true)
    }
}
