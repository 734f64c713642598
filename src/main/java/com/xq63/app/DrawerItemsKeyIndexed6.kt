package com.xq63.app

internal class DrawerItemsKeyIndexed6(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Turns a position into the key of items[index]; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items.get(index))
}
