package zones

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaltatro.rainbirdlib.model.AddressedZone

/**
 * State of the swap-address screen: the zone whose address moves, the zones it may swap with, the
 * one chosen and whether the confirmation is showing. Compose state, so the screen follows it.
 */
class SwapZonesViewModel {
    private var currentZoneState by mutableStateOf<AddressedZone?>(null)
    private var swappableZonesState by mutableStateOf<List<AddressedZone>>(emptyList())
    private var swapZoneState by mutableStateOf<AddressedZone?>(null)
    private var alertVisibleState by mutableStateOf(false)

    fun getCurrentZone(): AddressedZone? = currentZoneState

    fun setCurrentZone(zone: AddressedZone?) {
        currentZoneState = zone
    }

    fun getSwappableZones(): List<AddressedZone> = swappableZonesState

    fun setSwappableZones(zones: List<AddressedZone>) {
        swappableZonesState = zones
    }

    fun getSwapZone(): AddressedZone? = swapZoneState

    fun setSwapZone(zone: AddressedZone?) {
        swapZoneState = zone
    }

    fun isAlertVisible(): Boolean = alertVisibleState

    fun setAlertVisible(visible: Boolean) {
        alertVisibleState = visible
    }
}
