/*
 * Describes one chat for the chat list: id, title, update time, custom-title and pinned flags.
 */
package com.xq63.app

data class ChatMeta(val id: String, val title: String, val updatedAt: Long, val custom: Boolean = false, val pinned: Boolean = false)
