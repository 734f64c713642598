package com.xq63.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Each step runs on its own, so a failing image cleanup still lets the camera files go.
suspend fun cleanupStorage(store: ChatStore, ctx: Context) = withContext(Dispatchers.IO) {
    // listFiles() gives null when the folder is missing, so nothing is deleted; failed deletes go
    // unreported.
    runCatching { store.cleanOrphanImages() }
    runCatching {
        val cacheDir = File(ctx.cacheDir, "files")
        cacheDir.listFiles()?.filter { it.name.startsWith("camera-") }
            ?.forEach { it.delete() }
    }
}
