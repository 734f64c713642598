package com.xq63.app

/** Flips the chat's pin. */
fun drawerChatPin(onPin: (ChatMeta, Boolean) -> Unit, c: ChatMeta): () -> Unit = { onPin(c, !c.pinned) }
