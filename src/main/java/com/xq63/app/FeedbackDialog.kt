/*
 * Shows a dialog with one text field whose trimmed text is posted through api.feedback in a
 * coroutine. On success the field is swapped for a thank-you and the send button disappears. busy
 * disables sending while a request runs. An error code becomes a message under the field. The
 * dismiss button reads "back" once the text is sent and "cancel" before.
 */
package com.xq63.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/** Sends a free-text opinion; blank text is not sent. */
@Composable
fun FeedbackDialog(strings: Strings, lang: Lang, api: Api, prefs: Prefs, onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(strings.feedbackTypeBtn) },
        text = {
            if (sent) Text(strings.feedbackThanks)
            else Column {
                OutlinedTextField(value = text, onValueChange = { text = it }, placeholder = { Text(strings.feedbackPlaceholder) })
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (!sent) TextButton(
                enabled = text.isNotBlank() && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // With no stored token the call still goes out, with an empty token,
                        // rather than being skipped.
                        when (val r = api.feedback(prefs.token ?: "", lang, text.trim())) {
                            is ApiResult.Ok -> sent = true
                            is ApiResult.Err -> error = strings.forError(r.code)
                        }
                        // busy is cleared on both outcomes, so after an error the user can edit
                        // the text and send again. The error line sits in the same Column as the
                        // field, so it disappears once sent becomes true.
                        busy = false
                    }
                }
            ) { Text(strings.feedbackSend) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(if (sent) strings.back else strings.feedbackCancel) } }
    )
}
