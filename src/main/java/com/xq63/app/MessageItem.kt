/*
 * Draws one chat message. A user message is aligned to the end of the row: its attachments as
 * chips, its text in a tinted box when not empty, and an edit button, after which the function
 * returns. Any other role is laid out as an answer. splitSegments cuts its content: text segments
 * go through renderMarkdown, and the others become monospaced, sideways-scrolling boxes with their
 * own copy button. Sources, files, generated images and a scrolling row of actions follow.
 */
package com.xq63.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One message: the user's with its attachments and edit; an answer cut into text and code blocks, with its actions. */
@Composable
fun MessageItem(
    strings: Strings, lang: Lang, msg: Msg, key: String, last: Boolean, speaker: Speaker,
    onEdit: () -> Unit, onRegenerate: () -> Unit, onRate: (Int) -> Unit, onCopy: (String) -> Unit, onNotice: (String) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // Any role other than "user" falls through to the answer layout below.
    if (msg.role == "user") {
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.End) {
            for (a in msg.attachments) AttachmentChip(strings, a, null)
            if (msg.content.isNotEmpty()) Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.medium) {
                Text(msg.content, Modifier.padding(10.dp))
            }
            TextButton(onClick = onEdit) { Text(strings.edit, fontSize = 12.sp) }
        }
        return
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Segments are drawn in the order splitSegments gives, so text and code keep their place
        // in the answer.
        for (s in splitSegments(msg.content)) {
            if (s.kind == Segment.Kind.TEXT) Text(renderMarkdown(s.text))
            else Surface(shape = MaterialTheme.shapes.small, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
                Column(Modifier.padding(8.dp)) {
                    Text(s.text, Modifier.horizontalScroll(rememberScrollState()), fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                    TextButton(onClick = { onCopy(s.text) }) { Text(strings.copy) }
                }
            }
        }
        if (msg.sources.isNotEmpty()) {
            Text(strings.sources, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // runCatching stops a link that cannot be opened from throwing out of the click
            // handler.
            for (src in msg.sources) Text(
                src.title, Modifier.clickable { runCatching { uriHandler.openUri(src.url) } },
                color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline, fontSize = 13.sp
            )
        }
        for (f in msg.files) FileChip(strings, f, onNotice)
        for (name in msg.genImages) GeneratedImage(strings, name, onNotice)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Copy all and listen both use plainForCopy of the whole content, not the separate
            // segments.
            TextButton(onClick = { onCopy(plainForCopy(msg.content)) }) { Text(strings.copyAll, fontSize = 12.sp) }
            // key identifies this message to the speaker. While speaker.playing equals it, the
            // button stops speech instead of starting it. The lambda given to speak reports noTts
            // through onNotice when the speaker calls it.
            if (speaker.playing == key) TextButton(onClick = { speaker.stop() }) { Text(strings.stopSpeaking, fontSize = 12.sp) }
            else TextButton(onClick = { speaker.speak(key, plainForCopy(msg.content), lang) { onNotice(strings.noTts) } }) { Text(strings.listen, fontSize = 12.sp) }
            TextButton(onClick = { onRate(1) }) { Text(strings.like, fontSize = 12.sp) }
            TextButton(onClick = { onRate(-1) }) { Text(strings.dislike, fontSize = 12.sp) }
            // Only the message the caller marks as last gets the regenerate button.
            if (last) TextButton(onClick = onRegenerate) { Text(strings.regenerate, fontSize = 12.sp) }
        }
    }
}
