package com.xq63.app

/**
 * Immutable message; every list defaults to empty, so callers pass only what they have.
 */
data class Msg(
    val role: String,
    val content: String,
    val sources: List<Source> = emptyList(),
    val files: List<FileSpec> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val genImages: List<String> = emptyList(),
) {
    // Generated images followed by the thumbnails of the attachments that have one.
    val localImages: List<String>
        get() = genImages + attachments.mapNotNull { it.thumb }
}
