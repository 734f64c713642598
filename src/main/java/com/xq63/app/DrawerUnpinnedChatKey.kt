package com.xq63.app

internal class DrawerUnpinnedChatKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Turns a position into the key of items[index]; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
