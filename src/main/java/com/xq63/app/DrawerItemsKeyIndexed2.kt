package com.xq63.app

internal class DrawerItemsKeyIndexed2(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Maps a list position to the key of the item there; index must be within items or get throws.
     */
    override fun invoke(index: Int): Any = key(items.get(index))
}
