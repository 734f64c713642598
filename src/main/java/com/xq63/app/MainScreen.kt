/*
 * Owns the state of the signed-in screen and wires it to the drawer, the tab row and whichever
 * pane is shown. Messages live in a SnapshotStateList held inside messagesState: opening another
 * chat swaps the whole list, while sends and edits change it in place. ask is the only path that
 * requests an answer. It saves the chat, streams into status and partial text, then appends the
 * reply to the list shown for that chat and saves again. onSend, onRegenerate and onEdit all
 * refuse to act while runningState is set.
 */
package com.xq63.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The signed-in screen: home and chat tabs, settings, feedback and the drawer of saved chats. */
@Composable
fun MainScreen(
    strings: Strings, lang: Lang, api: Api, prefs: Prefs, onLoggedOut: () -> Unit,
    theme: String, onThemeChange: (String) -> Unit, onLangChange: (Lang) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val store = remember { ChatStore(context) }
    val extras = remember { ChatExtras(context) }
    val speaker = remember { Speaker(context) }
    // Ties the speaker's cleanup to this screen's lifetime. The key is speaker, which remember
    // keeps fixed, so the effect is set up once.
    DisposableEffect(speaker) { SpeakerDisposable(speaker) }
    // The chat that was open comes back with its draft; "" stands for a chat with no id yet.
    val chatUi = remember { ChatUi().apply { setInput(extras.draft(prefs.currentChat)) } }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Stays empty until the startup effect below reads the store's list.
    val chatsState = remember { mutableStateOf(emptyList<ChatMeta>()) }
    val chatIdState = remember { mutableStateOf(prefs.currentChat ?: "") }
    val nameState = remember { mutableStateOf(prefs.name ?: "") }
    val memberState = remember { mutableStateOf(prefs.memberId ?: "") }
    val loadJobState = remember { mutableStateOf<Job?>(null) }
    // A state holding a list. Replacing the value (another chat opened) and changing the list (a
    // message added) both recompose. The effect below keys on the reference.
    val messagesState = remember { mutableStateOf(mutableStateListOf<Msg>()) }
    val showSettingsState = remember { mutableStateOf(false) }
    val showFeedbackState = remember { mutableStateOf(false) }
    // Starts on the chat tab only when a chat was open last time.
    val chatTab = remember { mutableStateOf(prefs.currentChat != null) }
    // Non-null exactly while an answer runs. Its stop() is what the stop button calls.
    val runningState = remember { mutableStateOf<StopHandle?>(null) }
    // The chat that the running (or last) answer belongs to: its status, partial text and error show only there.
    val answerChatState = remember { mutableStateOf("") }
    val statusState = remember { mutableStateOf<String?>(null) }
    val partialState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val noticeState = remember { mutableStateOf<String?>(null) }

    // Records the list shown right after startup, so the effect below can tell the first open from
    // later ones. It is null until startup has opened a chat.
    val startList = remember { mutableStateOf<List<Msg>?>(null) }
    // Order matters: storage is cleaned and listed before openChat, so the drawer has its chats.
    // The member id is fetched last, and an unauthorized reply there signs out.
    LaunchedEffect(Unit) {
        cleanupStorage(store, context)
        chatsState.value = withContext(Dispatchers.IO) { store.list() }
        openChat(speaker, extras, chatUi, prefs, loadJobState, chatIdState, messagesState, showSettingsState, scope, drawer, store, prefs.currentChat)
        startList.value = messagesState.value
        val token = prefs.token ?: return@LaunchedEffect
        when (val r = api.member(token)) {
            is ApiResult.Ok -> r.value?.let { prefs.memberId = it; memberState.value = it }
            is ApiResult.Err -> if (r.code == "unauthorized") onLoggedOut()
        }
    }
    // Every chat that gets opened after the start is shown on the chat tab.
    LaunchedEffect(messagesState.value) {
        // !== compares references, so this fires when openChat installs a new list, not when
        // messages are added to the current one.
        if (startList.value != null && messagesState.value !== startList.value) chatTab.value = true
    }
    // A new notice changes the key and restarts the 2.5 s timer. Setting the same text again while
    // it still shows does not restart it.
    LaunchedEffect(noticeState.value) { if (noticeState.value != null) { delay(2500); noticeState.value = null } }

    // Saves on the IO dispatcher, then re-reads the store, so the drawer shows the saved state.
    // Callers pass a copy via toList(), not the live list.
    suspend fun saveAndList(list: List<Msg>, id: String) {
        withContext(Dispatchers.IO) { SaveMessagesAction(list, store, id)() }
        chatsState.value = withContext(Dispatchers.IO) { store.list() }
    }

    // Sends the chat as it stands (its last message is the user's) and adds the answer to it.
    fun ask(list: SnapshotStateList<Msg>) {
        // With no token nothing is sent, and the user is signed out instead.
        val token = prefs.token ?: return onLoggedOut()
        // The first message of a new chat gets its id here. The id is stored as current, and the
        // draft kept under null is cleared.
        val id = chatIdState.value.ifEmpty {
            store.newId().also { chatIdState.value = it; prefs.currentChat = it; extras.setDraft(null, "") }
        }
        // One handle serves as the running flag and as what api.chat is given to stop on.
        val handle = StopHandle()
        runningState.value = handle
        answerChatState.value = id
        statusState.value = strings.thinking
        partialState.value = ""
        errorState.value = null
        // AnswerService starts before the request and is stopped in finally, so it stops even when
        // api.chat throws.
        AnswerService.start(context, strings.preparingAnswer)
        scope.launch {
            // The user's message is saved before the request, so it is kept even when no answer
            // comes.
            saveAndList(list.toList(), id)
            val r = try {
                api.chat(token, lang, list.toList(), stop = handle, summary = extras.summary(id)) { ev ->
                    when (ev) {
                        is StreamEvent.Delta -> partialState.value += ev.text
                        // Reset empties the partial text, and later deltas rebuild it from
                        // nothing.
                        StreamEvent.Reset -> partialState.value = ""
                        is StreamEvent.Status -> statusState.value = when (ev.what) {
                            "search" -> strings.thinkingWeb
                            "image" -> strings.thinkingImage
                            "file" -> strings.thinkingFile
                            "skill" -> strings.thinkingComposing
                            "reconnect" -> strings.streamBroken
                            else -> strings.thinking
                        }
                    }
                }
            } finally {
                AnswerService.stop(context)
            }
            // A chat deleted while its answer ran stays deleted: the answer is dropped. A chat
            // reopened meanwhile shows a new list, which takes the answer.
            val deleted = chatsState.value.none { it.id == id }
            // chatIdState is read after the request returns, so the check uses the chat that is
            // open now.
            val shown = if (chatIdState.value == id) messagesState.value else list
            if (!deleted) when (r) {
                is ApiResult.Ok -> {
                    val reply = r.value
                    // mapNotNull drops images that ImageStore.save returns null for, so names can
                    // be shorter than reply.images.
                    val names = withContext(Dispatchers.IO) { reply.images.mapNotNull { ImageStore.save(context, it) } }
                    reply.summary?.let { extras.setSummary(id, it) }
                    // Example: a cut reply with lost images becomes the reply text, then
                    // streamRecovered, then imageLost, each separated by a blank line.
                    val notes = listOfNotNull(strings.streamRecovered.takeIf { reply.cut }, strings.imageLost.takeIf { reply.imagesLost })
                    shown.add(Msg("assistant", (listOf(reply.text) + notes).joinToString("\n\n"), reply.sources, reply.files, genImages = names))
                }
                is ApiResult.Err -> when (r.code) {
                    "stopped" -> if (partialState.value.isNotBlank()) shown.add(Msg("assistant", partialState.value))
                    "unauthorized" -> {}
                    else -> errorState.value = strings.forError(r.code)
                }
            }
            // Cleared even for a deleted chat, so the next send is allowed.
            runningState.value = null
            statusState.value = null
            partialState.value = ""
            // This second save stores the answer. For a deleted chat it is skipped, so the chat is
            // not written back to storage.
            if (!deleted) saveAndList(shown.toList(), id)
            // Signing out comes last, after the running, status and partial state are reset.
            if (r is ApiResult.Err && r.code == "unauthorized") onLoggedOut()
        }
    }

    // A send needs text or an attachment and no running answer. The draft is cleared under the
    // current id, or under null when the chat has no id yet.
    val onSend: () -> Unit = {
        val text = chatUi.input.trim()
        val attachments = chatUi.attachments.toList()
        if ((text.isNotEmpty() || attachments.isNotEmpty()) && runningState.value == null) {
            // list is the live list, so the new user message shows at once, before ask saves it.
            val list = messagesState.value
            list.add(Msg("user", text, attachments = attachments))
            extras.setDraft(chatIdState.value.ifEmpty { null }, "")
            chatUi.setInput("")
            chatUi.attachments.clear()
            ask(list)
        }
    }
    // Acts only when the last message is an answer: that message is removed and the chat is asked
    // again, so a fresh answer takes its place.
    val onRegenerate: () -> Unit = {
        val list = messagesState.value
        if (runningState.value == null && list.lastOrNull()?.role == "assistant") {
            list.removeAt(list.lastIndex)
            ask(list)
        }
    }
    // Puts message i back into the input and drops it and every later message. Example: with 5
    // messages and i = 2, the loop removes indexes 4, 3 and 2, leaving 2. If the summary count is
    // 4, then 4 > 2 and the summary is forgotten.
    val onEdit: (Int) -> Unit = { i ->
        val list = messagesState.value
        val id = chatIdState.value
        if (runningState.value == null && i in list.indices) {
            chatUi.setInput(list[i].content)
            // Attachments that still hold their data (not yet reloaded from storage) go back too.
            chatUi.attachments.addAll(list[i].attachments.filter { it.images.isNotEmpty() || it.text != null })
            // A summary that covers message i would stand for messages that are gone.
            if (id.isNotEmpty() && (extras.summary(id)?.count ?: 0) > i) extras.forget(id)
            extras.setDraft(id.ifEmpty { null }, list[i].content)
            while (list.size > i) list.removeAt(list.lastIndex)
            // A chat with no id has nothing stored yet, so only chats with an id are saved.
            if (id.isNotEmpty()) scope.launch { saveAndList(list.toList(), id) }
        }
    }
    // Sends only the rating value, 1 or -1 from MessageItem's buttons, with the token and
    // language. No message or chat id goes with it.
    val onRate: (Int) -> Unit = { rating ->
        scope.launch {
            when (val r = api.rate(prefs.token ?: "", lang, rating)) {
                is ApiResult.Ok -> noticeState.value = strings.feedbackThanks
                is ApiResult.Err -> if (r.code == "unauthorized") onLoggedOut() else noticeState.value = strings.forError(r.code)
            }
        }
    }
    val onCopy: (String) -> Unit = { text ->
        clipboard.setText(AnnotatedString(text))
        noticeState.value = strings.copied
    }

    // True when the running or last answer belongs to the chat on screen. Only then do the running
    // flag, status, partial text and error reach ChatPane.
    val here = answerChatState.value == chatIdState.value
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet {
                // The drawer gets the same state holders as this screen, so opening, resetting or
                // renaming chats there changes what is shown here.
                val content = MainScreenDrawerContent(
                    strings, speaker, extras, chatUi, prefs, scope, drawer, store, chatsState, chatIdState, nameState,
                    memberState, loadJobState, messagesState, showSettingsState, showFeedbackState
                )
                with(content) { invoke() }
            }
        }
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { scope.launch { OpenDrawerAction(drawer)() } }) {
                    Icon(Icons.Filled.Menu, contentDescription = strings.menu)
                }
                // Index 1 is chat and 0 is home. Either tab also closes settings, which otherwise
                // covers both.
                TabRow(selectedTabIndex = if (chatTab.value) 1 else 0, modifier = Modifier.weight(1f)) {
                    Tab(selected = !chatTab.value, onClick = { chatTab.value = false; showSettingsState.value = false }, text = { Text(strings.navHome) })
                    Tab(selected = chatTab.value, onClick = { chatTab.value = true; showSettingsState.value = false }, text = { Text(strings.navChat) })
                }
            }
            Column(Modifier.weight(1f)) {
                when {
                    // Settings take priority over both tabs while showSettingsState is true.
                    showSettingsState.value -> SettingsPane(
                        strings, lang, theme, prefs, nameState, onThemeChange, onLangChange,
                        onBack = { showSettingsState.value = false },
                        onDeleteAll = {
                            scope.launch {
                                ResetChatAction(chatUi, store, extras, chatsState, speaker, prefs, loadJobState, chatIdState,
                                    messagesState, showSettingsState, scope, drawer)()
                            }
                        },
                        onLoggedOut = onLoggedOut
                    )
                    // The start button on home only switches to the chat tab.
                    !chatTab.value -> HomePane(strings, api, prefs, onLoggedOut) { chatTab.value = true }
                    else -> ChatPane(
                        strings, lang, messagesState.value, chatUi, chatIdState.value, speaker,
                        runningState.value != null && here, statusState.value.takeIf { here }, if (here) partialState.value else "",
                        errorState.value.takeIf { here },
                        onInput = { chatUi.setInput(it); extras.setDraft(chatIdState.value.ifEmpty { null }, it) },
                        onSend = onSend, onStop = { runningState.value?.stop() }, onRegenerate = onRegenerate,
                        onEdit = onEdit, onRate = onRate, onCopy = onCopy, onNotice = { noticeState.value = it }
                    )
                }
            }
            noticeState.value?.let { Text(it, Modifier.padding(12.dp)) }
        }
    }
    // The feedback dialog is drawn over everything, and closing it only resets its flag.
    if (showFeedbackState.value) FeedbackDialog(strings, lang, api, prefs) { showFeedbackState.value = false }
}
