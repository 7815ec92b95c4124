/*
 * Holds reusable Compose content lambdas for the zone screen: RowScope text labels for the cancel,
 * no, sort and ok buttons, and receiver-less icon lambdas for the information, filter and more
 * actions. Labels are fetched from string resources through the application context on each
 * composition. Only the sort content styles itself, choosing white or black by the system dark
 * theme.
 */
package ui.twowire

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zaltatro.R
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication

/**
 * Composable lambda objects for ZoneScreen.
 */
internal object ZoneScreenComposables {

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(
            text = ZaltaTroApplication.getContext().getString(R.string.cancel)
        )
    }
    val noButton: @Composable RowScope.() -> Unit = {
        Text(
            text = ZaltaTroApplication.getContext().getString(R.string.no)
        )
    }
    /**
     * Text and icon sit side by side in the caller's row, and both use the same dark-theme check
     * so they always match; for example, in dark theme both are white, with the text at 18sp bold.
     * The check runs during composition, so a theme change that triggers recomposition switches
     * the colour.
     */
    val sortButton: @Composable RowScope.() -> Unit = {
        Text(
            text = ZaltaTroApplication.getContext().getString(R.string.sort),
            style = TextStyle(
                color = if (isSystemInDarkTheme()) Color.White else Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Icon(
            painterResource(R.drawable.sort_vert),
            "Sort",
            tint = if (isSystemInDarkTheme()) Color.White else Color.Black
        )
    }
    /**
     * The icon lambdas take no RowScope receiver, so they suit plain composable slots; their
     * content descriptions are fixed English strings, not string resources like the labels.
     */
    val informationIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.info_outline),
            "Information"
        )
    }
    val filterIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.filter),
            "Filter"
        )
    }
    /**
     * Uses the built-in material MoreVert vector rather than a drawable resource.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.MoreVert,
            "More"
        )
    }
    val okButton: @Composable RowScope.() -> Unit = {
        Text(
            text = ZaltaTroApplication.getContext().getString(R.string.ok)
        )
    }

}
