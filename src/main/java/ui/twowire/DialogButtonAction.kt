/*
 * Draws the secondary button of a dialog picked by a numeric id. Ids 5, 6, 7 and 10 get a cancel
 * button that clears the short-found state and resets progress. Ids 2, 8 and 9 get none. Every
 * other id gets a "no" button.
 */
package ui.twowire

import androidx.compose.material.Button
import androidx.compose.runtime.Composable
import zones.ZonesViewModel

class DialogButtonAction(private val buttonId: Int, private val zones: ZonesViewModel ) {
    @Composable
    fun showContent(){
        // Checked before the "no" branch, so any id it matches never reaches handleAction.
        if(buttonId==5||buttonId==6||buttonId==7||buttonId==10) {
            Button(
                    { finishAndHide(zones) },
                    content = ZoneScreenComposables.cancelButton
            )
        } else if( buttonId!=2 && buttonId!=8&&buttonId!=9) {
            Button(
                    {  handleAction(buttonId, zones) },
                    content = ZoneScreenComposables.noButton)
        }
        // These calls run while composing, not on a click, so they repeat on every recomposition
        // while id 0 or 1 is shown.
        if (buttonId == 0) {
            zones.setBeaconOn( false)

        } else if (buttonId ==1) {
            zones.setBeaconOn( false)
        }

    }

    private fun finishAndHide( z: ZonesViewModel) {
        z.clearShortFound()
        z.resetProgress()
    }

    private fun  handleAction( bid: Int, z: ZonesViewModel) {
        // Only id 0 restarts the rescan, passing false.
        if (bid==0) {
            z.startRescanAll( false)
        }
        z.clearShortFound()
    }
}
