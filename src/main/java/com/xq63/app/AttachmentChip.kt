package com.xq63.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** An attachment: icon, thumbnail, name and, for a cut PDF, how many pages went; [onRemove] null shows no remove. */
@Composable
fun AttachmentChip(strings: Strings, a: Attachment, onRemove: (() -> Unit)?) {
    val context = LocalContext.current
    val thumb = remember(a.thumb) {
        a.thumb?.let { ImageStore.file(context, it) }?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap()
    }
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.small) {
        Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(a.icon)
            thumb?.let { Image(it, contentDescription = a.name, modifier = Modifier.size(36.dp)) }
            Column {
                Text(a.name, fontSize = 12.sp)
                // The shown count comes first and the total second, as every att_partial expects.
                if (a.kind == "pdf" && a.truncated) Text(String.format(strings.att_partial, a.images.size, a.pages), fontSize = 11.sp)
            }
            if (onRemove != null) TextButton(onClick = onRemove) { Text("✕") }
        }
    }
}
