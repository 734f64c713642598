/*
 * Connects the main screen's shared state holders to the DrawerContent composable. Each
 * recomposition reads the chat list, selected chat id, name and member from their MutableState
 * holders and builds the callbacks the drawer fires. Opening a chat, or starting one with a null
 * id, goes through openChat. Settings and feedback set their visibility flag and then call
 * closeDrawer. Rename, pin and delete each run in a coroutine launched in the shared scope and
 * receive chatsState so they can write back the changed list.
 */
package com.xq63.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainScreenDrawerContent(
    private val strings: Strings,
    private val speaker: Speaker,
    private val extras: ChatExtras,
    private val chatUi: ChatUi,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val store: ChatStore,
    private val chatsState: MutableState<List<ChatMeta>>,
    private val chatIdState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val memberState: MutableState<String>,
    private val loadJobState: MutableState<Job?>,
    private val messagesState: MutableState<SnapshotStateList<Msg>>,
    private val showSettingsState: MutableState<Boolean>,
    private val showFeedbackState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Reading each .value inside the composable subscribes it to these states, so the drawer
        // recomposes when any of them changes.
        val chats = chatsState.value
        val chatId = chatIdState.value
        val name = nameState.value
        val member = memberState.value
        val onOpenChat: (String) -> Unit = { id -> openChat(speaker, extras, chatUi, prefs, loadJobState, chatIdState, messagesState, showSettingsState, scope, drawer, store, id) }
        val onNewChat: () -> Unit = { openChat(speaker, extras, chatUi, prefs, loadJobState, chatIdState, messagesState, showSettingsState, scope, drawer, store, null) }
        val onOpenSettings: () -> Unit = { showSettingsState.value = true; closeDrawer(scope, drawer) }
        val onOpenFeedback: () -> Unit = { showFeedbackState.value = true; closeDrawer(scope, drawer) }
        // Click callbacks cannot suspend, so each store-backed helper here runs in its own
        // coroutine in scope rather than inline.
        val onRename: (ChatMeta, String) -> Unit = { c, t -> scope.launch { renameChat(store, c, t, chatsState) } }
        val onSetPinned: (ChatMeta, Boolean) -> Unit = { c, p -> scope.launch { setChatPinned(store, c, p, chatsState) } }
        // deleteChat receives every dependency openChat does, plus chatsState.
        val onChatDelete: (ChatMeta) -> Unit = { c -> scope.launch { deleteChat(c, store, chatsState, extras, chatUi, chatIdState, speaker, prefs, loadJobState, messagesState, showSettingsState, scope, drawer) } }
        DrawerContent(
            strings, chats, chatId, name, member,
            onOpenChat, onNewChat, onOpenSettings, onOpenFeedback,
            onRename, onSetPinned, onChatDelete
        )
    }
}
