package com.xq63.app

internal class DrawerItemsContentTypeIndexed3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Maps a list position to that item's content type; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
