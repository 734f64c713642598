/*
 * Limits for attachments: image count, image characters, file bytes and document text characters.
 */
package com.xq63.app

object AttachmentLimits {
    const val MAX_IMAGES = 10
    const val MAX_IMAGE_CHARS = 2_800_000
    const val MAX_FILE_BYTES = 25L * 1024 * 1024 // 单文件
    const val MAX_DOC_CHARS = 38_000            // 文档文字上限
}
