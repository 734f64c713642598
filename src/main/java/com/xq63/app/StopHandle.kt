package com.xq63.app

import java.net.HttpURLConnection

class StopHandle {
    @Volatile internal var conn: HttpURLConnection? = null
    @Volatile internal var onStop: (() -> Unit)? = null
    @Volatile
    var stopped = false
        private set

    fun stop() {
        stopped = true
        // Bağlantıyı kesmede çıkan hata yutulur; geri çağrı ayrı bir iş parçacığında çalışır.
        runCatching { conn?.disconnect() }
        onStop?.let { cb -> Thread { runCatching { cb() } }.start() }
    }
}
