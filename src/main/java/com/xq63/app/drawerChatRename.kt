package com.xq63.app

import androidx.compose.runtime.MutableState

/** Asks for a new title: the drawer's rename dialog shows while [renaming] holds the chat. */
fun drawerChatRename(c: ChatMeta, renaming: MutableState<ChatMeta?>): () -> Unit = { renaming.value = c }
