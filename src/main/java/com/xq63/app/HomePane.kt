/*
 * Builds the home tab as a scrolling column: welcome text, a start button that calls onStart, and
 * a checkbox row for the opt-in. Toggling the row sends the wanted value to api.setConsent. optIn
 * starts from prefs.consent and changes only after the server answers. It takes the value the
 * server returned, which is also written to prefs. An unauthorized reply signs out, and other
 * errors show under the row. A text button opens a dialog with the privacy text.
 */
package com.xq63.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The home tab: welcome, a way into the chat, and the opt-in with what it means. */
@Composable
fun HomePane(strings: Strings, api: Api, prefs: Prefs, onLoggedOut: () -> Unit, onStart: () -> Unit) {
    // remember keeps this first read of prefs.consent. After that, the box follows only this
    // pane's own updates.
    var optIn by remember { mutableStateOf(prefs.consent) }
    var explain by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(strings.welcomeTitle, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(strings.welcomeBody)
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text(strings.welcomeStart) }
        // The whole row is the toggle target. The Checkbox gets onCheckedChange = null, so it only
        // mirrors optIn and does not take clicks of its own.
        Row(
            Modifier.fillMaxWidth().toggleable(optIn, role = Role.Checkbox) { wanted ->
                scope.launch {
                    // Until a reply arrives, optIn keeps its old value, so the box does not flip
                    // on the tap itself. error is cleared only by a successful reply.
                    when (val r = api.setConsent(prefs.token ?: "", wanted)) {
                        is ApiResult.Ok -> { prefs.consent = r.value; optIn = r.value; error = null }
                        is ApiResult.Err -> if (r.code == "unauthorized") onLoggedOut() else error = strings.forError(r.code)
                    }
                }
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = optIn, onCheckedChange = null)
            Text(strings.optInCheckbox)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = { explain = true }) { Text(strings.callout) }
    }
    // The privacy text gets its own scroll capped at 360 dp, so long text stays inside the dialog
    // with the button still reachable.
    if (explain) AlertDialog(
        onDismissRequest = { explain = false },
        title = { Text(strings.privacyTitle) },
        text = { Text(strings.privacy, Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) },
        confirmButton = { TextButton(onClick = { explain = false }) { Text(strings.understood) } }
    )
}
