package ui.twowire

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * index 로 items 의 원소를 꺼내 mapper 에 넘기는 람다.
 */
class IndexedItemMapper(private val mapper: Function1<Any?, Any?>, private val items: List<Any?>) :
    Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException before mapper runs.
     */
    fun mapItem(i: Int): Any? = mapper.invoke(items[i])

    /**
     * p1 must be a Number. A null or non-numeric value throws, and fractional values are truncated
     * by toInt().
     */
    override fun invoke(p1: Any?): Any? = mapItem((p1 as Number).toInt())
}
