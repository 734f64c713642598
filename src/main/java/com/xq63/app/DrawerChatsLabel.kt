package com.xq63.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DrawerChatsLabel(
    private val chats: List<ChatMeta>,
    private val strings: Strings,
    private val muted: Color
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // An empty chats list shows emptyHistory instead of historyNote; the choice uses the list
        // given at construction.
        Text(if (chats.isEmpty()) strings.emptyHistory else strings.historyNote, Modifier.padding(horizontal = 18.dp, vertical = 12.dp), color = muted, fontSize = 12.sp)
    }
}
