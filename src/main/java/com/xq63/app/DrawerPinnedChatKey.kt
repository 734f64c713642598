/*
 * Returns key applied to items at the index; out-of-range indexes throw.
 */
package com.xq63.app

internal class DrawerPinnedChatKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
