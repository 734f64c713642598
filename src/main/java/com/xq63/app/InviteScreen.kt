/*
 * Runs the invite step: a single-line field for the code and a submit button. The button trims the
 * code, ignores it when empty, and calls api.redeem with the chosen language. On success the owner
 * comes from the redeem result, or, when that is null, from a follow-up api.member call with the
 * new token. onAccepted then gets the result and that owner, which may still be null. Failures
 * show a message under the field, and typing clears it.
 */
package com.xq63.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Redeems an invite code; the owner is the member the server names, asked for again when missing. */
@Composable
fun InviteScreen(strings: Strings, lang: Lang, api: Api, onBack: () -> Unit, onAccepted: (Redeemed, String?) -> Unit) {
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBack) { Text(strings.back) }
        Text(strings.inviteTitle, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it; error = null },
            label = { Text(strings.inviteLabel) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // enabled = !busy keeps a second submit from starting while a redeem is running.
        Button(
            onClick = {
                val c = code.trim()
                if (c.isEmpty()) return@Button
                busy = true
                scope.launch {
                    when (val r = api.redeem(c, lang)) {
                        is ApiResult.Ok -> {
                            // An Err from api.member, or an Ok holding null, leaves owner null.
                            // The redeem still counts as accepted.
                            val owner = r.value.member ?: (api.member(r.value.token) as? ApiResult.Ok)?.value
                            onAccepted(r.value, owner)
                        }
                        is ApiResult.Err -> error = strings.forError(r.code)
                    }
                    // busy is reset on both paths, so a rejected code can be corrected and sent
                    // again.
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text(strings.inviteSubmit) }
    }
}
