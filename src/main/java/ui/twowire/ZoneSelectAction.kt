/*
 * Callable click action that marks one zone as selected in the view model and then locks the front
 * panel.
 */
package ui.twowire

import com.zaltatro.rainbirdlib.model.AddressedZone
import zones.ZonesViewModel

class ZoneSelectAction( private val zones: ZonesViewModel, private val zone: AddressedZone): () -> Unit {
    fun selectZone() {
    zones.setSelectedZone( zone)
    zones.setFrontPanelLocked( true)
}

    override fun invoke() {
        selectZone()
    }

}
