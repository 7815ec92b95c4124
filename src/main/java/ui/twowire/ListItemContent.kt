package ui.twowire

import androidx.compose.foundation.layout.i_2
import androidx.compose.runtime.l_2
import androidx.compose.runtime.o_2

import e4.h_2

import g1.a0_2
import g1.c0_2
import g1.d0_2

import i3.g_2

import j2.k_2

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

import u1.f0_2
import u1.n1_2

import vc.i0_2
import vc.q_2

/**
 * LazyList items 의 각 항목 콘텐츠 람다.
 *
 * (텍스트, 값) Pair 를 받아 iconPainter 의 아이콘(getTextColor 색상)과 텍스트를 Row 로 표시.
 */
class ListItemContent(
    private val items: List<Any?>,
    private val width: Float,
) : Lambda<i0_2>(4), Function4<i1.c_2, Int, l_2, Int, i0_2> {
    /**
     * The item and index change bits are computed only when the caller left them unset in changed.
     */
    fun renderListItem(item: i1.c_2, index: Int, composer: l_2, changed: Int) {
        // If the caller left the item bits unset, they are filled with 4 when composer.P(item)
        // reports a change and 2 otherwise.
        val changed2 = if ((changed and 6) == 0) changed or (if (composer.P(item)) 4 else 2) else changed
        val changed3 = if ((changed and 0x30) == 0) changed2 or (if (composer.h(index)) 32 else 16) else changed2
        // The body renders unless the masked bits equal 146 and composer.A allows skipping. When
        // it skips, only y() runs.
        if (composer.A((changed3 and 0x93) != 146, changed3 and 1)) {
            if (o_2.H()) {
                o_2.P(
                    -632812321,
                    changed3,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Each entry must be a q_2 whose first value is a String and whose second value is a
            // Number, otherwise a cast exception is thrown.
            val pair = items[index] as q_2
            // This group opened by Q() is closed by H() after the row node is ended with N(). The
            // two calls must stay in that order.
            composer.Q(-627192274)
            val text = pair.a() as String
            // A non-integer number is truncated. The same intValue selects both the icon and its
            // color.
            val intValue = (pair.b() as Number).toInt()
            val modifier = j2.l_2.a_5
            val fillWidthModifier = androidx.compose.foundation.layout.l_2.g(
                androidx.compose.foundation.layout.l_2.f(modifier, 0.0f, 1, null),
                width,
            )
            // The same 20dp is used for both horizontal sides, with 2dp on the vertical sides.
            val end = h_2.i(20f)
            val paddedModifier =
                i_2.l(
                    fillWidthModifier,
                    end,
                    h_2.i(2f),
                    h_2.i(2f),
                    end,
                )
            val centerVertically = j2.e_2.a.h()
            val rowMeasurePolicy = a0_2
                .b(
                    g1.b_2.a.d(),
                    centerVertically,
                    composer,
                    54,
                )
            val localCompositionContext = androidx.compose.runtime.h_2.a(composer, 0)
            val localMaterializationContext = composer.D()
            val materializedModifier = k_2.e(composer, paddedModifier)
            val node = g_2.e_4
            val factory = node.a()
            if (composer.s() !is androidx.compose.runtime.d_2) {
                androidx.compose.runtime.h_2.c()
            }
            composer.p()
            if (composer.l()) {
                composer.v(factory)
            } else {
                composer.F()
            }
            val updater = androidx.compose.runtime.b4_2.a(composer)
            androidx.compose.runtime.b4_2.b(
                updater,
                rowMeasurePolicy,
                node.c(),
            )
            androidx.compose.runtime.b4_2.b(
                updater,
                localMaterializationContext,
                node.e(),
            )
            val setKeyHash = node.b()
            if (updater.l() || updater.f() != localCompositionContext) {
                updater.I(localCompositionContext)
                updater.x(localCompositionContext, setKeyHash)
            }
            androidx.compose.runtime.b4_2.b(updater, materializedModifier, node.d())
            val rowScope = d0_2.a
            val painter = iconPainter(intValue, composer, 0)
            val textColor = getTextColor(intValue)
            // The text is also passed here, alongside the painter and the color taken from
            // intValue.
            f0_2.a(painter, text, null, textColor, composer, 0, 4)
            g1.e0_2.a(androidx.compose.foundation.layout.l_2.q(modifier, h_2.i(8f)), composer, 6)
            n1_2.b(
                text,
                null,
                0L,
                0L,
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
                0,
                0,
                131070,
            )
            // A weight-1 spacer takes the remaining width, so the icon and text stay at the start
            // of the row.
            g1.e0_2.a(
                c0_2.b(
                    rowScope,
                    modifier,
                    1.0f,
                    false,
                    2,
                    null,
                ),
                composer,
                0,
            )
            composer.N()
            composer.H()
            if (o_2.H()) {
                o_2.O()
            }
        } else {
            composer.y()
        }
    }

    override fun invoke(p1: i1.c_2, p2: Int, p3: androidx.compose.runtime.l_2, p4: Int): i0_2 {
        renderListItem(p1, p2, p3, p4)
        return i0_2.a
    }
}
