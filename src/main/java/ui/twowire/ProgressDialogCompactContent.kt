package ui.twowire

import androidx.compose.foundation.layout.i_2
import androidx.compose.runtime.l_2
import androidx.compose.runtime.o_2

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
 * 고정 크기(128dp) 박스 안에 progress indicator 와 텍스트를 표시.
 */
internal class ProgressDialogCompactContent(private val text: String) : Function2<l_2, Int, i0_2> {
    /**
     * The skip condition is the same as in the full variant. Here three nodes are opened (outer
     * box, column, inner box), and three N() calls close them.
     */
    fun renderContent(composer: l_2, changed: Int) {
        if ((changed and 3) == 2 && composer.q()) {
            composer.y()
        } else {
            if (o_2.H()) {
                o_2.P(
                    -1130086535,
                    changed,
                    -1,
                    "com.example.ui.twowire.ProgressDialogHandler.<anonymous>.<anonymous>.<anonymous> (ZoneScreen.kt:190)",
                )
            }
            val alignment = j2.e_2.a.d()
            val modifier = j2.l_2.a_5
            // The box is a fixed 128dp square no matter how long the text is, so long text is
            // constrained by that size.
            val boxModifier =
                androidx.compose.foundation.a_2.a(
                    androidx.compose.foundation.layout.l_2.g(
                        androidx.compose.foundation.layout.l_2.q(
                            modifier,
                            h_2.i(128f),
                        ),
                        h_2.i(128f),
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
                localBoxMeasurePolicy,
                node.c(),
            )
            androidx.compose.runtime.b4_2.b(
                updater,
                localMaterializationContext,
                node.e(),
            )
            val setKeyHash = node.b()
            // The composition context is written only for a fresh node or when it changed.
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
            val columnScope: g1.f_2 = g1.g_2.a
            val fillWidthModifier =
                androidx.compose.foundation.layout.l_2.f(
                    modifier,
                    0.0f,
                    1,
                    null,
                )
            // Unlike the full variant, the l_2.g value here is 48dp, while the i_2.i value stays
            // at 32dp.
            val modifiers = i_2.i(
                androidx.compose.foundation.layout.l_2.g(fillWidthModifier, h_2.i(48f)),
                h_2.i(32f),
            )
            val innerBoxMeasurePolicy =
                androidx.compose.foundation.layout.b_2.g(
                    localiArranged.n(),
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
            // This closes the inner box. The spacer and the text that follow are direct children
            // of the column.
            composer.N()
            val spacerModifier =
                androidx.compose.foundation.layout.l_2.g(
                    modifier,
                    h_2.i(18f),
                )
            g1.e0_2.a(spacerModifier, composer, 6)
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
            // The text is placed through columnScope.c with localiArranged.f(), rather than in its
            // own box as in the full variant.
            n1_2.b(
                text,
                columnScope.c(
                    i_2.i(
                        modifier,
                        h_2.i(4f),
                    ),
                    localiArranged.f(),
                ),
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
                copy,
                composer,
                0,
                0x180000,
                65532,
            )
            g1.e0_2.a(
                androidx.compose.foundation.layout.l_2.g(
                    modifier,
                    h_2.i(16f),
                ),
                composer,
                6,
            )
            // These close the column and then the outer box.
            composer.N()
            composer.N()
            if (o_2.H()) {
                o_2.O()
            }
        }
    }

    override fun invoke(
        p1: androidx.compose.runtime.l_2,
        p2: Int,
    ): i0_2 {
        renderContent(p1, p2)
        return i0_2.a
    }
}
