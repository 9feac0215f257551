/*
 * Downloads a playlist's HTTPS media into local files and stores the playlist JSON in shared
 * preferences, both partitioned by a hash of the stored account and device values. prepareAndSave
 * fetches each missing file, then saves the playlist and deletes files it no longer references;
 * localUrl and isFullyCached report which items have a non-empty local copy. stopAndClear empties
 * both. Because scope is recomputed on every access, changing account_id or device_code switches
 * to another folder and preference key.
 */
package com.lanledex.player

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray

class OfflineMediaStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lanledex", Context.MODE_PRIVATE)
    /**
     * Missing values become empty strings, so the hash still yields a fixed 64-character hex
     * scope.
     */
    private val scope: String
        get() = digest("${prefs.getString("account_id", "").orEmpty()}:${prefs.getString("device_code", "").orEmpty()}")
    private val folder: File
        get() = File(context.filesDir, "offline_media/$scope")
    private val key: String
        get() = "offline_playlist_$scope"

    /**
     * A missing or corrupt stored value yields an empty array instead of throwing.
     */
    fun savedPlaylist(): JSONArray = try { JSONArray(prefs.getString(key, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
    fun hasSavedContent(): Boolean = isFullyCached(savedPlaylist())

    /**
     * An empty list counts as not cached, and so does an item with no object or no HTTPS url.
     */
    fun isFullyCached(items: JSONArray): Boolean = items.length() > 0 &&
        (0 until items.length()).all { items.optJSONObject(it)?.optString("url")?.let(::localUrl) != null }

    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The same URL always maps to the same file name, which lets downloads be skipped and lookups
     * be done without an index.
     */
    private fun mediaFile(url: String) = File(folder, "${digest(url)}.media")

    fun localUrl(remoteUrl: String): String? {
        if (!remoteUrl.startsWith("https://")) return null
        val file = mediaFile(remoteUrl)
        return if (file.isFile && file.length() > 0) Uri.fromFile(file).toString() else null
    }

    fun prepareAndSave(items: JSONArray): Boolean {
        folder.mkdirs()
        return try {
            val maxBytes = 512L * 1024L * 1024L
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: throw Exception("Invalid playlist item")
                val remoteUrl = item.optString("url")
                if (!remoteUrl.startsWith("https://")) throw Exception("Only HTTPS creative URLs are supported")
                val output = mediaFile(remoteUrl)
                // An existing non-empty file is reused, so a retry only downloads what is still
                // missing.
                if (output.isFile && output.length() > 0) continue
                // Writing to a side file and renaming afterwards keeps a half-written download
                // from passing the non-empty check in localUrl.
                val partial = File(folder, output.name + ".partial")
                val connection = URL(remoteUrl).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 30_000
                    connection.instanceFollowRedirects = true
                    if (connection.responseCode !in 200..299) throw Exception("Download failed: HTTP ${connection.responseCode}")
                    var total = 0L
                    connection.inputStream.use { input -> FileOutputStream(partial).use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The limit is checked before writing, so at most 536,870,912 bytes
                            // reach disk.
                            if (total > maxBytes) throw Exception("Creative exceeds 512 MB")
                            out.write(buffer, 0, read)
                        }
                    }}
                    if (total == 0L || !partial.renameTo(output)) throw Exception("Unable to store creative")
                } finally {
                    connection.disconnect()
                    // After a successful rename the partial file no longer exists, so this only
                    // removes leftovers from failures.
                    partial.delete()
                }
            }
            // Reached only when every item downloaded, so any failure returns false and keeps the
            // previously saved playlist.
            if (!prefs.edit().putString(key, items.toString()).commit()) throw Exception("Unable to save playlist")
            // Remove cached files that the saved playlist no longer references
            val allowed = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.optString("url") }.map { mediaFile(it).name }.toSet()
            // Leftover .partial files are not in the set either, so they are deleted too.
            folder.listFiles()?.forEach { if (it.name !in allowed) it.delete() }
            true
        } catch (_: Exception) {
            false
        }
    }

    fun stopAndClear() {
        prefs.edit().putString(key, "[]").commit()
        folder.listFiles()?.forEach { it.delete() }
    }
}
