/*
 * Shared function object that ignores its argument and always returns null.
 */
package ui.twowire

object NullResultLambda2 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
