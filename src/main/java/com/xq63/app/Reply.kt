/*
 * Carries a reply's text, sources, files, images, optional summary and two flags.
 */
package com.xq63.app

data class Reply(
    val text: String, val sources: List<Source>, val files: List<FileSpec> = emptyList(),
    val images: List<String> = emptyList(), val summary: ChatSummary? = null,
    val cut: Boolean = false, val imagesLost: Boolean = false,
)
