package com.xq63.app

internal class DrawerUnpinnedChatContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item at index and asks contentType for it; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
