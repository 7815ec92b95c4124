/*
 * Draws the body text of a dialog picked by a numeric id. Most bodies come from string resources,
 * three are fixed text, and id 5 describes the selected zone. Any id without a branch, such as 3
 * or 4, draws nothing.
 */
package ui.twowire

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.zaltatro.R
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication
import zones.ZonesViewModel

class DialogMessage( private val buttonId: Int, private val zones: ZonesViewModel) {

    @Composable
    fun showMessage(){
        val v = ZaltaTroApplication.getContext()
        when( buttonId ) {
            0 -> Text(
                v.getString(R.string.doesYourSystemHaveMaster))
            1 -> Text(
                v.getString(R.string.allAddressesWillBeRemovedFromController))
            2 -> Text( v.getString(R.string.removingAllAddresses))
            5 -> {
                // getSelectedZone is called once per field, and with no selection each field is
                // null.
                val address = zones.getSelectedZone()?.address
                val station = zones.getSelectedZone()?.station
                val name = zones.getSelectedZone()?.name
                // The fields are right-aligned in widths of 10, 15 and 20. Station 3, name "Front"
                // and address 12 give 9 spaces then 3, 10 spaces then Front, and 18 spaces then
                // 12. A null prints as "null", and a longer value widens its column.
                val temp = String.format(
                    "%10s%15s%20s",
                    station,
                    name,
                    address
                )
                Text(temp)
            }
            6-> Text(v.getString(R.string.twoWirePathWIllBeEnergized))
            // Ids 7 to 9 use inline English text, not string resources.
            7-> Text("2-wire current draw reflects decoders energy " +
                    "consumption including blue LED. Any decoder " +
                    "that does not show a blue LED during power " +
                    "measure mode may not be connected to the 2-wire " +
                    "path or may need to be replaced.")
            8-> Text(
                "In Power Measure mode with all LEDs illuminated " +
                        "blue a normal mA reading is 7mA for every " +
                        "decoder connected to the 2-wire path." )
            9-> Text("In Power Measure mode with the 2-wire path " +
                    "energized, normal voltage is between 24-26V. " +
                    "If the voltage is outside this range, " +
                    "enter short finding mode and search in the " +
                    "field for 2-wire shorts.")
            10-> Text( v.getString(R.string.shortDetectedOn2WirePath))
            11-> Text(v.getString(R.string.errorDuringDiscoveryPreventingAutoAddress)  )
        }
    }
}
