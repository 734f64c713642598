/*
 * Draws one unpinned chat row for a lazy drawer list. It picks the chat at index and marks it
 * selected when its id equals currentId. Open goes through drawerChatOpen, while the other three
 * actions are written inline.
 */
package com.xq63.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DrawerUnpinnedChatItem(
    private val items: List<ChatMeta>,
    private val strings: Strings,
    private val currentId: String?,
    private val onOpen: (ChatMeta) -> Unit,
    private val onPin: (ChatMeta, Boolean) -> Unit,
    private val renaming: MutableState<ChatMeta?>,
    private val confirmDelete: MutableState<ChatMeta?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // onPin passes the flipped pinned flag, so a tap on an unpinned chat asks to pin it.
        // Rename and delete only store the chat in the shared states.
        DrawerChatRow(
            strings = strings,
            chat = c,
            selected = c.id == currentId,
            onOpen = drawerChatOpen(onOpen, c),
            onPin = { onPin(c, !c.pinned) },
            onRename = { renaming.value = c },
            onDelete = { confirmDelete.value = c },
        )
    }
}
