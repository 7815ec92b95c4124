package ui.twowire

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.l_2
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import g1.a0_2
import g1.b_2
import g1.c0_2
import g1.d0_2

import j2.e_2
import j2.k_2

import zones.ZonesViewModel

class FilterItemContent(
    private val items: List<Pair<String, Int>>,
    private val width: Float,
    private val viewModel: ZonesViewModel
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Record which parameters changed since the last composition
        if ((dirty and 6) == 0) {
            // Bits 4 and 2 record whether the item scope changed, but only when the caller left
            // them unset.
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        if ((dirty and 0x30) == 0) {
            // Bits 0x20 and 0x10 record whether the index changed, again only if the caller left
            // them unset.
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Pattern 0x92 means both parameters are unchanged, so the row is skipped unless
        // recomposition is forced.
        if (!composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val item =
                this@FilterItemContent.items[index]
            composer.startReplaceGroup(1559355672)
            val label = item.first
            // The second value of each pair is both the icon selector and the status filter value
            // the checkbox toggles.
            val icon = item.second
            val rowModifier = l_2.f(
                Modifier,
                0.0f,
                1,
                null
            )
            val widthModifier =
                l_2.g(
                    rowModifier,
                    this@FilterItemContent.width
                )
            // A 20 dp start inset is applied only on the left, so trailing items reach the right
            // edge.
            val padding = widthModifier.padding(
                20.dp,
                0.dp,
                0.dp,
                0.dp
            )
            val column = a0_2.b(
                b_2.a.d(),
                e_2.a.h(),
                composer,
                54
            )
            // The composite key hash is read before the node is emitted, so it matches this row's
            // position in composition.
            val cursorPos = ComposablesKt.getCurrentCompositeKeyHash(
                composer,
                0
            )
            val scope = composer.currentCompositionLocalMap
            val modifier = k_2.e(
                composer,
                padding
            )
            // Emit the row layout node
            val fn = ComposeUiNode.Constructor
            // Emitting a layout node needs a real applier; any other applier fails right away.
            if (composer.applier !is Applier<*>)
                invalidApplier()
            composer.startReusableNode()
            // A new node is created on first insertion; on recomposition the existing node is
            // reused.
            if (composer.inserting) {
                composer.createNode(fn)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(
                column,
                ComposeUiNode.SetMeasurePolicy
            )
            updater.set(
                scope,
                ComposeUiNode.SetResolvedCompositionLocals
            )
            val content = ComposeUiNode.SetCompositeKeyHash
            // The key hash is pushed to the node only when inserting or when it differs from the
            // remembered one, which avoids redundant writes.
            if (composer.inserting || composer.rememberedValue() != cursorPos) {
                composer.updateRememberedValue(cursorPos)
                composer.apply(cursorPos, content)
            }
            updater.set(
                modifier,
                ComposeUiNode.SetModifier
            )
            val scope2: d0_2 =
                d0_2.a
            Icon(
                v2Icon(
                    icon,
                    composer,
                    0
                ),
                label,
                null,
                getTextColor(icon),
                composer,
                0,
                4
            )
            Spacer(
                l_2.q(
                    Modifier,
                    8.dp
                ),
                composer,
                6
            )
            Text(
                label,
                null,
                0L,
                18.sp,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3072,
                0,
                131062
            )
            // A weight of 1 fills the leftover width, pushing the checkbox to the row's end.
            Spacer(
                c0_2.b(
                    scope2,
                    Modifier,
                    1.0f,
                    false,
                    2,
                    null
                ),
                composer,
                0
            )
            // The checkbox state is read from statusFilter on each composition and is not kept
            // locally.
            val contained =
                this@FilterItemContent.viewModel.statusFilter
                    .contains(icon)
            val startPadding = Modifier.padding(
                20.dp,
                5.dp,
                20.dp,
                5.dp
            )
            val checkboxModifier =
                l_2.m(
                    startPadding,
                    3.dp
                )
            composer.startReplaceGroup(-1079860382)
            // The toggle callback is rebuilt only when the view model instance or the icon value
            // changes.
            val invalid = composer.changedInstance(viewModel) or
                    composer.changed(icon)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = ToggleCallback(
                    viewModel,
                    icon
                )
                composer.updateRememberedValue(rememberedValue)
            }
            composer.endReplaceGroup()
            Checkbox(
                contained,
                rememberedValue as (Boolean) -> Unit,
                checkboxModifier,
                true,
                null,
                null,
                composer,
                3456,
                48
            )
            // endNode must pair with startReusableNode above, before the replace group closes.
            composer.endNode()
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
