package com.xq63.app

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Stores chat images as JPEG files named by a random UUID under the app's `chats/img` directory. */
object ImageStore {
    /**
     * Matches the UUID.randomUUID() form plus ".jpg". Because '/' cannot match, a valid name
     * always resolves inside the img directory.
     */
    private val NAME = Regex("^[0-9a-f-]{36}\\.jpg$")
    fun validName(n: String) = NAME.matches(n)

    /**
     * Creates the directory on every call, so callers never need to check that it exists.
     */
    fun dir(chatsDir: File): File = File(chatsDir, "img").apply { mkdirs() }
    fun file(context: Context, name: String): File? =
        if (validName(name)) File(dir(File(context.filesDir, "chats")), name) else null

    /**
     * Base64 decode errors and write failures are caught here and return null.
     */
    fun save(context: Context, b64: String): String? = runCatching {
        // The length is checked before decoding, so oversized input is never decoded.
        if (b64.length > 8_000_000) return null   // ~6 MB decoded
        val name = UUID.randomUUID().toString() + ".jpg"
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        // Accept only JPEG data (FF D8 start-of-image marker).
        if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null
        File(dir(File(context.filesDir, "chats")), name).writeBytes(bytes)
        name
    }.getOrNull()

    /** Saves a copy downscaled to at most 480 px on the longer side. */
    fun saveThumb(context: Context, bmp: Bitmap): String? = runCatching {
        // For example, 1920x1080 gives scale 0.25 and a 480x270 thumbnail. Smaller images keep
        // their size.
        val scale = minOf(1f, 480f / maxOf(bmp.width, bmp.height))
        val small = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
            (bmp.height * scale).toInt().coerceAtLeast(1), true) else bmp
        val name = UUID.randomUUID().toString() + ".jpg"
        FileOutputStream(File(dir(File(context.filesDir, "chats")), name)).use {
            small.compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        // Only the scaled copy is recycled. The caller's bitmap stays usable.
        if (small !== bmp) small.recycle()
        name
    }.getOrNull()

    fun discardThumb(context: Context, a: Attachment) { a.thumb?.let { file(context, it)?.delete() } }

    fun delete(chatsDir: File, name: String) { if (validName(name)) File(dir(chatsDir), name).delete() }
}
