/*
 * Sets a chat's pinned flag on the IO dispatcher, then republishes the store's chat list read
 * straight after the change.
 */
package com.xq63.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setChatPinned(store: ChatStore, meta: ChatMeta, pinned: Boolean, chatsState: MutableState<List<ChatMeta>>) {
    val list = withContext(Dispatchers.IO) { store.setPinned(meta.id, pinned); store.list() }
    chatsState.value = list
}
