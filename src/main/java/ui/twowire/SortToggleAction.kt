package ui.twowire

import zones.ZonesViewModel

/**
 * Action that sorts the zones by the given key when a header row is clicked.
 */
internal class SortToggleAction(
    private val viewModel: ZonesViewModel,
    private val sortKey: String
) : () -> Unit {
    override fun invoke() {
        // Sorting comes first, then the testing-current flag is cleared, on every header click.
        viewModel.sortZonesBy(sortKey)
        viewModel.setTestingCurrent(false)
    }
}
