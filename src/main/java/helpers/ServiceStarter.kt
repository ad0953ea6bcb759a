/*
 * Starts KeepAliveService as a foreground service, which obliges it to call startForeground
 * promptly.
 */
package helpers

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.example.pril_flutter.keepalive.KeepAliveService

object ServiceStarter {
    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java))
    }
}
