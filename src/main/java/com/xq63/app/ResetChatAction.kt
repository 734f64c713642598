/*
 * Deletes every stored chat and all extras on Dispatchers.IO, then resets the screen on the
 * caller's context. It clears the chat list and input, calls openChat with a null id and finally
 * shows settings.
 */
package com.xq63.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ResetChatAction(
    private val chatUi: ChatUi,
    private val store: ChatStore,
    private val extras: ChatExtras,
    private val chatsState: MutableState<List<ChatMeta>>,
    private val speaker: Speaker,
    private val prefs: Prefs,
    private val loadJobState: MutableState<Job?>,
    private val chatIdState: MutableState<String>,
    private val messagesState: MutableState<SnapshotStateList<Msg>>,
    private val showSettingsState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
) {
    suspend operator fun invoke() {
        // withContext returns only after both deletions finish, so the UI updates below always
        // follow the wipe.
        withContext(Dispatchers.IO) {
            store.deleteAll()
            extras.clearAll()
        }
        chatsState.value = emptyList()
        chatUi.setInput("")
        openChat(speaker, extras, chatUi, prefs, loadJobState, chatIdState, messagesState, showSettingsState, scope, drawer, store, null)
        // Set after openChat, so settings end up shown whatever openChat does with this flag.
        showSettingsState.value = true
    }
}
