package com.xq63.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Settings: language, theme, the user's name, delete-all, about and sign-out. */
@Composable
fun SettingsPane(
    strings: Strings, lang: Lang, theme: String, prefs: Prefs, nameState: MutableState<String>,
    onThemeChange: (String) -> Unit, onLangChange: (Lang) -> Unit,
    onBack: () -> Unit, onDeleteAll: () -> Unit, onLoggedOut: () -> Unit,
) {
    var name by remember { mutableStateOf(prefs.name ?: "") }
    // true: delete-all is being confirmed; false: sign-out.
    var confirming by remember { mutableStateOf<Boolean?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text(strings.back) }
        Text(strings.settings, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(strings.language, fontWeight = FontWeight.Bold)
        for (l in Lang.entries) Choice(l.nativeName, l == lang) { onLangChange(l) }
        Text(strings.theme, fontWeight = FontWeight.Bold)
        Choice(strings.themeSystem, theme == Themes.SYSTEM) { onThemeChange(Themes.SYSTEM) }
        for (t in Themes.ALL) Choice(t.name(lang), theme == t.key) { onThemeChange(t.key) }
        Text(strings.me, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = name,
            onValueChange = {
                name = it
                val clean = cleanName(it)
                prefs.name = clean.ifEmpty { null }
                nameState.value = clean
            },
            placeholder = { Text(strings.nameAnon) }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        Text(strings.nameNote, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        OutlinedButton(onClick = { confirming = true }, modifier = Modifier.fillMaxWidth()) { Text(strings.deleteAll) }
        Text(strings.about, fontWeight = FontWeight.Bold)
        Text("XQ63 " + BuildConfig.VERSION_NAME)
        OutlinedButton(onClick = { confirming = false }, modifier = Modifier.fillMaxWidth()) { Text(strings.logout) }
    }
    confirming?.let { deleting ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            text = { Text(if (deleting) strings.deleteAllConfirm else strings.logoutConfirm) },
            confirmButton = {
                TextButton(onClick = { confirming = null; if (deleting) onDeleteAll() else onLoggedOut() }) {
                    Text(if (deleting) strings.delete else strings.logout)
                }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { Text(strings.feedbackCancel) } }
        )
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
