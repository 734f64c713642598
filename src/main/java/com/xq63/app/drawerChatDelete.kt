package com.xq63.app

import androidx.compose.runtime.MutableState

/** Asks before deleting: the drawer's confirmation shows while [confirmDelete] holds the chat. */
fun drawerChatDelete(c: ChatMeta, confirmDelete: MutableState<ChatMeta?>): () -> Unit = { confirmDelete.value = c }
