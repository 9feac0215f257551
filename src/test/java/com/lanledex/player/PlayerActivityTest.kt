/*
 * Drives PlayerActivity under Robolectric with playlists that ControlPanel serves from media files
 * written for each test, then reads back what is on screen and which requests the server logged.
 * Unless a test passes its own Intent, the device is first paired through MainActivity with
 * Panel.pairedIntent. advance moves the main looper clock only after the app's worker threads have
 * ended, so downloads and requests finish before timers fire. The timings checked are item
 * durations, 2 s error screens, and the 60 s sync and heartbeat.
 */
package com.lanledex.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val panel = Panel()
    private lateinit var player: PlayerActivity

    private fun play(content: String, intent: Intent? = null) {
        panel.file("red.png", Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
        panel.file("hello.txt", "Welcome".toByteArray())
        panel.file("sale.html", "<h1>Sale</h1>".toByteArray())
        panel.file("clip.mp4", byteArrayOf(0, 0, 0, 24))
        panel.file("report.docx", byteArrayOf(80, 75))
        panel.file("data.xyz", byteArrayOf(1))
        // An Intent passed in is used as it is and skips pairing; otherwise content goes through
        // Panel.pairedIntent, so "hello.txt:2" becomes one item of 2 s.
        player = Robolectric.buildActivity(PlayerActivity::class.java, intent ?: panel.pairedIntent(content = content)).setup().get()
    }

    /** What the player shows: image, video, the HTML or the text. */
    private fun screen(): String = listOfNotNull(
        "image".takeIf { player.findViewById<View>(R.id.playerImage).isShown },
        "video".takeIf { player.findViewById<View>(R.id.playerVideo).isShown },
        player.findViewById<WebView>(R.id.playerWeb).takeIf { it.isShown }?.let { shadowOf(it).lastLoadDataWithBaseURL.data },
        player.findViewById<TextView>(R.id.playerStatus).takeIf { it.isShown }?.text?.toString(),
    ).joinToString()

    /** Moves the clock on once the app's loads and requests in flight have ended, as on a device. */
    private fun advance(seconds: Long) {
        panel.quiet()
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
    }
    /** Whether the stand-in saw a request line that matches [line], a pattern. */
    private fun requested(line: String) = panel.server.requests.any { it.matches(Regex(line)) }

    @Test
    fun downloadsFirstThenPlaysEachCreativeForItsDurationInALoop() {
        play("red.png:5 hello.txt sale.html:-1")
        // Every creative, sale.html last, must be fetched before the first playback log, which the
        // index comparison below checks.
        panel.until { screen() == "image" && requested("player/playback-log ${panel.code} started") }
        val requests = panel.server.requests
        assertTrue(requests.indexOf("media sale.html") < requests.indexOf("player/playback-log ${panel.code} started"))
        // red.png lasts its 5 s, while hello.txt has no duration and sale.html has -1; both last
        // 10 s, so each is still shown after 9 s and gone after 10.
        advance(4)
        assertEquals("image", screen())
        advance(1)
        panel.until { screen() == "Welcome" }
        advance(9)
        assertEquals("Welcome", screen())
        advance(1)
        panel.until { screen() == "<h1>Sale</h1>" }
        advance(9)
        assertEquals("<h1>Sale</h1>", screen())
        advance(1)
        panel.until { screen() == "image" }
    }

    @Test
    fun videoFollowsItsPlayerAndWhatCannotPlayShowsItsErrorFor2Seconds() {
        play("clip.mp4 report.docx data.xyz hello.txt")
        panel.until { screen() == "video" }
        val video = shadowOf(player.findViewById<VideoView>(R.id.playerVideo))
        // Robolectric plays no video, so the test fires the prepared and completion callbacks
        // itself; completion moves on at once, without a timer.
        video.onPreparedListener.onPrepared(null)
        panel.until { requested("player/playback-log ${panel.code} started") }
        video.onCompletionListener.onCompletion(null)
        assertEquals("Office file needs PDF conversion: docx", screen())
        // No clock moved while the video played, so it is logged as completed with 0 seconds.
        panel.until { requested("player/playback-log ${panel.code} completed \\d+ 0") }
        // Deleting the downloaded copy of hello.txt makes its turn show the not-downloaded error,
        // so files are checked when they are shown.
        val text = OfflineMediaStore(player).localUrl("https://player-api.example/media/hello.txt")!!
        assertTrue(File(Uri.parse(text).path!!).delete())
        // Each error screen stays 2 s: docx, then xyz (whose type ControlPanel sends as the bare
        // extension), then the deleted file, and then the loop is back at the video.
        advance(1)
        assertEquals("Office file needs PDF conversion: docx", screen())
        advance(1)
        assertEquals("Unsupported media format: xyz (xyz)", screen())
        advance(2)
        assertEquals("Creative not downloaded", screen())
        advance(2)
        assertEquals("video", screen())
    }

    @Test
    fun syncReplacesThePlaylistKeepsItWhenADownloadFailsAndBlanksWhenOff() {
        play("hello.txt:100")
        panel.until { screen() == "Welcome" }
        panel.server.command("content ${panel.code} sale.html:100 red.png")
        // The 60 s sync picks up the new playlist; hello.txt, cut off 60 s into its 100, is logged
        // as failed with 60 played seconds.
        advance(60)
        panel.until { screen() == "<h1>Sale</h1>" && requested("player/playback-log ${panel.code} failed \\d+ 60") }
        panel.server.command("content ${panel.code} missing.png")
        advance(60)
        // missing.png gets a 404, so the new playlist is not taken and Sale keeps playing;
        // advance(0) only lets the download end and runs what it posted.
        panel.until { requested("media missing.png") }
        advance(0)
        assertEquals("<h1>Sale</h1>", screen())
        panel.server.command("off ${panel.code}")
        advance(60)
        // An off screen blanks the player and empties the saved playlist, and it is still blank 30
        // s later.
        panel.until { screen() == "" && OfflineMediaStore(player).savedPlaylist().length() == 0 }
        advance(30)
        assertEquals("", screen())
    }

    @Test
    fun heartbeatEvery60Seconds() {
        play("hello.txt")
        fun heartbeats() = panel.server.requests.count { it == "device/active-status ${panel.code}" }
        panel.until { heartbeats() == 1 }
        advance(59)
        // Lets a heartbeat already in flight reach the server before counting, so an early second
        // beat would be seen.
        panel.quiet()
        assertEquals(1, heartbeats())
        advance(1)
        panel.until { heartbeats() == 2 }
    }

    @Test
    fun playbackIsLoggedWithTheStandInsIdAndWholeSeconds() {
        play("red.png:5 hello.txt:2")
        panel.until { requested("player/playback-log ${panel.code} started") }
        advance(5)
        panel.until { requested("player/playback-log ${panel.code} completed \\d+ 5") }
        val logs = panel.server.requests.filter { it.startsWith("player/playback-log") }
        val completed = logs.indexOfFirst { it.contains("completed") }
        // ControlPanel numbers started logs 1, 2, 3 in arrival order, so the first completed entry
        // must carry the count of started entries before it; with only red.png's start, that is
        // "completed 1 5".
        assertEquals("completed ${logs.take(completed).count { it.endsWith("started") }} 5", logs[completed].substringAfter("${panel.code} "))
    }

    @Test
    fun itemsWithoutPositiveIdsAreNotLogged() {
        // The token and code are set by hand with no log-in, so ControlPanel answers 401, but it
        // still records each line, which is what requested reads.
        panel.prefs.edit().putString("access_token", "t").putString("device_code", "NOLOGS").commit()
        val item = JSONObject().put("url", "https://player-api.example/media/hello.txt").put("duration", 1)
            .put("creative_id", 0).put("scheduler_id", 1)
        play("", Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("playlist_content", JSONArray().put(item).toString()))
        panel.until { screen() == "Welcome" }
        advance(2)
        panel.until { screen() == "Welcome" && requested("player/sync NOLOGS") }
        // Gives a started log, if one were sent, time to reach the server before the check.
        Thread.sleep(200)
        assertFalse(requested("player/playback-log NOLOGS started"))
    }
}
