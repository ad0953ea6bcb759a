/*
 * Reports whether KeepAliveService is between onCreate and onDestroy in this process.
 */
package helpers

import android.content.Context

import com.example.pril_flutter.keepalive.KeepAliveService

object ServiceStateChecker {
    fun isRunning(context: Context): Boolean = KeepAliveService.running
}
