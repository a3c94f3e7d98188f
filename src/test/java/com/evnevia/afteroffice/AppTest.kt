/*
 * Robolectric tests that click play, start StreamingService with the intent that was captured, and
 * wait for the status label to change. clickPlay returns the status view, play runs the first
 * start command and waits, and notification reads id 161 from the shadow NotificationManager. The
 * tests serve an endless local HTTP stream or use a port nothing listens on. They check the status
 * text, the notification and whether the service stopped itself.
 */
package com.evnevia.afteroffice

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.evnevia.afteroffice.services.StreamingService
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket

fun notification(): Notification? =
    shadowOf(getApplication().getSystemService(NotificationManager::class.java)).getNotification(161)

fun clickPlay(): TextView = Robolectric.setupActivity(MainActivity::class.java).run {
    findViewById<TextView>(R.id.play).performClick()
    findViewById(R.id.status)
}

fun play(intent: Intent, status: TextView) = Robolectric.buildService(StreamingService::class.java, intent)
    .create().startCommand(0, 1).also {
        await(status)
        // Robolectric does not destroy a service that called stopSelf, so it is destroyed here to
        // make its onDestroy run.
        if (shadowOf(it.get()).isStoppedBySelf) it.destroy()
    }

fun await(status: TextView) {
    // Checks the label up to 500 times. While the label is empty, each check waits 20 ms and idles
    // the main looper so posted player callbacks and broadcasts run. This gives about 10 seconds
    // in all, and once the text is non-empty the remaining checks do nothing.
    for (i in 1..500) if (status.text.isEmpty()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The README's start. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val status = clickPlay()
        play(shadowOf(getApplication()).nextStartedService, status)
        println("Estado: ${status.text}\nNotificación: ${notification()?.extras?.getString(Notification.EXTRA_TITLE)}")
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit creates a new instance for each test, so every test starts its own activity and clicks
     * play before the test body runs.
     */
    private val status = clickPlay()
    private val asked = shadowOf(getApplication()).nextStartedService

    @Test
    fun mainActivityCreatesChannelAndAsksToPlayStreamUrl() {
        assertNotNull(getApplication().getSystemService(NotificationManager::class.java).getNotificationChannel("5232"))
        assertEquals(StreamingService::class.java.name, asked.component!!.className)
        assertEquals(StreamingService.ACTION_START, asked.action)
        assertEquals("http://localhost:8000/live", asked.getStringExtra("url"))
    }

    @Test
    fun playsServedStreamUntilStoppedFromNotification() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            it.sendResponseHeaders(200, 0)
            // Writes zeros without end so the stream never finishes; a write fails once the client
            // closes the connection.
            it.responseBody.use { body -> while (true) body.write(ByteArray(4096)) }
        }
        server.start()
        val service = play(asked.putExtra("url", "http://127.0.0.1:${server.address.port}/live"), status)
        assertEquals("En vivo", status.text)
        val shown = notification()!!
        assertEquals("Radio - En vivo", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        // Clearing the label lets await notice the report from the second start command.
        status.text = ""
        service.startCommand(0, 2)
        await(status)
        assertEquals("En vivo", status.text)

        shown.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        service.withIntent(shadowOf(getApplication()).nextStartedService!!).startCommand(0, 2)
        assertEquals("", status.text)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertNull(notification())
    }

    @Test
    fun reportsErrorAndDropsNotificationWhereNothingListens() {
        // Binding port 0 and closing the socket yields a free port that nothing listens on, so the
        // connection is refused.
        val service = play(asked.putExtra("url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/live"), status)
        assertEquals("No se pudo reproducir", status.text)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(notification())
    }
}
