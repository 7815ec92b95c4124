/*
 * Picks a dialog title string resource from the numeric id. Ids 5 to 11 each have their own title.
 * Every other id, including 0, 1 and 2, falls back to the confirm text.
 */
package ui.twowire

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.zaltatro.R
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication

class DialogButtonTitle(private val buttonId: Int) {
    @Composable
    fun showTitle(){
        val v =  ZaltaTroApplication.getContext()
        when(buttonId){
        5-> Text( v.getString( R.string.removeAddress))
        6-> Text( v.getString(R.string.find2WirePathShort))
        7-> Text( v.getString( R.string.twoWireHealth))
        8-> Text( v.getString(R.string.milliampDraw))
        9-> Text( v.getString(R.string.voltage))
        10-> Text( v.getString(R.string.shortDetected))
        11-> Text( v.getString(R.string.warning))
        else-> Text( v.getString(R.string.confirm)) }
    }

}
