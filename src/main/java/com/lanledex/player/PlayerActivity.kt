/*
 * Plays a looping playlist of locally stored media full screen and keeps that playlist in step
 * with a server. onCreate loads the saved playlist, and onStart begins playback and posts sync and
 * heartbeat tasks that repeat every minute on the main looper, each calling apiRequest on a
 * background thread. Each playCreative increments a generation counter, and the async loaders and
 * timers compare their captured id with it so that callbacks from an earlier item or a stopped
 * activity do nothing. startLog and finishLog share a PlaybackRecord and send their requests on
 * one single-thread executor, so a finish request runs only after its start request has filled in
 * the log id.
 */
package com.lanledex.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {
    private lateinit var image: ImageView
    private lateinit var video: VideoView
    private lateinit var web: WebView
    private lateinit var status: TextView
    /**
     * Creative timers live on their own handler so playCreative and showError can clear it with
     * removeCallbacksAndMessages(null) without cancelling the sync and heartbeat loops on
     * apiHandler.
     */
    private val playbackHandler = Handler(Looper.getMainLooper())
    private val apiHandler = Handler(Looper.getMainLooper())
    /**
     * One thread runs log requests in submission order, so by the time a finish task reads logId,
     * the start task for the same record has finished.
     */
    private val logExecutor = Executors.newSingleThreadExecutor()
    /**
     * Delay in milliseconds between runs of both the sync task and the heartbeat task.
     */
    private val interval = 60_000L
    private val offlineStore by lazy { OfflineMediaStore(this) }

    private var content = JSONArray()
    private var currentIndex = 0
    /**
     * Incremented by playCreative and onStop; loaders capture it as id, and any mismatch means the
     * result is stale.
     */
    private var generation = 0
    private var active = false
    /**
     * Set on the main thread and cleared in the worker's finally block, so a request slower than
     * the interval is not started twice.
     */
    private var syncRunning = false
    /** Set once a sync has answered, so the intent playlist no longer applies. */
    @Volatile private var synced = false
    private var heartbeatRunning = false
    private var pdfFile: File? = null
    /**
     * The open log of the item on screen; playbackStartedAt is its elapsedRealtime start, used to
     * compute played seconds.
     */
    private var currentLog: PlaybackRecord? = null
    private var playbackStartedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        setContentView(R.layout.activity_player)
        image = findViewById(R.id.playerImage)
        video = findViewById(R.id.playerVideo)
        web = findViewById(R.id.playerWeb)
        status = findViewById(R.id.playerStatus)
        web.settings.javaScriptEnabled = false
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        // A saved playlist takes priority. The intent playlist is used only when nothing is saved,
        // only after all its media is stored, and only if no sync has answered first; a sync that
        // answers during its download waits for it, then applies its own result.
        content = offlineStore.savedPlaylist()
        // A missing extra or malformed JSON both give an empty array, so no intent playlist is
        // tried.
        val initial = try { JSONArray(intent.getStringExtra("playlist_content") ?: "[]") } catch (_: Exception) { JSONArray() }
        // The worker holds the offlineStore lock, the same lock sync takes, so the two downloads
        // never overlap; the check of active on the UI thread leaves content unchanged if the
        // activity stopped meanwhile.
        if (initial.length() > 0 && content.length() == 0) Thread { synchronized(offlineStore) { if (!synced && offlineStore.prepareAndSave(initial)) runOnUiThread { if (active) { content = initial; currentIndex = 0; playCreative() } } } }.start()
    }

    override fun onStart() {
        super.onStart()
        active = true
        playCreative()
        // Both tasks run at once and then reschedule themselves; onStop removes them, and the next
        // onStart posts them again.
        apiHandler.post(syncTask)
        apiHandler.post(heartbeatTask)
    }

    /**
     * Blocking POST that must run off the main thread; it adds device_code to the caller's body
     * and throws when either stored credential is empty, on network failure, or when the reply is
     * not a JSON object.
     */
    private fun apiRequest(path: String, body: JSONObject): JSONObject {
        val prefs = getSharedPreferences("lanledex", MODE_PRIVATE)
        val token = prefs.getString("access_token", "").orEmpty()
        val deviceCode = prefs.getString("device_code", "").orEmpty()
        if (token.isEmpty() || deviceCode.isEmpty()) throw Exception("Missing credentials")
        body.put("device_code", deviceCode)
        val conn = URL("https://player-api.example/lanledex/api/$path").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-API-Token", token)
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Non-2xx replies are read from the error stream, so callers still get the server's
            // JSON and see its status and message.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            return JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally { conn.disconnect() }
    }

    /**
     * When inactive it returns without rescheduling, which ends the loop; when a heartbeat is
     * still in flight it skips sending but keeps the schedule.
     */
    private val heartbeatTask = object : Runnable {
        override fun run() {
            if (!active) return
            if (!heartbeatRunning) {
                sendHeartbeat()
            }
            apiHandler.postDelayed(this, interval)
        }
    }

    private fun sendHeartbeat() {
        // The flag is set before the thread starts, so the next tick already sees it.
        heartbeatRunning = true
        Thread {
            try {
                val body = apiRequest("device/active-status", JSONObject())
                if (!body.optBoolean("status")) Log.w("LanleDexPlayer", "Heartbeat: ${body.optString("message")}")
            } catch (e: Exception) {
                Log.w("LanleDexPlayer", "Heartbeat failed: ${e.message}")
            } finally { heartbeatRunning = false }
        }.start()
    }

    /**
     * Same schedule as the heartbeat: it stops when inactive and skips a tick while a sync is
     * still running.
     */
    private val syncTask = object : Runnable {
        override fun run() {
            if (!active) return
            if (!syncRunning) {
                syncFromServer()
            }
            apiHandler.postDelayed(this, interval)
        }
    }

    /**
     * Outcomes: screen off, a stop action or an empty list clears the store and the screen; an
     * identical, fully cached playlist changes nothing; anything else is downloaded and applied
     * from index 0 only if every item is stored, otherwise the old playlist keeps playing.
     */
    private fun syncFromServer() {
        syncRunning = true
        Thread {
            try {
                val body = apiRequest("player/sync", JSONObject())
                if (body.optBoolean("status")) synchronized(offlineStore) {
                    // synced is set under the lock that the intent worker also checks, so that
                    // worker either finished first or sees the flag and gives up.
                    synced = true
                    // A successful reply without data throws here and is logged as a failed sync.
                    val data = body.getJSONObject("data")
                    val off = data.optString("screen_status") == "off" || data.optString("action") == "stop"
                    val updated = if (off) JSONArray() else data.optJSONArray("content") ?: JSONArray()
                    if (off || updated.length() == 0) {
                        offlineStore.stopAndClear()
                        // The current log closes as failed only when something was playing; an
                        // already empty screen is left alone.
                        runOnUiThread { if (active && content.length() != 0) { finishLog("failed"); content = JSONArray(); currentIndex = 0; playCreative() } }
                    } else if (updated.toString() == content.toString() && offlineStore.isFullyCached(updated)) {
                        // no-op
                    } else if (offlineStore.prepareAndSave(updated)) {
                        runOnUiThread { if (active) { finishLog("failed"); content = updated; currentIndex = 0; playCreative() } }
                    } else {
                        Log.w("LanleDexPlayer", "Media download incomplete; keeping previous playlist")
                    }
                } else Log.w("LanleDexPlayer", "Sync: ${body.optString("message")}")
            } catch (e: Exception) { Log.w("LanleDexPlayer", "Sync failed: ${e.message}") } finally { syncRunning = false }
        }.start()
    }

    /**
     * Items without positive creative and scheduler ids are never logged. The record is stored at
     * once on the main thread, but its logId arrives later from the executor and stays 0 if the
     * start request fails.
     */
    private fun startLog(item: JSONObject) {
        val creativeId = item.optInt("creative_id")
        val schedulerId = item.optInt("scheduler_id")
        if (creativeId <= 0 || schedulerId <= 0) return
        val record = PlaybackRecord(creativeId, schedulerId)
        currentLog = record
        playbackStartedAt = SystemClock.elapsedRealtime()
        logExecutor.execute {
            try {
                val body = apiRequest("player/playback-log", JSONObject()
                    .put("creative_id", creativeId)
                    .put("scheduler_id", schedulerId)
                    .put("event", "started"))
                if (body.optBoolean("status")) record.logId = body.optJSONObject("data")?.optInt("playback_log_id") ?: 0
                else Log.w("LanleDexPlayer", "Start log: ${body.optString("message")}")
            } catch (e: Exception) { Log.w("LanleDexPlayer", "Start log failed: ${e.message}") }
        }
    }

    /**
     * The closed flag makes repeated calls for one record send at most one finish. Seconds are
     * measured now, not when the request runs: a start at 5 000 ms and a finish at 17 400 ms give
     * 12.
     */
    private fun finishLog(event: String) {
        val record = currentLog ?: return
        if (record.closed) return
        record.closed = true
        currentLog = null
        val seconds = ((SystemClock.elapsedRealtime() - playbackStartedAt) / 1000L).toInt().coerceAtLeast(0)
        logExecutor.execute {
            try {
                // Without a server log id there is nothing to close, so no finish request is sent.
                if (record.logId <= 0) return@execute
                val body = apiRequest("player/playback-log", JSONObject()
                    .put("creative_id", record.creativeId)
                    .put("scheduler_id", record.schedulerId)
                    .put("event", event)
                    .put("playback_log_id", record.logId)
                    .put("played_seconds", seconds))
                if (!body.optBoolean("status")) Log.w("LanleDexPlayer", "Finish log: ${body.optString("message")}")
            } catch (e: Exception) { Log.w("LanleDexPlayer", "Finish log failed: ${e.message}") }
        }
    }

    /**
     * Resets all four views before each item and in onStop, so only the view the next loader turns
     * on is visible.
     */
    private fun clearViews() {
        video.stopPlayback(); video.visibility = View.GONE
        image.setImageDrawable(null); image.visibility = View.GONE
        web.stopLoading(); web.visibility = View.GONE
        status.visibility = View.GONE
        pdfFile = null
    }

    /**
     * Runs on the main thread: it cancels the previous item's timers, starts a new generation,
     * clears the screen, then dispatches on type or file extension.
     */
    private fun playCreative() {
        if (!active) return
        playbackHandler.removeCallbacksAndMessages(null)
        val id = ++generation
        clearViews()
        // An empty playlist leaves a blank screen until a sync supplies content.
        if (content.length() == 0) return
        val item = content.optJSONObject(currentIndex) ?: return
        val originalUrl = item.optString("url")
        val local = offlineStore.localUrl(originalUrl)
        val type = item.optString("type").lowercase(Locale.ROOT)
        val fileName = Uri.parse(originalUrl).lastPathSegment?.substringBefore("?")
        val ext = fileName?.substringAfterLast('.', "")?.lowercase(Locale.ROOT).orEmpty()
        // A missing, zero or negative duration falls back to 10 seconds.
        val duration = item.optInt("duration", 10).let { if (it > 0) it else 10 }
        // An item not yet stored shows an error, and showError moves on after 2 seconds.
        if (local == null) {
            showError("Creative not downloaded", id)
            return
        }
        when {
            ext == "pdf" || type in listOf("pdf", "pdfs") -> loadPdf(local, item, duration, id)
            type == "imgs" || ext in listOf("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic") -> loadImage(local, item, duration, id)
            type == "videos" || ext in listOf("mp4", "m4v", "3gp", "webm", "mkv") -> loadVideo(local, item, id)
            ext == "txt" || type in listOf("txt", "text") -> loadText(local, item, duration, id)
            ext in listOf("html", "htm") -> loadHtml(local, item, duration, id)
            ext in listOf("doc", "docx", "xls", "xlsx", "ppt", "pptx") -> showError("Office file needs PDF conversion: $ext", id)
            else -> showError("Unsupported media format: $type ($ext)", id)
        }
    }

    /**
     * Decodes off the main thread; a stale result is recycled, a null decode becomes an error, and
     * a shown image is logged and timed for duration seconds.
     */
    private fun loadImage(url: String, item: JSONObject, duration: Int, id: Int) {
        Thread {
            try {
                // The local URL's path is opened directly as a file.
                val file = File(Uri.parse(url).path.orEmpty())
                val bitmap = file.inputStream().use { BitmapFactory.decodeStream(it) }
                runOnUiThread {
                    if (!active || id != generation) {
                        bitmap?.recycle()
                    } else if (bitmap == null) {
                        showError("Image decode failed", id)
                    } else {
                        image.setImageBitmap(bitmap); image.visibility = View.VISIBLE
                        startLog(item)
                        playbackHandler.postDelayed({ finishCreative(id) }, duration * 1000L)
                    }
                }
            } catch (_: Exception) { runOnUiThread { showError("Image loading failed", id) } }
        }.start()
    }

    /**
     * No timer is set: the video's own length decides when finishCreative runs, and the log starts
     * only once the video is prepared and still current.
     */
    private fun loadVideo(url: String, item: JSONObject, id: Int) {
        video.visibility = View.VISIBLE
        video.setOnPreparedListener { if (active && id == generation) { video.start(); startLog(item) } }
        video.setOnCompletionListener { finishCreative(id) }
        // Returning true marks the error handled, so VideoView does not fall through to its
        // completion listener.
        video.setOnErrorListener { _, _, _ -> showError("Video playback failed", id); true }
        video.setVideoURI(Uri.parse(url))
    }

    /**
     * Opens the file once just to count pages; each page is then rendered on its own thread by
     * showPdfPage.
     */
    private fun loadPdf(url: String, item: JSONObject, duration: Int, id: Int) {
        Thread {
            try {
                val file = File(Uri.parse(url).path.orEmpty())
                val count = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                    PdfRenderer(pfd).use { renderer -> renderer.pageCount }
                }
                if (count == 0) throw Exception("Empty PDF")
                runOnUiThread { if (active && id == generation) { pdfFile = file; showPdfPage(file, 0, count, duration, item, id) } }
            } catch (_: Exception) { runOnUiThread { showError("PDF loading failed", id) } }
        }.start()
    }

    /**
     * Shows one page for duration seconds, then chains the next page through playbackHandler, so
     * playCreative's clear also stops the chain. The log starts only at page 0, so three pages at
     * 10 seconds log one play of about 30 seconds.
     */
    private fun showPdfPage(file: File, pageIndex: Int, pageCount: Int, duration: Int, item: JSONObject, id: Int) {
        Thread {
            try {
                val bitmap = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                    PdfRenderer(pfd).use { renderer ->
                        renderer.openPage(pageIndex).use { page ->
                            val scale = minOf(2f, 2048f / maxOf(page.width, page.height))
                            val width = (page.width * scale).toInt().coerceAtLeast(1)
                            val height = (page.height * scale).toInt().coerceAtLeast(1)
                            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { rendered ->
                                rendered.eraseColor(Color.WHITE)
                                page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                    }
                }
                runOnUiThread {
                    if (!active || id != generation) bitmap.recycle()
                    else { image.setImageBitmap(bitmap); image.visibility = View.VISIBLE
                        if (pageIndex == 0) startLog(item)
                        playbackHandler.postDelayed({ if (pageIndex + 1 < pageCount) showPdfPage(file, pageIndex + 1, pageCount, duration, item, id) else finishCreative(id) }, duration * 1000L) }
                }
            } catch (_: Exception) { runOnUiThread { showError("PDF page failed", id) } }
        }.start()
    }

    /**
     * Reads the whole file, then keeps at most the first 250 000 characters for the text view.
     */
    private fun loadText(url: String, item: JSONObject, duration: Int, id: Int) {
        Thread {
            try {
                val text = File(Uri.parse(url).path.orEmpty()).bufferedReader(Charsets.UTF_8).use { it.readText() }
                    .take(250_000)
                runOnUiThread {
                    if (active && id == generation) {
                        status.text = text; status.visibility = View.VISIBLE
                        startLog(item)
                        playbackHandler.postDelayed({ finishCreative(id) }, duration * 1000L)
                    }
                }
            } catch (_: Exception) { runOnUiThread { showError("Text loading failed", id) } }
        }.start()
    }

    /**
     * Reads the file on the main thread; a read failure loads an empty page that is still logged
     * and timed instead of showing an error.
     */
    private fun loadHtml(url: String, item: JSONObject, duration: Int, id: Int) {
        web.visibility = View.VISIBLE
        val html = try { File(Uri.parse(url).path.orEmpty()).readText() } catch (_: Exception) { "" }
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        startLog(item)
        playbackHandler.postDelayed({ finishCreative(id) }, duration * 1000L)
    }

    private fun finishCreative(id: Int) { if (active && id == generation) { finishLog("completed"); nextCreative() } }
    /**
     * Closes the log as failed, replaces any pending timers with a single skip after 2 seconds,
     * and does nothing for a stale id.
     */
    private fun showError(message: String, id: Int) { if (active && id == generation) { finishLog("failed"); status.text = message; status.visibility = View.VISIBLE; playbackHandler.removeCallbacksAndMessages(null); playbackHandler.postDelayed({ nextCreative() }, 2000); Log.w("LanleDexPlayer", message) } }
    /**
     * Wraps around: with 3 items, index 2 goes back to 0.
     */
    private fun nextCreative() { if (active && content.length() != 0) { currentIndex = (currentIndex + 1) % content.length(); playCreative() } }
    /**
     * Incrementing generation invalidates in-flight loaders, and the open log is closed as failed
     * before the views are cleared.
     */
    override fun onStop() { active = false; generation++; finishLog("failed"); playbackHandler.removeCallbacksAndMessages(null); apiHandler.removeCallbacksAndMessages(null); clearViews(); super.onStop() }
    /**
     * shutdown lets already queued log requests finish but accepts no new ones.
     */
    override fun onDestroy() { logExecutor.shutdown(); super.onDestroy() }

    /**
     * logId is written by the executor and read by later executor tasks, while closed is only
     * touched on the main thread.
     */
    private class PlaybackRecord(val creativeId: Int, val schedulerId: Int) {
        var logId = 0
        var closed = false
    }
}
