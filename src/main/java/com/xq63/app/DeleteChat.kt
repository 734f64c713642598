/*
 * Deletes a chat off the main thread, publishes the refreshed chat list, then hands the deleted id
 * and all session state to forgetChat.
 */
package com.xq63.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun deleteChat(meta: ChatMeta, store: ChatStore, chatsState: MutableState<List<ChatMeta>>, extras: ChatExtras, chatUi: ChatUi, chatIdState: MutableState<String>, speaker: Speaker, prefs: Prefs, loadJobState: MutableState<Job?>, messagesState: MutableState<SnapshotStateList<Msg>>, showSettingsState: MutableState<Boolean>, scope: CoroutineScope, drawer: DrawerState) {
    // The list is read after the delete in the same IO block, so it no longer holds the deleted
    // chat.
    val list = withContext(Dispatchers.IO) { store.delete(meta.id); store.list() }
    chatsState.value = list
    forgetChat(extras, chatUi, chatIdState, speaker, prefs, loadJobState, messagesState, showSettingsState, scope, drawer, store, meta.id)
}
