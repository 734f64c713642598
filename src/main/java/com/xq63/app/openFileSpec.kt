package com.xq63.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Builds the file of [spec] into cacheDir/files and opens it (or, with [share], offers it to other apps); false when that fails. */
fun openFileSpec(context: Context, spec: FileSpec, share: Boolean): Boolean = runCatching {
    val bytes = when (spec.format) {
        "pdf" -> PdfFile.build(spec)
        "docx" -> DocxFile.build(spec)
        else -> XlsxFile.build(spec)
    }
    val file = File(File(context.cacheDir, "files").apply { mkdirs() }, spec.displayName)
    file.writeBytes(bytes)
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    val intent = if (share) {
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType(spec.mimeType).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            spec.displayName
        )
    } else {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, spec.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
    true
}.getOrDefault(false)
