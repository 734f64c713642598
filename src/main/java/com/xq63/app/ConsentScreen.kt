package com.xq63.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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

/** The privacy text and the opt-in; the choice is sent, and stored once the server takes it. */
@Composable
fun ConsentScreen(strings: Strings, api: Api, prefs: Prefs, onLoggedOut: () -> Unit, onDone: () -> Unit) {
    var checked by remember { mutableStateOf(prefs.consent) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(strings.privacyTitle, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(strings.privacy, Modifier.weight(1f).verticalScroll(rememberScrollState()))
        Row(
            Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) { checked = it },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = checked, onCheckedChange = null)
            Text(strings.agree)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                busy = true
                scope.launch {
                    when (val r = api.setConsent(prefs.token ?: "", checked)) {
                        is ApiResult.Ok -> { prefs.consent = r.value; onDone() }
                        is ApiResult.Err -> if (r.code == "unauthorized") onLoggedOut() else error = strings.forError(r.code)
                    }
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text(strings.continueBtn) }
    }
}
