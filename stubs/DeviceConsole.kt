/*
 * Stand-in for the device and its Android host (Robolectric here); not part of the app. It starts
 * the manifest's launcher activity as Android would, follows the app's startActivity calls, prints
 * the screen in front and reads touches from stdin, one a line: type ID TEXT, tap ID,
 * wait SECONDS (lets background work finish and moves the clock on), quit. Robolectric decodes no
 * video, so this console plays the device's video player: a video shown is prepared, and it
 * completes on the next wait.
 */
package com.lanledex.stub

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DeviceConsole {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<out Activity>
    private var prepared: Any? = null
    private var lastScreen = ""
    private var printed = false

    @Test
    fun run() {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        show()
        for (line in generateSequence(::readLine)) {
            settle()
            printed = false
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            val activity = controller.get()
            try {
                when (words[0]) {
                    "quit" -> break
                    "type" -> (onScreen(activity, words[1]) as TextView).text = words.getOrElse(2) { "" }
                    "tap" -> onScreen(activity, words[1]).performClick()
                    "wait" -> repeat(words.getOrElse(1) { "1" }.toInt()) {
                        completeVideo()
                        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
                        settle()
                        show()
                    }
                    "" -> {}
                    else -> println("commands: type ID TEXT | tap ID | wait SECONDS | quit")
                }
            } catch (e: Exception) {
                println("cannot: ${e.message}")
            }
            settle()
            show(force = !printed)
        }
        controller.pause().stop().destroy()
    }

    private fun onScreen(activity: Activity, name: String): View =
        activity.findViewById<View?>(id(name))?.takeIf { it.isShown } ?: throw IllegalArgumentException("$name is not on the screen")

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
        .also { require(it != 0) { "no view $name" } }

    private fun open(intent: android.content.Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        controller = Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Lets the app's threads (unnamed, so "Thread-N") finish, for 20 s at most, runs what they
     * post, and follows a started activity.
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 20_000
        fun working() = Thread.getAllStackTraces().keys.any { it.name.startsWith("Thread-") && it.isAlive }
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            quiet = if (working()) 0 else quiet + 1
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { next ->
                controller.pause().stop()
                open(next)
            }
            prepareVideo()
        }
    }

    private fun videoView() = controller.get().findViewById<VideoView?>(id("playerVideo"))?.takeIf { it.isShown }

    private fun prepareVideo() {
        val listener = videoView()?.let { shadowOf(it).onPreparedListener } ?: return
        // The listener gets null here, whereas Android's VideoView passes its MediaPlayer; it is
        // also called as soon as the video is shown, while a device calls it only once the media
        // has loaded.
        if (listener !== prepared) { prepared = listener; listener.onPrepared(null) }
    }

    private fun completeVideo() {
        val video = videoView() ?: return
        // onCompletion also gets null here instead of the MediaPlayer that Android passes.
        if (prepared === shadowOf(video).onPreparedListener) shadowOf(video).onCompletionListener?.onCompletion(null)
    }

    /** Prints each visible view that has an id and shows something, when the screen has changed. */
    private fun show(force: Boolean = false) {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            val name = if (view.id > 0) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val shows = when (view) {
                is TextView -> "\"${view.transformationMethod?.getTransformation(view.text, view) ?: view.text}\"".replace("\n", "\\n")
                is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap?.let { "image ${it.width}x${it.height}" } ?: "no image"
                is VideoView -> "video ${shadowOf(view).videoURIString} " + if (prepared === shadowOf(view).onPreparedListener) "playing" else "loading"
                is WebView -> "html \"${shadowOf(view).lastLoadDataWithBaseURL?.data.orEmpty().take(120)}\"".replace("\n", " ")
                else -> null
            }
            if (name != null && shows != null) lines += "  $name: $shows"
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(controller.get().window.decorView)
        val screen = "${controller.get().javaClass.simpleName}\n" + lines.joinToString("\n")
        if (force || screen != lastScreen) { println("[${SystemClock.uptimeMillis() / 1000}s] $screen"); printed = true }
        lastScreen = screen
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DeviceConsole::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
