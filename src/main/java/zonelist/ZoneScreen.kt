/*
 * Compose screen for a controller's addressed 2-wire zones, driven by ZonesViewModel.
 * displayZoneList draws a toolbar row and the filtered, sorted zone list. Outside that column it
 * draws whichever sheet, dialog or wait dialog the local state and the view model's flags call
 * for. Every button only changes that state or calls the view model, whose requests update the
 * flags that recompose the screen. SheetRow is the plain clickable row used by the option sheets.
 */
package zonelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zaltatro.R
import ui.twowire.AddressOptionsSheetProvider
import ui.twowire.AlertInfoContent
import ui.twowire.DialogButtonAction
import ui.twowire.DialogButtonContent
import ui.twowire.DialogButtonTitle
import ui.twowire.DialogMessage
import ui.twowire.FilterItemContent
import ui.twowire.FilterOptionsSheetProvider
import ui.twowire.InfiniteProgressBar
import ui.twowire.NoGuageCard
import ui.twowire.ProgressDialogCompactContent
import ui.twowire.ProgressDialogFullContent
import ui.twowire.ScanOptionsSheetProvider
import ui.twowire.ShortFindingSheetProvider
import ui.twowire.SortHeaderItemContent
import ui.twowire.SortOptionsSheetProvider
import ui.twowire.TroubleshootCard
import ui.twowire.TroubleshootingSheetProvider
import ui.twowire.TwoWireHealthSheetProvider
import ui.twowire.ZoneItemContent
import ui.twowire.ZoneScreenComposables
import ui.twowire.statusItems
import zones.ZonesViewModel

/**
 * Records which of the screen's own bottom sheets is open. It is a single value, so at most one of
 * these sheets shows at a time, and NONE shows none.
 */
private enum class ZoneSheet { NONE, SORT, FILTER, SCAN, TROUBLESHOOT }

/**
 * The ESP-2WIRE zone screen below the app bar: sort, filter, legend and scan buttons, the list of
 * addressed zones, and the sheets and dialogs of its options (scan, address removal, short
 * finding, 2-wire health). Loads the zones of the controller when first shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun displayZoneList(controllerId: Long, viewModel: ZonesViewModel) {
    // Keyed on controllerId, so it runs on the first composition and again only when the id
    // changes, not on each recomposition.
    LaunchedEffect(controllerId) { viewModel.loadZones(controllerId) }
    // remember keeps these only across recompositions, so a recreated activity starts with no
    // sheet and no legend open.
    var sheet by remember { mutableStateOf(ZoneSheet.NONE) }
    var showInfo by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = { sheet = ZoneSheet.SORT },
                modifier = Modifier.testTag("buttonSort"),
                content = ZoneScreenComposables.sortButton
            )
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { sheet = ZoneSheet.FILTER }, modifier = Modifier.testTag("buttonFilter"),
                content = ZoneScreenComposables.filterIcon)
            IconButton(onClick = { showInfo = true }, modifier = Modifier.testTag("buttonInfo"),
                content = ZoneScreenComposables.informationIcon)
            IconButton(onClick = { sheet = ZoneSheet.SCAN }, modifier = Modifier.testTag("buttonScanOptions"),
                content = ZoneScreenComposables.moreIcon)
        }
        // The bar shows only during the first load. Once loaded is true, busy shows
        // ProgressDialogHandler's dialog instead, so the two never show together.
        if (viewModel.busy && !viewModel.loaded) InfiniteProgressBar()
        val zones = viewModel.visibleZones
        // The returned drawer is called with the LazyColumn's item scope and an index for each
        // row.
        val zoneItem = ZoneItemContent(zones, viewModel)
        LazyColumn(Modifier.fillMaxWidth().testTag("zoneList")) {
            items(zones.size) { index -> zoneItem(this, index) }
        }
    }

    when (sheet) {
        ZoneSheet.SORT -> ModalBottomSheet(
            onDismissRequest = { sheet = ZoneSheet.NONE },
            contentWindowInsets = SortOptionsSheetProvider.insets
        ) {
            // A key's position in this list is its row index: sortKey SORT_NAME marks row 1 as the
            // current sort, and the arrow shows its direction. A sortKey outside the list gives
            // -1.
            val keys = listOf(ZonesViewModel.SORT_ZONE, ZonesViewModel.SORT_NAME, ZonesViewModel.SORT_ADDRESS, ZonesViewModel.SORT_STATUS)
            val items = keys.mapIndexed { index, key -> key to index }
            val icon = if (viewModel.sortAscending) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown
            val row = SortHeaderItemContent(items, 44f, viewModel, keys.indexOf(viewModel.sortKey), icon)
            LazyColumn { items(items.size) { index -> row(this, index) } }
        }
        ZoneSheet.FILTER -> ModalBottomSheet(
            onDismissRequest = { sheet = ZoneSheet.NONE },
            contentWindowInsets = FilterOptionsSheetProvider.insets
        ) {
            // These are the same (label, status) pairs as the legend, so the filter rows follow
            // DeviceStatusType order.
            val items = statusItems()
            val row = FilterItemContent(items, 44f, viewModel)
            LazyColumn { items(items.size) { index -> row(this, index) } }
        }
        ZoneSheet.SCAN -> ModalBottomSheet(
            onDismissRequest = { sheet = ZoneSheet.NONE },
            contentWindowInsets = ScanOptionsSheetProvider.insets
        ) {
            // Each option closes the sheet before opening its confirmation dialog, so the sheet
            // and the dialog are never up together.
            SheetRow("Scan all") { sheet = ZoneSheet.NONE; viewModel.showDialog(0) }
            SheetRow(stringResource(R.string.removeAll)) { sheet = ZoneSheet.NONE; viewModel.showDialog(1) }
            // Switches straight to the troubleshooting sheet, which the when above then draws in
            // place of this one.
            SheetRow("Troubleshooting") { sheet = ZoneSheet.TROUBLESHOOT }
        }
        ZoneSheet.TROUBLESHOOT -> ModalBottomSheet(
            onDismissRequest = { sheet = ZoneSheet.NONE },
            contentWindowInsets = TroubleshootingSheetProvider.insets
        ) {
            // Both cards close the sheet and open a confirmation dialog (7 or 6) rather than
            // sending anything themselves.
            TroubleshootCard(
                title = stringResource(R.string.twoWireHealth),
                onTap = { sheet = ZoneSheet.NONE; viewModel.showDialog(7) }
            )
            TroubleshootCard(
                title = stringResource(R.string.find2WirePathShort),
                description = stringResource(R.string.twoWirePathWIllBeEnergized),
                onTap = { sheet = ZoneSheet.NONE; viewModel.showDialog(6) }
            )
        }
        ZoneSheet.NONE -> {}
    }

    // Opened by the view model's setSelectedZone for a non-null zone. Edit and swap close it
    // inside the view model, while removal closes it here before opening its dialog.
    if (viewModel.addressOptionsOpen) {
        ModalBottomSheet(
            onDismissRequest = { viewModel.addressOptionsOpen = false },
            contentWindowInsets = AddressOptionsSheetProvider.insets
        ) {
            SheetRow(stringResource(R.string.editZone)) { viewModel.openEditZone() }
            SheetRow(stringResource(R.string.swapAddress)) { viewModel.openSwapAddress() }
            SheetRow(stringResource(R.string.removeAddress)) {
                viewModel.addressOptionsOpen = false
                viewModel.showDialog(5)
            }
        }
    }

    // Shown while the view model's current test is on. Dismissing or pressing Stop calls
    // setTestingCurrent(false), which hides the sheet at once and sends the test-off request only
    // if the test was on.
    if (viewModel.testingCurrent) {
        ModalBottomSheet(
            onDismissRequest = { viewModel.setTestingCurrent(false) },
            contentWindowInsets = ShortFindingSheetProvider.insets
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.find2WirePathShort), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.twoWirePathWIllBeEnergized))
                Button(onClick = { viewModel.setTestingCurrent(false) }) { Text(stringResource(R.string.stop)) }
            }
        }
    }

    // Present once startPowerMeasure() has read a survey. Dismissing calls stopPowerMeasure(),
    // which clears the survey at once and then leaves diagnostics mode.
    viewModel.lineSurvey?.let { survey ->
        ModalBottomSheet(
            onDismissRequest = { viewModel.stopPowerMeasure() },
            contentWindowInsets = TwoWireHealthSheetProvider.insets
        ) {
            NoGuageCard(
                title = stringResource(R.string.milliampDraw),
                value = survey.currentDisplay.toString(),
                unit = "mA",
                onInfoClick = { viewModel.showDialog(8) }
            )
            NoGuageCard(
                title = stringResource(R.string.voltage),
                description = "",
                value = survey.voltageDisplay.toString(),
                unit = "V",
                onInfoClick = { viewModel.showDialog(9) }
            )
        }
    }

    val dialogId = viewModel.dialogId
    // -1 means no dialog; any other id selects the title, the message and both buttons. Dismissing
    // calls clearShortFound(), which resets the id to -1 and clears the short flag.
    if (dialogId >= 0) {
        AlertDialog(
            onDismissRequest = { viewModel.clearShortFound() },
            confirmButton = { DialogButtonContent(dialogId, viewModel).showContent() },
            dismissButton = { DialogButtonAction(dialogId, viewModel).showContent() },
            title = { DialogButtonTitle(dialogId).showTitle() },
            text = { DialogMessage(dialogId, viewModel).showMessage() }
        )
    }

    // The legend dialog is local state only, opened by the info button. Both OK and a dismiss
    // request close it.
    if (showInfo) {
        Dialog(onDismissRequest = { showInfo = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column {
                    AlertInfoContent(viewModel).showInfo()
                    TextButton(onClick = { showInfo = false }, content = ZoneScreenComposables.okButton)
                }
            }
        }
    }

    ProgressDialogHandler(viewModel)
}

/** the wait dialog of requests made after the zones were loaded; a scan shows the larger one */
@Composable
private fun ProgressDialogHandler(viewModel: ZonesViewModel) {
    // This condition complements the progress bar above. In loadZones, busy turns true while
    // loaded is false, so the bar shows. readDevices then sets loaded true while the alarm request
    // is still running, so this dialog replaces the bar until busy drops.
    if (viewModel.busy && viewModel.loaded) {
        // An empty onDismissRequest keeps back presses and outside taps from closing the dialog.
        // Only busy turning false removes it.
        Dialog(onDismissRequest = {}) {
            // scanning is set only by startRescanAll and is cleared whenever a busy block ends.
            if (viewModel.scanning) {
                ProgressDialogFullContent(viewModel.statusMessage)()
            } else {
                ProgressDialogCompactContent(viewModel.statusMessage)()
            }
        }
    }
}

/**
 * A full-width 44 dp option row. Padding comes after clickable, so the touch area includes the
 * padding.
 */
@Composable
private fun SheetRow(text: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text)
    }
}
