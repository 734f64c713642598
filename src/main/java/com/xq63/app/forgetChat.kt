package com.xq63.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** After a delete: the chat's draft and summary go; when it was open, a new chat takes its place. */
fun forgetChat(
    extras: ChatExtras, chatUi: ChatUi, chatIdState: MutableState<String>, speaker: Speaker, prefs: Prefs,
    loadJobState: MutableState<Job?>, messagesState: MutableState<SnapshotStateList<Msg>>,
    showSettingsState: MutableState<Boolean>, scope: CoroutineScope, drawer: DrawerState, store: ChatStore, id: String,
) {
    extras.forget(id)
    if (chatIdState.value != id) return
    // Emptied first, so openChat stores no draft for the deleted chat.
    chatUi.setInput("")
    openChat(speaker, extras, chatUi, prefs, loadJobState, chatIdState, messagesState, showSettingsState, scope, drawer, store, null)
}
