package ui.twowire

import androidx.compose.foundation.layout.i_2
import androidx.compose.runtime.l_2
import androidx.compose.runtime.o_2

import d4.j_2

import e4.h_2
import e4.w_2

import j2.k_2

import k1.g_2

import kotlin.jvm.functions.Function2

import q2.m1_2

import u1.h0_2
import u1.n1_2
import u1.u0

import vc.i0_2

import w3.p_2

/**
 * Compose Content 람다 for ProgressDialogHandler.
 * 텍스트 길이만큼 커지는 박스 안에 progress indicator 와 텍스트를 표시.
 */
internal class ProgressDialogFullContent(private val text: String) : Function2<l_2, Int, i0_2> {
    /**
     * Skips the whole body when the low two bits of changed equal 2 and composer.q() allows it.
     * Every p() below must then be matched by an N() so the node tree stays balanced.
     */
    fun renderContent(composer: l_2, changed: Int) {
        if ((changed and 3) == 2 && composer.q()) {
            composer.y()
        } else {
            if (o_2.H()) {
                o_2.P(
                    -1349373872,
                    changed,
                    -1,
                    "com.example.ui.twowire.ProgressDialogHandler.<anonymous>.<anonymous>.<anonymous> (ZoneScreen.kt:137)",
                )
            }
            val alignment = j2.e_2.a.d()
            val modifier = j2.l_2.a_5
            // The text length in characters becomes a dp value added to the 128dp base. For
            // example, a 20-character text gives a 148dp square box.
            val textSize = h_2.i(text.length.toFloat())
            val boxModifier =
                androidx.compose.foundation.a_2.a(
                    androidx.compose.foundation.layout.l_2.g(
                        androidx.compose.foundation.layout.l_2.q(
                            modifier,
                            h_2.i(h_2.i(128f) + textSize),
                        ),
                        h_2.i(h_2.i(128f) + textSize),
                    ),
                    cb.c_2.f(),
                    g_2.c(h_2.i(8f)),
                )
            // This local shadows the property so that the calls below read a single captured
            // value.
            val text = this.text
            val localBoxMeasurePolicy =
                androidx.compose.foundation.layout.b_2.g(alignment, false)
            val localCompositionContext = androidx.compose.runtime.h_2.a(composer, 0)
            val localMaterializationContext = composer.D()
            val materializedModifier = k_2.e(composer, boxModifier)
            val node = i3.g_2.e_4
            val factory = node.a()
            // This guard runs before each node is opened, so h_2.c() is reached only when the
            // applier is not a d_2.
            if (composer.s() !is androidx.compose.runtime.d_2) {
                androidx.compose.runtime.h_2.c()
            }
            // p() opens a node here. Four nodes are opened in this method (outer box, column,
            // inner box, text box), and the four N() calls below close them in reverse order.
            composer.p()
            // When composer.l() is true a new node is created from factory. Otherwise the existing
            // node is reused through F().
            if (composer.l()) {
                composer.v(factory)
            } else {
                composer.F()
            }
            val updater = androidx.compose.runtime.b4_2.a(composer)
            androidx.compose.runtime.b4_2.b(
                updater,
                localBoxMeasurePolicy,
                node.c(),
            )
            androidx.compose.runtime.b4_2.b(
                updater,
                localMaterializationContext,
                node.e(),
            )
            val setKeyHash = node.b()
            // The composition context is written only for a fresh node or when it differs from the
            // stored one, which avoids redundant updates on recomposition.
            if (updater.l() || updater.f() != localCompositionContext) {
                updater.I(localCompositionContext)
                updater.x(localCompositionContext, setKeyHash)
            }
            androidx.compose.runtime.b4_2.b(updater, materializedModifier, node.d())
            val boxScope = androidx.compose.foundation.layout.d_2.a
            val localiArranged = j2.e_2.a
            val columnModifier =
                androidx.compose.foundation.layout.l_2.d(
                    modifier,
                    0.0f,
                    1,
                    null,
                )
            val localRowMeasurePolicy =
                g1.d_2.a(
                    g1.b_2.a.e(),
                    localiArranged.j(),
                    composer,
                    0,
                )
            val localCompositionContext2 =
                androidx.compose.runtime.h_2.a(composer, 0)
            val localMaterializationContext2 = composer.D()
            val materializedModifier2 = k_2.e(composer, columnModifier)
            val node2 = i3.g_2.e_4
            val factory2 = node2.a()
            if (composer.s() !is androidx.compose.runtime.d_2) {
                androidx.compose.runtime.h_2.c()
            }
            composer.p()
            if (composer.l()) {
                composer.v(factory2)
            } else {
                composer.F()
            }
            val updater2 = androidx.compose.runtime.b4_2.a(composer)
            androidx.compose.runtime.b4_2.b(
                updater2,
                localRowMeasurePolicy,
                node2.c(),
            )
            androidx.compose.runtime.b4_2.b(
                updater2,
                localMaterializationContext2,
                node2.e(),
            )
            val setKeyHash2 = node2.b()
            if (updater2.l() || updater2.f() != localCompositionContext2) {
                updater2.I(localCompositionContext2)
                updater2.x(localCompositionContext2, setKeyHash2)
            }
            androidx.compose.runtime.b4_2.b(updater2, materializedModifier2, node2.d())
            val rowScope = g1.g_2.a
            val centerVertically = localiArranged.d()
            val fillWidthModifier =
                androidx.compose.foundation.layout.l_2.f(
                    modifier,
                    0.0f,
                    1,
                    null,
                )
            // The inner box gets the 32dp modifier twice, once through l_2.g on the fill-width
            // modifier and once through i_2.i.
            val modifiers = i_2.i(
                androidx.compose.foundation.layout.l_2.g(fillWidthModifier, h_2.i(32f)),
                h_2.i(32f),
            )
            val innerBoxMeasurePolicy =
                androidx.compose.foundation.layout.b_2.g(
                    centerVertically,
                    false,
                )
            val localCompositionContext3 =
                androidx.compose.runtime.h_2.a(composer, 0)
            val localMaterializationContext3 = composer.D()
            val materializedModifier3 = k_2.e(
                composer,
                modifiers,
            )
            val node3 = i3.g_2.e_4
            val factory3 = node3.a()
            if (composer.s() !is androidx.compose.runtime.d_2) {
                androidx.compose.runtime.h_2.c()
            }
            composer.p()
            if (composer.l()) {
                composer.v(factory3)
            } else {
                composer.F()
            }
            val updater3 = androidx.compose.runtime.b4_2.a(composer)
            androidx.compose.runtime.b4_2.b(
                updater3,
                innerBoxMeasurePolicy,
                node3.c(),
            )
            androidx.compose.runtime.b4_2.b(
                updater3,
                localMaterializationContext3,
                node3.e(),
            )
            val setKeyHash3 = node3.b()
            if (updater3.l() || updater3.f() != localCompositionContext3) {
                updater3.I(localCompositionContext3)
                updater3.x(localCompositionContext3, setKeyHash3)
            }
            androidx.compose.runtime.b4_2.b(updater3, materializedModifier3, node3.d())
            val indicatorModifier =
                androidx.compose.foundation.layout.l_2.q(
                    modifier,
                    h_2.i(64f),
                )
            val textStyle = h0_2.a
            u0.a(
                indicatorModifier,
                textStyle.a(composer, h0_2.b)
                    .E(),
                0.0f,
                textStyle.a(composer, h0_2.b)
                    .P(),
                0,
                composer,
                6,
                0x14,
            )
            // This closes the inner box holding the indicator, so the spacer that follows becomes
            // a sibling in the column.
            composer.N()
            // This spacer is 62dp, against 18dp in the compact variant. Together with the wider
            // box, it leaves room for longer text.
            val spacerModifier =
                androidx.compose.foundation.layout.l_2.g(
                    modifier,
                    h_2.i(62f),
                )
            g1.e0_2.a(spacerModifier, composer, 6)
            val fillMaxSize = localiArranged.a()
            val localRowMeasurePolicy2 =
                androidx.compose.foundation.layout.b_2.g(
                    fillMaxSize,
                    false,
                )
            val localCompositionContext4 =
                androidx.compose.runtime.h_2.a(composer, 0)
            val localMaterializationContext4 = composer.D()
            val materializedModifier4 = k_2.e(composer, modifier)
            val node4 = i3.g_2.e_4
            val factory4 = node4.a()
            if (composer.s() !is androidx.compose.runtime.d_2) {
                androidx.compose.runtime.h_2.c()
            }
            composer.p()
            if (composer.l()) {
                composer.v(factory4)
            } else {
                composer.F()
            }
            val updater4 = androidx.compose.runtime.b4_2.a(composer)
            androidx.compose.runtime.b4_2.b(
                updater4,
                localRowMeasurePolicy2,
                node4.c(),
            )
            androidx.compose.runtime.b4_2.b(
                updater4,
                localMaterializationContext4,
                node4.e(),
            )
            val setKeyHash4 = node4.b()
            if (updater4.l() || updater4.f() != localCompositionContext4) {
                updater4.I(localCompositionContext4)
                updater4.x(localCompositionContext4, setKeyHash4)
            }
            androidx.compose.runtime.b4_2.b(updater4, materializedModifier4, node4.d())
            val tab =
                j_2.b.a()
            // Only the first three style arguments are given; every other argument is left at its
            // default.
            val copy =
                s3.q0_2(
                    m1_2
                        .b
                        .h(),
                    w_2.f(16),
                    p_2.o.c(),
                    null,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0,
                    0,
                    0L,
                    null,
                    null,
                    null,
                    0,
                    0,
                    null,
                    16777208,
                    null,
                )
            n1_2.b(
                text,
                i_2.i(
                    modifier,
                    h_2.i(4f),
                ),
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                j_2
                    .h(
                        tab,
                    ),
                0L,
                0,
                false,
                0,
                0,
                null,
                copy,
                composer,
                48,
                0x180000,
                65020,
            )
            // This closes the box wrapping the text.
            composer.N()
            g1.e0_2.a(
                androidx.compose.foundation.layout.l_2.g(
                    modifier,
                    h_2.i(16f),
                ),
                composer,
                6,
            )
            // These two closes end the column and then the outer box, in the reverse of the order
            // they were opened.
            composer.N()
            composer.N()
            // The trace end is called only under the same o_2.H() condition as the trace start, so
            // the two stay paired.
            if (o_2.H()) {
                o_2.O()
            }
        }
    }

    /**
     * This adapts the Function2 call to renderContent and always returns i0_2.a.
     */
    override fun invoke(
        p1: androidx.compose.runtime.l_2,
        p2: Int,
    ): i0_2 {
        renderContent(p1, p2)
        return i0_2.a
    }
}
