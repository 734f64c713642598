/*
 * Shows an image stored under name. The file is found through ImageStore and decoded into a bitmap
 * once per name. The image is drawn at full width and at most 320 dp high. A button below copies
 * the file into the gallery and reports the result through onNotice.
 */
package com.xq63.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** An image that an answer made, stored by [ImageStore], with a way into the phone's pictures. */
@Composable
fun GeneratedImage(strings: Strings, name: String, onNotice: (String) -> Unit) {
    val context = LocalContext.current
    val file = remember(name) { ImageStore.file(context, name) }
    // A missing file or a failed decode leaves bitmap null, so only the save button shows.
    val bitmap = remember(name) { file?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap() }
    Column {
        bitmap?.let { Image(it, contentDescription = name, modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) }
        // The file's existence is checked again at tap time, and a missing file gives the
        // saveFailed notice without calling saveToGallery.
        TextButton(onClick = {
            onNotice(if (file != null && file.exists() && saveToGallery(context, file)) strings.savedToGallery else strings.saveFailed)
        }) { Text(strings.saveToGallery) }
    }
}
