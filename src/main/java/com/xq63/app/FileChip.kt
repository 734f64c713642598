/*
 * Shows a file that an answer made as a small row: its name, then an open button and a share
 * button. Both buttons call openFileSpec, with false as the last argument for open and true for
 * share. When openFileSpec returns false, onNotice gets the openFailed text.
 */
package com.xq63.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A file that an answer made: its name, open and share. */
@Composable
fun FileChip(strings: Strings, spec: FileSpec, onNotice: (String) -> Unit) {
    val context = LocalContext.current
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.small) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long name shrink instead of pushing the two buttons
            // out of the row.
            Text(spec.displayName, Modifier.weight(1f, fill = false), fontSize = 13.sp)
            TextButton(onClick = { if (!openFileSpec(context, spec, false)) onNotice(strings.openFailed) }) { Text(strings.openAttachment) }
            TextButton(onClick = { if (!openFileSpec(context, spec, true)) onNotice(strings.openFailed) }) { Text(strings.shareAttachment) }
        }
    }
}
