/*
 * Renames a chat on the IO dispatcher, then replaces the published chat list with the store's
 * fresh listing.
 */
package com.xq63.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renameChat(store: ChatStore, meta: ChatMeta, name: String, chatsState: MutableState<List<ChatMeta>>) {
    val list = withContext(Dispatchers.IO) { store.rename(meta.id, name); store.list() }
    chatsState.value = list
}
