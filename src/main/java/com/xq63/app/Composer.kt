package com.xq63.app

import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch

/** The input, its attachments (photo, document, camera) and voice typing; send gives way to stop while an answer runs. */
@Composable
fun Composer(
    strings: Strings, chatUi: ChatUi, running: Boolean,
    onInput: (String) -> Unit, onSend: () -> Unit, onStop: () -> Unit, onNotice: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var reading by remember { mutableStateOf(false) }
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // Each file is read on what is left of this message's budget.
    val attach: (Uri?) -> Unit = { uri ->
        if (uri != null) {
            val held = chatUi.attachments
            reading = true
            scope.launch {
                try {
                    chatUi.attachments.add(
                        AttachmentReader.read(
                            context, uri,
                            AttachmentLimits.MAX_IMAGES - held.sumOf { it.images.size },
                            AttachmentLimits.MAX_IMAGE_CHARS - held.sumOf { a -> a.images.sumOf { it.length } },
                            AttachmentLimits.MAX_DOC_CHARS - held.sumOf { it.text?.length ?: 0 },
                        )
                    )
                } catch (e: AttachmentError) {
                    onNotice(strings.forError(e.code))
                } finally {
                    reading = false
                }
            }
        }
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), attach)
    val doc = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), attach)
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) attach(cameraUri) }
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { heard ->
            onInput(listOf(chatUi.input.trimEnd(), heard).filter { it.isNotEmpty() }.joinToString(" "))
        }
    }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        if (chatUi.attachments.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (a in chatUi.attachments.toList()) AttachmentChip(strings, a) {
                chatUi.attachments.remove(a)
                ImageStore.discardThumb(context, a)
            }
        }
        if (reading) Text(strings.att_opening, fontSize = 12.sp)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            TextButton(onClick = { photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text(strings.att_photo, fontSize = 12.sp) }
            TextButton(onClick = {
                doc.launch(arrayOf(
                    "application/pdf",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                ))
            }) { Text(strings.att_doc, fontSize = 12.sp) }
            TextButton(onClick = {
                // Camera photos go to cacheDir/files, which cleanupStorage empties of camera-* files.
                val file = File(File(context.cacheDir, "files").apply { mkdirs() }, "camera-${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                cameraUri = uri
                camera.launch(uri)
            }) { Text(strings.camera, fontSize = 12.sp) }
            TextButton(onClick = {
                if (!SpeechRecognizer.isRecognitionAvailable(context)) onNotice(strings.noStt)
                else runCatching {
                    speech.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
                }.onFailure { onNotice(strings.noStt) }
            }) { Text(strings.mic) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = chatUi.input, onValueChange = onInput, placeholder = { Text(strings.inputPlaceholder) },
                modifier = Modifier.weight(1f), maxLines = 6
            )
            if (running) Button(onClick = onStop) { Text(strings.stop) }
            else Button(onClick = onSend) { Text(strings.send) }
        }
    }
}
