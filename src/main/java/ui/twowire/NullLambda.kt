/*
 * Function object that ignores its argument and always returns null.
 */
package ui.twowire

object NullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
