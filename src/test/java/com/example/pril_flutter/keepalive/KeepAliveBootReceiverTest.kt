/*
 * Robolectric tests of KeepAliveBootReceiver. Each test writes the receiver's preferences, then
 * either delivers a boot broadcast or calls onReceive directly, and inspects the started services
 * and posted notifications. The tests expect a service start and a notification that opens
 * MainActivity when both flags are true. They expect nothing when either flag is false, when the
 * service is already running, or when the intent is another action or null.
 */
package com.example.pril_flutter.keepalive

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper

import com.example.pril_flutter.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveBootReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun setPrefs(enabled: Boolean, session: Boolean) {
        // commit writes synchronously, so the receiver sees these values when the broadcast is
        // handled.
        app.getSharedPreferences("krox_keep_alive", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled).putBoolean("session", session).commit()
    }

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcast delivery is queued on the main looper, and idling it runs the receiver before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertNothingDone(case: String) {
        // The case label identifies which input failed.
        assertNull(case, shadowOf(app).nextStartedService)
        assertTrue(case, shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun bootStartsServiceAndPostsNotification() {
        setPrefs(enabled = true, session = true)
        boot()

        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        // The notification is looked up by id 99011, which differs from the service's own
        // NOTIFICATION_ID of 99010.
        val notif = shadowOf(nm).getNotification(99011)
        assertEquals("KROX \u043d\u0435 \u043d\u0430 \u0441\u0432\u044f\u0437\u0438", notif.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(
            "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u0441\u043d\u043e\u0432\u0430 \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e",
            notif.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        )
        assertEquals("krox_keep_alive", notif.channelId)
        val opened = shadowOf(notif.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun toggleOrSessionOffDoesNothing() {
        for ((enabled, session) in listOf(false to true, true to false)) {
            setPrefs(enabled, session)
            boot()
            assertNothingDone("enabled=$enabled session=$session")
        }
    }

    @Test
    fun runningServiceIsNotStartedAgain() {
        setPrefs(enabled = true, session = true)
        // create() runs onCreate, which sets the static running flag. destroy() in finally clears
        // it, so later tests in the same process start with the flag false.
        val service = Robolectric.buildService(KeepAliveService::class.java).create()
        try {
            boot()
            assertNothingDone("service running")
        } finally {
            service.destroy()
        }
    }

    @Test
    fun otherActionOrNullIntentIsIgnored() {
        setPrefs(enabled = true, session = true)
        val receiver = KeepAliveBootReceiver()
        // Calling onReceive directly skips broadcast matching, so these lines exercise the
        // receiver's own checks on the action and on null.
        receiver.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        receiver.onReceive(app, null)
        assertNothingDone("other action or null intent")
    }
}
