/*
 * Restarts the app's keep-alive service after the device boots or the app is updated, but only if
 * stored preferences say keep-alive was requested and a session exists. If the service is not
 * already running, the receiver starts it and posts a low-priority notification that opens the app
 * when tapped.
 */
package com.example.pril_flutter.keepalive

import helpers.ServiceStarter
import helpers.ServiceStateChecker

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.example.pril_flutter.R

class KeepAliveBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a null action ends the receiver at once, with no effect.
        val action = intent?.action ?: return
        when (action) {
            // Any action not in this list matches no branch, so nothing happens.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                val appCtx = context.applicationContext
                // Both flags default to false, so missing keys mean the service is never started.
                val prefs = appCtx.getSharedPreferences("krox_keep_alive", Context.MODE_PRIVATE)
                val requested = prefs.getBoolean("enabled", false)
                val hasSession = prefs.getBoolean("session", false)

                // The running check stops a second start when the service is already up.
                if (requested && hasSession && !ServiceStateChecker.isRunning(context)) {
                     try {
                        // This call is inside the try, so if it throws, the notification below is
                        // skipped too.
                        ServiceStarter.start(context)
                        // Post a tappable notification that brings the user back into the app.
                        val launchIntent = context.packageManager
                            .getLaunchIntentForPackage(context.packageName)
                        // Without a launch activity, the service still starts but no notification
                        // is posted.
                        if (launchIntent != null) {
                            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this
                            // request code and replaces its extras. FLAG_IMMUTABLE keeps the
                            // launch intent from being changed later.
                            val pending = PendingIntent.getActivity(
                                context, 11, launchIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            // On Android 8.0 and later, a channel with this id must already exist,
                            // or the notification is not shown.
                            val notif: Notification = NotificationCompat.Builder(context, "krox_keep_alive")
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle("KROX \u043d\u0435 \u043d\u0430 \u0441\u0432\u044f\u0437\u0438")
                                .setContentText("\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u0441\u043d\u043e\u0432\u0430 \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e")
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .setAutoCancel(true)
                                .setContentIntent(pending)
                                .build()
                            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                                as NotificationManager
                            // A fixed id means each later post replaces this notification rather
                            // than adding another.
                            nm.notify(99011, notif)
                        }
                    } catch (e: Exception) {
                        // Best effort: failures at boot are ignored.
                    }
                }
            }
        }
    }
}
