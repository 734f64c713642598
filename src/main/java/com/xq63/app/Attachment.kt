/*
 * Data for one attachment on a message, including its extracted images, text and page count. icon
 * picks an emoji by kind, and any unknown kind shows a chart.
 */
package com.xq63.app

// 消息上的一个附件
data class Attachment(
    val name: String,
    val kind: String,                       // "image" | "pdf" | "docx" | 其他
    val images: List<String> = emptyList(),
    val text: String? = null,
    val pages: Int = 0,
    val truncated: Boolean = false,
    val thumb: String? = null,
) {
    val icon: String
        get() = when (kind) {
            "image" -> "🖼️"
            "pdf" -> "📄"
            "docx" -> "📝"
            else -> "📊"
        }
}
