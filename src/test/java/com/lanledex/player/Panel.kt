/*
 * A JUnit rule that starts a fresh HTTPS ControlPanel over a temporary media folder for each test
 * and stops it and deletes the folder afterwards. Tests drive the app through it: launch builds
 * and resumes MainActivity, logIn and pairedIntent tap through its screens, and until pumps the
 * main looper while the app's own threads talk to the server. Waits rely on two shared records:
 * the app's lanledex preferences, fetched anew on each access, and the server's request log.
 */
package com.lanledex.player

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lanledex.stub.ControlPanel
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The control-panel stand-in for one test, with a media folder and an account "shop". */
class Panel : ExternalResource() {
    val media: File = Files.createTempDirectory("media").toFile()
    lateinit var server: ControlPanel
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("lanledex", Context.MODE_PRIVATE)

    override fun before() { server = ControlPanel(media); server.command("account shop secret") }
    override fun after() { server.stop(); media.deleteRecursively() }

    fun file(name: String, bytes: ByteArray) = File(media, name).writeBytes(bytes)
    val code get() = prefs.getString("device_code", null)

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun logIn(activity: MainActivity, user: String = "shop", password: String = "secret") {
        activity.findViewById<TextView>(R.id.etUsername).text = user
        activity.findViewById<TextView>(R.id.etPassword).text = password
        activity.findViewById<View>(R.id.btnLogin).performClick()
        // Waits until Log in is enabled again, which these tests take as the answer having been
        // handled; a wrong password returns the same way.
        until { activity.findViewById<View>(R.id.btnLogin).isEnabled }
    }

    /** Logs in, taps Register, sets the playlist and pairs the code: the Intent that opens the player. */
    fun pairedIntent(activity: MainActivity = launch(), content: String = ""): Intent {
        logIn(activity)
        activity.findViewById<View>(R.id.btnRegister).performClick()
        // The content and pair commands answer "no screen CODE" and change nothing until the
        // register call has created the screen, so this wait has to come first.
        until { server.requests.contains("device/register $code") }
        server.command("content $code $content")
        server.command("pair $code")
        val started = shadowOf(activity)
        until(16) { started.peekNextStartedActivity() != null }
        return started.nextStartedActivity
    }

    /** Waits, 10 s at most, until the app's own threads (unnamed, so "Thread-N") have ended. */
    fun quiet() {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keys.any { it.name.startsWith("Thread-") && it.isAlive }) Thread.sleep(10)
    }

    /**
     * Runs the main looper until [condition] holds, moving its clock on by [seconds] at first and
     * again each half second that it still fails (a timer may have found a request in flight).
     */
    fun until(seconds: Long = 0, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        for (tick in 0 until 1000) {
            // Ticks 0, 50, 100 and so on move the clock by seconds, roughly every half second of
            // 10 ms sleeps; 1000 ticks give at most 20 jumps, e.g. 300 s of clock for until(15).
            if (tick % 50 == 0) looper.idleFor(seconds, TimeUnit.SECONDS) else looper.idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out; stand-in saw ${server.requests}")
    }
}
