package com.xq63.app

internal class DrawerItemsContentTypeIndexed7(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and asks contentType for it; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
