/*
 * Runs a foreground service that keeps an ongoing, silent, low-importance notification with a
 * caller-given text while an answer is being produced. Callers use start to launch it with that
 * text and stop to end it, and both ignore any failure. Each start command rebuilds the channel
 * and posts notification id 1 again, so a later start replaces the shown text. With no text extra,
 * the notification shows "XQ63".
 */
package com.xq63.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

// 作答中的常驻通知
class AnswerService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: "XQ63"
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not add a second one, so repeating this on
        // every start is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "XQ63", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("XQ63")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .build()
        try {
            // On Android Q and later the service declares the data sync type; older versions pass
            // 0.
            ServiceCompat.startForeground(
                this,
                1,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            )
        } catch (e: Exception) {
            stopSelf() // 前台服务启动失败就放弃
        }
        // If the system kills the service, it is not restarted until start is called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "answer"
        private const val EXTRA_TEXT = "text"

        fun start(ctx: Context, text: String) {
            runCatching {
                ctx.startForegroundService(
                    Intent(ctx, AnswerService::class.java).putExtra(EXTRA_TEXT, text)
                )
            }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, AnswerService::class.java)) }
        }
    }
}
