package com.xq63.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import kotlinx.coroutines.launch

/** The open chat: its messages, the answer being streamed, and the composer. */
@Composable
fun ColumnScope.ChatPane(
    strings: Strings, lang: Lang, messages: List<Msg>, chatUi: ChatUi, chatId: String, speaker: Speaker,
    running: Boolean, status: String?, partial: String, error: String?,
    onInput: (String) -> Unit, onSend: () -> Unit, onStop: () -> Unit, onRegenerate: () -> Unit,
    onEdit: (Int) -> Unit, onRate: (Int) -> Unit, onCopy: (String) -> Unit, onNotice: (String) -> Unit,
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val greeting = remember { Random.nextInt(strings.nudges.size) }
    val count = messages.size + (if (running) 1 else 0) + (if (error != null) 1 else 0)
    LaunchedEffect(count) { if (count > 0) listState.scrollToItem(count - 1) }
    Box(Modifier.weight(1f).fillMaxWidth()) {
        if (messages.isEmpty() && !running) {
            Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)) {
                Text(strings.nudges[greeting], fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(strings.encouragements[greeting])
                Text(strings.prompt, color = MaterialTheme.colorScheme.onSurfaceVariant)
                for (s in strings.suggestions) AssistChip(onClick = { onInput(s) }, label = { Text(s) })
            }
        } else LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(12.dp)) {
            itemsIndexed(messages) { i, m ->
                MessageItem(
                    strings, lang, m, "$chatId#$i", i == messages.lastIndex && !running, speaker,
                    onEdit = { onEdit(i) }, onRegenerate = onRegenerate, onRate = onRate, onCopy = onCopy, onNotice = onNotice
                )
            }
            if (running) item {
                Column(Modifier.padding(vertical = 8.dp)) {
                    status?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                    if (partial.isNotEmpty()) Text(renderMarkdown(partial))
                }
            }
            if (error != null) item { Text(error, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error) }
        }
        if (listState.canScrollForward) {
            SmallFloatingActionButton(
                onClick = { scope.launch { listState.animateScrollToItem(count - 1) } },
                modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp)
            ) { Text(strings.endOfAnswer, Modifier.padding(horizontal = 12.dp)) }
        }
    }
    Composer(strings, chatUi, running, onInput, onSend, onStop, onNotice)
}
