/*
 * Lists every Lang entry in declaration order. Each has a small prompt from that language's own
 * strings and a full-width button showing its native name. A tap passes the language to onChosen,
 * and nothing is stored here.
 */
package com.xq63.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** First step: each language asks in its own words, and a tap hands that language on. */
@Composable
fun LanguageScreen(onChosen: (Lang) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        for (lang in Lang.entries) {
            // stringsFor(lang) is used rather than one current set of strings, so each prompt
            // reads in the language it offers.
            Text(stringsFor(lang).chooseLang, fontSize = 13.sp)
            OutlinedButton(onClick = { onChosen(lang) }, modifier = Modifier.fillMaxWidth()) {
                Text(lang.nativeName, fontSize = 18.sp)
            }
        }
    }
}
