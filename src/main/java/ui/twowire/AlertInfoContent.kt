/*
 * Renders the info list for the zones view model in a column padded 16 dp on every side; the rows
 * come from showInfoList.
 */
package ui.twowire

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zones.ZonesViewModel

class AlertInfoContent( private val zones: ZonesViewModel) {

    @Composable
    fun showInfo(){
        Column(modifier = Modifier.padding(16.dp)) {
                    showInfoList( zones)
                }

    }
}
