package com.xq63.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

/** What the composer shows: the input text and the draft's attachments. */
class ChatUi {
    private val text = mutableStateOf("")
    val input: String get() = text.value
    val attachments = mutableStateListOf<Attachment>()

    fun setInput(value: String) { text.value = value }
}
