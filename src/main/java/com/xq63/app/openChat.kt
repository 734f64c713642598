package com.xq63.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Makes [id] the open chat (null: a new, unsaved one); the chat being left keeps its input as draft. */
fun openChat(
    speaker: Speaker, extras: ChatExtras, chatUi: ChatUi, prefs: Prefs, loadJobState: MutableState<Job?>,
    chatIdState: MutableState<String>, messagesState: MutableState<SnapshotStateList<Msg>>,
    showSettingsState: MutableState<Boolean>, scope: CoroutineScope, drawer: DrawerState, store: ChatStore, id: String?,
) {
    speaker.stop()
    // chatIdState holds "" while the chat has no id yet.
    extras.setDraft(chatIdState.value.ifEmpty { null }, chatUi.input)
    loadJobState.value?.cancel()
    chatIdState.value = id ?: ""
    prefs.currentChat = id
    chatUi.setInput(extras.draft(id))
    val list = mutableStateListOf<Msg>()
    messagesState.value = list
    loadJobState.value = id?.let { scope.launch { list.addAll(withContext(Dispatchers.IO) { store.load(it) }) } }
    showSettingsState.value = false
    closeDrawer(scope, drawer)
}
