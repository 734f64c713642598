package com.xq63.app

/** The row's tap: opens that chat. */
fun drawerChatOpen(onOpen: (ChatMeta) -> Unit, c: ChatMeta): () -> Unit = { onOpen(c) }
