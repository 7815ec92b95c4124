/*
 * Turns a list into an index function returning block(items[index]); bad indexes throw.
 */
package ui.twowire

class IndexedListMapper(
    private val block: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = block(items[index])
}
