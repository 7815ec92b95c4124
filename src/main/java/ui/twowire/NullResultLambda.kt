package ui.twowire

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * 항상 null 을 반환하는 람다.
 */
object NullResultLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * This ignores its argument, so it returns null for every input, including null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
