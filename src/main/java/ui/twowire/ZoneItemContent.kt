package ui.twowire

import android.util.Log

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zaltatro.rainbirdlib.model.AddressedZone

import zones.ZonesViewModel

class ZoneItemContent(
    private val zones: List<AddressedZone>,
    private val viewModel: ZonesViewModel
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        i: Int
    ) {
        var i = i
        // Record which parameters changed since the last composition
        if ((i and 6) == 0) {
            // Bits 4 and 2 record whether the item scope changed, but only when the caller left
            // them unset.
            i = i or if (composer.changed(it)) 4 else 2
        }
        if ((i and 0x30) == 0) {
            // Bits 0x20 and 0x10 record whether the index changed, again only if the caller left
            // them unset.
            i = i or if (composer.changed(index)) 0x20 else 0x10
        }
        // Pattern 0x92 means both parameters are unchanged, so the body can be skipped unless
        // recomposition is forced.
        if (!composer.shouldExecute((i and 0x93) != 0x92, i and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    i,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val zone =
                zones[index]
            // This group must close at the matching endReplaceGroup before the trace ends, or
            // group nesting breaks.
            composer.startReplaceGroup(1980878592)
            val controller = viewModel.controller2
            if (controller != null) {
                val num = zone.station
                    ?.toInt()
                if (num != null) {
                    // Station numbers of zero, negative or null are never looked up on the
                    // controller.
                    if (num > 0) {
                        val sta = controller.getStationWithNumber(num)
                        if (null != sta) {
                            // A matched station must have a non-null name; a null name throws
                            // here.
                            val name = sta.name!!
                            if (name.isNotEmpty()) {
                                // Writes into the shared zone object, so the rename outlives this
                                // composition. An empty station name keeps the zone's current
                                // name.
                                zone.name =
                                    name
                            }
                        }
                    }
                }
            }
            val str = "Showing %s %s %s"
            Log.d(
                "ZoneScreen",
                String.format(
                    str,
                    *
                    arrayOf<Any?>(
                        zone.station,
                        zone.name,
                        zone.address
                    )
                )
            )
            composer.startReplaceGroup(1865043270)
            val invalid = composer.changedInstance(viewModel) or
                    composer.changedInstance(
                        zone
                    )
            var it2 = composer.rememberedValue()
            // The click action is rebuilt only when the view model or zone instance changes, so
            // recompositions reuse the same lambda.
            if (invalid || it2 === Composer.Empty) {
                it2 = ZoneSelectAction(
                    viewModel,
                    zone
                )
                composer.updateRememberedValue(it2)
            }
            composer.endReplaceGroup()
            ZoneAddressCard(
                zone,
                it2 as () -> Unit,
                false,
                composer,
                0,
                4
            )
            // Closes the group opened before the station lookup.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
