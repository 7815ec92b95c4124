package ui.twowire

import zones.ZonesViewModel

/**
 * Lambda callback to add or remove a status filter when toggled.
 */
internal class ToggleCallback(
    private val viewModel: ZonesViewModel,
    private val filter: Int
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Checked adds the filter and unchecked removes it, so the view model's statusFilter
        // follows the checkbox state.
        if (checked) {
            viewModel.addStatusFilter(filter)
        } else {
            viewModel.removeStatusFilter(filter)
        }
    }
}
