/*
 * Lets the user pick one zone from a list to swap addresses with the current zone, and hands both
 * station numbers back to the caller. onCreate reads a controller id, a station number and a
 * parcelable list of AddressedZone from the launching intent, splits the list into the current
 * zone and the swappable ones, and stores both in a SwapZonesViewModel kept as a field. The
 * Compose screen reads that view model: tapping a card records the swap zone, the Swap button
 * raises the alert flag, and AlertSwapDialog then shows ShowSwapList for confirmation. Confirming
 * lowers the flag and calls returnResult, which writes both stations into the launching intent and
 * finishes with RESULT_OK.
 */
package com.zaltatro.ui.twowire

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaltatro.R
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication
import com.zaltatro.rainbirdlib.model.AddressedZone
import com.zaltatro.rainbirdlib.model.ControllerManager
import com.zaltatro.rainbirdlib.model.RBController
import java.util.ArrayList
import theme.ActionColor
import theme.AppTheme
import ui.twowire.Esp2WireSwapAddressComposables
import ui.twowire.ZoneAddressCardNoState
import zones.SwapZonesViewModel

class Esp2WireZonesSwapAddressActivity : ComponentActivity() {
    /**
     * Built directly as a field rather than through a ViewModel provider, so every new instance of
     * this activity starts with an empty view model that onCreate fills again from the intent.
     */
    private val swapZonesViewModel = SwapZonesViewModel()
    /**
     * Zero means no controller; only a positive id causes a lookup.
     */
    private var controllerId = 0L
    /**
     * Stays null when the id is zero or negative.
     */
    private var controller: RBController? = null

    /**
     * Programmatically create a Compose Activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get controller id
        controllerId = if (savedInstanceState != null) {
            // A positive id from saved state wins over the intent; a missing key reads as 0.
            savedInstanceState.getLong("ControllerID_Extra", 0)
        } else {
            intent.getLongExtra("ControllerID_Extra", 0)
        }

        // Get controller that was previously set up
        if (controllerId > 0) {
            controller = ControllerManager.getInstance().getController(controllerId)
        }

        // Get current station from intent
        val currentStation = intent.getIntExtra(
            "StationExtra", 0
        )

        // Get zone addresses from intent if available
        @Suppress("DEPRECATION")
        val zoneAddresses: ArrayList<AddressedZone?>? =
            // TIRAMISU is API 33
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and above the typed overload is used; the older untyped call below is
                // what the deprecation suppression covers.
                intent.getParcelableArrayListExtra(
                    "esp2wirezonesactivity.EXTRA_LIST_OF_ZONE_ADDRESSES",
                    AddressedZone::class.java
                )
            } else {
                intent.getParcelableArrayListExtra(
                    "esp2wirezonesactivity.EXTRA_LIST_OF_ZONE_ADDRESSES"
                )
            }

        // put into viewmodel
        if (zoneAddresses != null) {
            // Keeps the extra list's order, minus every entry that matched the current station.
            val options: MutableList<AddressedZone> = ArrayList()
            for (zi in zoneAddresses.iterator()) {
                // The station must equal currentStation; if several entries do, the last one is
                // the current zone. A null element in the extra list throws here.
                if (zi!!.station == currentStation.toString()) {
                    swapZonesViewModel.setCurrentZone(zi)
                } else {
                    options.add(zi)
                }
            }
            // Set once after the loop, so the view model gets the complete list in a single call.
            swapZonesViewModel.setSwappableZones(options)
        } else {
            // show empty screen
            swapZonesViewModel.setSwappableZones(emptyList())
        }

        // Show the swap screen.
        setContent {
            AppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    DisplaySwapScreen(swapZonesViewModel)
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun DisplaySwapScreen(swapZonesViewModel: SwapZonesViewModel) {
        // The three weighted columns share the height left after the app bar and spacer in a 1:3:1
        // ratio, so the swappable list gets three fifths of it.
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // TopAppBar with back navigation
            TopAppBar(
                title = {
                    Text(
                        ZaltaTroApplication.getContext().getString(R.string.swapAddress),
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .background(
                                color = ActionColor,
                                shape = RectangleShape
                            ),
                        color = Color.White
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                navigationIcon = {
                    Button(
                        onClick = { finish() },
                        modifier = Modifier.wrapContentWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ActionColor
                        ),
                        content = Esp2WireSwapAddressComposables.backButton
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ActionColor
                )
            )

            // Current addressed station at top
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(20.dp, 20.dp, 20.dp, 0.dp)
                    .weight(1f)
            ) {
                ShowCurrentAddressedStation(swapZonesViewModel)
            }

            Spacer(modifier = Modifier.height(20.dp))
            // List of swappable stations
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp, 20.dp, 20.dp, 0.dp)
                    .weight(3f)
            ) {
                ShowSwappableAddressedStations(swapZonesViewModel)
            }

            // Swap button at bottom, opens the confirmation dialog
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Opens the dialog even when no swap zone has been picked; confirming then hides
                // the dialog and returnResult ends early, so the activity stays open.
                Button(
                    onClick = { swapZonesViewModel.setAlertVisible(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp, 20.dp, 20.dp, 0.dp)
                        .height(44.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ActionColor
                    ),
                    content = Esp2WireSwapAddressComposables.swapButton
                )
            }

            // Alert dialog
            AlertSwapDialog(swapZonesViewModel)
        }
    }

    @Composable
    fun ShowCurrentAddressedStation(swapZonesViewModel: SwapZonesViewModel) {
        Text(
            ZaltaTroApplication.getContext().getString(R.string.currentAddress),
            fontWeight = FontWeight.Bold
        )

        // Show current station as a card (no checkbox selection)
        val currentZone: AddressedZone? = swapZonesViewModel.getCurrentZone()
        // No card when no entry in the passed list matched currentStation, including when the
        // list extra was absent, because then no current zone is ever set.
        if (currentZone != null) ZoneAddressCardNoState(
            zone = currentZone,
            onClick = { /* No-op */ },
            showMore = false
        )
    }

    /**
     * Builds the two confirmation lines, each giving one zone's address next to the other zone's
     * station. Example: current station "3" at address A1 and new station "7" at B2 yield
     * addressWillNowBe formatted with A1 followed by " 7.", then the same template with B2
     * followed by " 3.".
     */
    @Composable
    fun ShowSwapList(swapZonesViewModel: SwapZonesViewModel) {
        // Used as the fixed height of each message row, not as an offset.
        val startOffset = 34.dp
        val currentZone: AddressedZone? = swapZonesViewModel.getCurrentZone()
        val newZone: AddressedZone? = swapZonesViewModel.getSwapZone()
        val currentAddress = currentZone?.address
        val newAddress = newZone?.address

        val currentAddressMsgTemplate =
            ZaltaTroApplication.getContext()
                .getString(R.string.addressWillNowBe, currentAddress)
        val newAddressMsgTemplate =
            ZaltaTroApplication.getContext().getString(R.string.addressWillNowBe, newAddress)

        val swapList = listOf(
            currentAddressMsgTemplate + " " + newZone?.station + ".",
            newAddressMsgTemplate + " " + currentZone?.station + "."
        )

        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    ZaltaTroApplication.getContext().getString(R.string.confirmSwap),
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            LazyColumn {
                // Each row is one text line with maxLines = 1, so a long formatted message is cut
                // off rather than wrapped.
                items(swapList) { swap ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(startOffset)
                            .padding(2.dp, 0.dp, 2.dp, 0.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = swap,
                            style = MaterialTheme.typography.bodyLarge, maxLines = 1
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Cancel button
                Button(
                    modifier = Modifier.testTag("buttonSwapCancel"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ActionColor
                    ),
                    onClick = { swapZonesViewModel.setAlertVisible(false) },
                    content = Esp2WireSwapAddressComposables.cancelButton
                )

                // Confirm button
                Button(
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ActionColor
                    ),
                    modifier = Modifier.testTag("buttonSwapConfirm"),
                    onClick = {
                        swapZonesViewModel.setAlertVisible(false)
                        returnResult()
                    },
                    content = Esp2WireSwapAddressComposables.confirmButton
                )
            }
        }
    }

    @Composable
    fun ShowSwappableAddressedStations(swapZonesViewModel: SwapZonesViewModel) {
        // The list is read from the view model on each composition, so it reflects whatever
        // onCreate stored.
        val swapableZones: List<AddressedZone> = swapZonesViewModel.getSwappableZones()
        // Remembered only for this composition and used just to highlight a card; the view model
        // separately receives the same zone through setSwapZone.
        val selectedZone = remember { mutableStateOf<AddressedZone?>(null) }

        Text(
            ZaltaTroApplication.getContext().getString(R.string.swapWith),
            fontWeight = FontWeight.Bold
        )

        // Display list of swappable stations as cards
        LazyColumn {
            // Selection compares zones with ==, so AddressedZone's equals decides which cards are
            // highlighted, and equal entries light up together.
            items(swapableZones) { zi ->
                ZoneAddressCardNoState(
                    zone = zi,
                    onClick = {
                        selectedZone.value = zi
                        swapZonesViewModel.setSwapZone(zi)
                    },
                    showMore = false,
                    selected = selectedZone.value == zi
                )
            }
        }
    }

    /**
     * Returns a result only when a swap zone exists, and then finishes the activity.
     */
    private fun returnResult() {
        // This is the same Intent object that started the activity, so the result carries every
        // original extra, such as the zone list, plus the two station values.
        val swapResponse = intent
        // Both station values are parsed with toInt, so a station string that is not a plain
        // integer throws NumberFormatException when the user confirms. A missing current zone puts
        // a null Int extra under the key; without a swap zone no result is returned.
        val currentZone: AddressedZone? = swapZonesViewModel!!.getCurrentZone()
        // Written before the swap zone check, so even an early return leaves this extra in the
        // launching intent.
        swapResponse.putExtra(
            "currentStation",
            currentZone?.station?.toInt()
        )

        val newZone: AddressedZone? = swapZonesViewModel!!.getSwapZone()
        if (newZone == null) return
        // Example: current station "3" and swap station "7" give currentStation 3 and swapStation
        // 7 in the result.
        swapResponse.putExtra(
            "swapStation",
            newZone?.station?.toInt()
        )

        // Passes the same object that swapResponse refers to, so the extras written above are the
        // ones returned.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Shows the swap confirmation dialog while the view model's alert is visible.
     *
     * @param swapZonesViewModel is a swap zone view model
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun AlertSwapDialog(swapZonesViewModel: SwapZonesViewModel) {
        // Reads the flag on each composition; the dialog appears only while it is true.
        val shouldShowDialog = swapZonesViewModel!!.isAlertVisible()
        if (shouldShowDialog) {
            // A tap outside or the back press lowers the flag, which removes the dialog on the
            // next composition without returning a result.
            BasicAlertDialog(onDismissRequest = { swapZonesViewModel.setAlertVisible(false) }) {
                Surface(
                    modifier = Modifier
                        .wrapContentWidth()
                        .wrapContentHeight(),
                    shape = MaterialTheme.shapes.large
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        // The dialog's cancel and confirm buttons come from ShowSwapList, so every
                        // close path clears the same alert flag.
                        ShowSwapList(swapZonesViewModel)
                    }
                }
            }
        }
    }

}
