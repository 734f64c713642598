/*
 * Turns a content URI into an Attachment. Images and PDF pages become base64 JPEG strings sized to
 * the draft's remaining budget. DOCX and XLSX files are read whole into memory and turned into
 * text by DocText. read is the entry point: it runs on the IO dispatcher, looks up the name, MIME
 * type and size, picks a branch by MIME type or file extension, and maps failures during
 * conversion to AttachmentError codes. encodeWithin calls encode repeatedly, and loadBitmap
 * downsamples large photos before any encoding.
 */
package com.xq63.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.PorterDuff
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Приведение любого вложения (фото/PDF/DOCX/XLSX) к [Attachment].
 *  Тяжёлый рендер/декод — только в IO-диспетчере. */
object AttachmentReader {

    /**
     * Uses the provider's display name when the query returns a row with a non-null value. The
     * inline return leaves from inside use, so the cursor is still closed. Otherwise it falls back
     * to the last path segment, then to "file".
     */
    internal fun displayName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { return it } }
        return uri.lastPathSegment ?: "file"
    }

    /**
     * Returns -1 when there is no cursor, no row or a null size, so an unknown size never trips
     * the caller's limit check.
     */
    internal fun size(context: Context, uri: Uri): Long =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L } ?: -1L

    /** Читает байты вложения целиком, но не дальше 26 214 400 байт — иначе
     *  "too_big". Для DOCX/XLSX: парсеры требуют весь файл в памяти. */
    internal fun readLimited(context: Context, uri: Uri): ByteArray {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw AttachmentError("failed")
        return input.use {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = it.read(buf)
                if (read < 0) break
                out.write(buf, 0, read)
                // The check runs after each 64 KiB chunk, so the buffer can exceed MAX_FILE_BYTES
                // by up to one chunk before the error. A file exactly at the limit passes.
                if (out.size() > AttachmentLimits.MAX_FILE_BYTES) throw AttachmentError("too_big")
            }
            out.toByteArray()
        }
    }

    private fun encode(bmp: Bitmap, maxSide: Int, quality: Int): String {
        // Scale is capped at 1, so small bitmaps are never enlarged. For example, 4000×3000 with
        // maxSide 1600 gives scale 0.4 and a 1600×1200 copy. coerceAtLeast(1) stops a very thin
        // side from rounding to 0.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(bmp.width, bmp.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * scale).toInt().coerceAtLeast(1),
                (bmp.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else bmp
        val jpeg = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        // Only the scaled copy is recycled. The caller's bitmap must stay alive because read still
        // saves a thumbnail from it.
        if (scaled !== bmp) scaled.recycle()
        // NO_WRAP adds no line breaks, so the string length is exactly what encodeWithin compares
        // with the budget.
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
    }

    /** Кодирует bmp в base64, уменьшая качество и масштаб, пока не влезет в [budget]. */
    internal fun encodeWithin(bmp: Bitmap, budget: Int, maxSide: Int): String {
        var side = maxSide
        var quality = 75
        var b64 = encode(bmp, side, quality)
        // Quality drops 75 → 60 → 45, and then only the side shrinks by 20% per round. From 1600
        // that gives 1280, 1024, 819, 655, 524 and 419, where it stops. A result still over budget
        // is returned as is.
        while (b64.length > budget && side > 500) {
            if (quality > 50) quality -= 15 else side = (side * 0.8).toInt()
            b64 = encode(bmp, side, quality)
        }
        return b64
    }

    /** Декодирует картинку с ограничением long-side для больших фото (OOM-safe). */
    internal fun loadBitmap(context: Context, uri: Uri): Bitmap {
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            // A software, mutable bitmap is required because read later draws white onto it
            // through a Canvas. Photos up to 3200 px decode at full size. A 6000 px long side gets
            // sample size 3, giving about 2000 px.
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = true
                val large = maxOf(info.size.width, info.size.height)
                if (large > 3200) decoder.setTargetSampleSize(large / 1600)
            }
        } else {
            // API < 28: BitmapFactory c inSampleSize — тот же OOM-guard.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The first pass reads only the bounds. The stream is opened a second time because
            // decoding consumes it.
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
            val large = maxOf(opts.outWidth, opts.outHeight)
            val sample = if (large > 3200) large / 1600 else 1
            // Throws "failed" when the stream cannot be opened or decodeStream returns null.
            return context.contentResolver.openInputStream(uri)?.use {
                val o = BitmapFactory.Options().apply { inSampleSize = sample; inMutable = true }
                BitmapFactory.decodeStream(it, null, o)
            } ?: throw AttachmentError("failed")
        }
    }

    /** Читает вложение по [uri] и приводит к [Attachment].
     *  [imagesLeft]/[imageCharsLeft]/[docCharsLeft] — остаток бюджета черновика;
     *  сверх него → AttachmentError("too_many"). */
    suspend fun read(
        context: Context,
        uri: Uri,
        imagesLeft: Int,
        imageCharsLeft: Int,
        docCharsLeft: Int,
    ): Attachment = withContext(Dispatchers.IO) {
        val name = displayName(context, uri)
        // With an empty MIME type, only the extension checks for PDF, DOCX and XLSX can match.
        val mime = context.contentResolver.getType(uri) ?: ""
        val nameLower = name.lowercase()

        // Дешёвая защита до полного считывания: если размер известен и огромен — не
        // тратим память на чтение DOCX/XLSX/PDF заведомо сверх лимита.
        if (size(context, uri) > AttachmentLimits.MAX_FILE_BYTES) throw AttachmentError("too_big")

        // Маппим не-Attachment исключения в ошибку UI.
        try {
            val att = when {
                // ── Картинка ─────────────────────────────────────────────────────
                mime.startsWith("image/") -> {
                    // At least one image slot and 60 000 characters of budget must remain before
                    // any decoding starts.
                    if (imagesLeft < 1 || imageCharsLeft < 60_000) {
                        throw AttachmentError("too_many")
                    }
                    val bmp = loadBitmap(context, uri)
                    // A transparent background would turn black in the JPEG, so it is filled with white.
                    Canvas(bmp).drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER)
                    // Each image is capped at 900 000 characters, whatever the remaining budget,
                    // and starts at a 1600 px long side.
                    val b64 = encodeWithin(bmp, minOf(imageCharsLeft, 900_000), 1600)
                    // The thumbnail is saved from the white-filled bitmap before it is recycled.
                    val thumb = ImageStore.saveThumb(context, bmp)
                    bmp.recycle()
                    Attachment(name, "image", listOf(b64), thumb = thumb)
                }

                // ── PDF → постранично в JPEG ────────────────────────────────────
                mime == "application/pdf" || nameLower.endsWith(".pdf") -> {
                    if (imagesLeft < 1 || imageCharsLeft < 60_000) {
                        throw AttachmentError("too_many")
                    }
                    val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                        ?: throw AttachmentError("failed")
                    pfd.use {
                        PdfRenderer(it).use { renderer ->
                            val pages = renderer.pageCount
                            // For example, a 25-page PDF with imagesLeft 4 renders 4 pages, each
                            // gets imageCharsLeft / 4, and the result is marked truncated. maxOf
                            // avoids dividing by zero when the PDF has no pages.
                            val toRender = minOf(pages, minOf(imagesLeft, 10))
                            val perPage = imageCharsLeft / maxOf(toRender, 1)
                            val imgs = ArrayList<String>(toRender)
                            for (i in 0 until toRender) {
                                renderer.openPage(i).use { page ->
                                    val w = 1200
                                    // Width is fixed at 1200 and height follows the page's aspect
                                    // ratio, clamped to 1..4000. An A4 page (595×842) gives 1698.
                                    val h = (w * page.height.toFloat() / page.width).toInt().coerceIn(1, 4000)
                                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                                    bmp.eraseColor(Color.WHITE) // прозрачный фон → чёрный квадрат в JPEG
                                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    // Passing w as maxSide keeps the first attempt at full width.
                                    // encodeWithin shrinks it only if the page exceeds perPage.
                                    imgs.add(encodeWithin(bmp, perPage, w))
                                    bmp.recycle()
                                }
                            }
                            // pages = все страницы PDF; рендерится min(imagesLeft, 10),
                            // остальные страницы не рендерятся и отмечаются флагом обрезки.
                            Attachment(name, "pdf", images = imgs, pages = pages, truncated = pages > imgs.size)
                        }
                    }
                }

                // ── DOCX ─────────────────────────────────────────────────────────
                nameLower.endsWith(".docx") || mime.contains("wordprocessingml") -> {
                    val bytes = readLimited(context, uri)
                    // docCharsLeft is passed as the bound. The returned pair is split into the
                    // text and the truncation flag stored on the Attachment.
                    val (text, trunc) = DocText.limit(DocText.docx(bytes), docCharsLeft)
                    Attachment(name, "docx", text = text, truncated = trunc)
                }

                // ── XLSX ─────────────────────────────────────────────────────────
                nameLower.endsWith(".xlsx") || mime.contains("spreadsheetml") -> {
                    val bytes = readLimited(context, uri)
                    val (text, trunc) = DocText.limit(DocText.xlsx(bytes), docCharsLeft)
                    Attachment(name, "xlsx", text = text, truncated = trunc)
                }

                else -> throw AttachmentError("unsupported")
            }
            // Защита от ложного «вложение прочитано»: если текст из DOCX/XLSX
            // пустой/нечитаемый — отдаём ошибку, а не вложение с пустым телом.
            // Для image/pdf без текста оставляем как есть (там говорить нечего).
            if (att.text != null && att.text.isBlank()) throw AttachmentError("failed")
            att
        } catch (e: AttachmentError) {
            // Rethrown unchanged so its own codes are not replaced by "failed" in the generic
            // catch below.
            throw e
        } catch (e: SecurityException) {
            // A provider that refuses access is reported as "protected".
            throw AttachmentError("protected")
        } catch (e: Throwable) {
            // Running out of memory while decoding or rendering is reported as "too_big". Any
            // other exception becomes "failed".
            if (e is OutOfMemoryError) throw AttachmentError("too_big")
            throw AttachmentError("failed")
        }
    }
}
