package com.xq63.app

internal class DrawerPinnedChatContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a list position to that item's content type; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
