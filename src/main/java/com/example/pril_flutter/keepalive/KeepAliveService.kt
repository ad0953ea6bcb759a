/*
 * Runs a foreground service whose lifetime is mirrored in a static running flag. onCreate sets the
 * flag and, on API 26+, creates the notification channel. onStartCommand posts an ongoing
 * notification titled with the app label through startForeground, and onDestroy clears the flag.
 * The service cannot be bound.
 */
package com.example.pril_flutter.keepalive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.example.pril_flutter.R

class KeepAliveService : Service() {
    override fun onCreate() {
        super.onCreate()
        running = true
        // KeepAliveBootReceiver posts on this channel too, so it is created here on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, appName(), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(appName())
            .setOngoing(true)
            .build()
        // A service launched with startForegroundService must call this soon after starting. Each
        // start command reposts under the same id, so it replaces the notification rather than
        // adding one.
        startForeground(NOTIFICATION_ID, notif)
        // Sticky: after the system kills the service, it may be recreated with a null intent,
        // which is why intent is nullable.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun appName(): CharSequence = applicationInfo.loadLabel(packageManager)

    companion object {
        const val CHANNEL_ID = "krox_keep_alive"
        const val NOTIFICATION_ID = 99010

        // Read by helpers.ServiceStateChecker.
        @Volatile
        var running = false
            private set
    }
}
