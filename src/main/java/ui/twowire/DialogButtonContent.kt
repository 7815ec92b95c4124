/*
 * Draws the primary button of a dialog picked by a numeric id, setting its label and its click
 * action from that id. The label is read from string resources through the application context.
 * Clicking runs at most one view-model operation for the id, then always clears the short-found
 * state.
 */
package ui.twowire

import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.zaltatro.R
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication
import zones.ZonesViewModel

class DialogButtonContent( private val buttonId: Int, private val zones: ZonesViewModel) {
    @Composable
    fun showContent(){
        val v = ZaltaTroApplication.getContext()
        Button(  { runAction( buttonId, zones) }) {
                    // Ids 2, 8 and 9 show "ok", and any id without its own branch, such as 0,
                    // shows "yes".
                    if ( buttonId ==5) {
                        Text( v.getString( R.string.remove))
                    } else if (buttonId ==6) {
                        Text( v.getString(R.string.energizePath))
                    } else if (buttonId ==7) {
                        Text( v.getString( R.string.continuer))
                    } else if (buttonId == 1) {
                        Text( v.getString( R.string.removeAll))
                    } else if (buttonId==10) {
                        Text( v.getString(R.string.findShort))
                    } else if (buttonId==2||buttonId==8||buttonId==9) {
                        Text( v.getString( R.string.ok))
                    } else {
                        Text( v.getString(R.string.yes))
                    }
                }
    }

    /**
     * The three if chains cover separate ids, so at most one operation runs before the clear. For
     * example, id 10 runs startCurrentTest and then clearShortFound, while id 2 only clears.
     */
    private fun runAction( bid: Int, zones: ZonesViewModel) {
        if (bid == 0) {
            zones.startRescanAll(true)
        } else if (bid == 1) {
            zones.resetZoneAddresses()
        }
        if (bid == 5) {
            zones.clearZoneAddress()
        } else if (bid == 6) {
            zones.startCurrentTest()
        } else if (bid == 7) {
            zones.startPowerMeasure()
        }
        if (bid == 10) {
            zones.startCurrentTest()
        }
        // Runs for every id, including those with no operation above.
        zones.clearShortFound()
    }
}
