/*
 * Checks OfflineMediaStore, which downloads every item of a playlist from ControlPanel's media
 * folder, keeps the files and the playlist, and maps remote URLs to local file URLs. Each test
 * starts with a.txt and b.txt served and with account 1 and code ONE stored in the preferences
 * that the store scopes itself by.
 */
package com.lanledex.player

import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineMediaStoreTest {
    @get:Rule val panel = Panel()
    private val store by lazy { OfflineMediaStore(RuntimeEnvironment.getApplication()) }

    private fun url(name: String) = "https://player-api.example/media/$name"
    private fun playlist(vararg names: String) = JSONArray(names.map { JSONObject().put("url", url(it)) })
    private fun scope(account: String, code: String) = panel.prefs.edit().putString("account_id", account).putString("device_code", code).commit()

    @Before
    fun media() {
        panel.file("a.txt", "A".toByteArray())
        panel.file("b.txt", "B".toByteArray())
        scope("1", "ONE")
    }

    @Test
    fun savesAPlaylistOnlyWhenEveryHttpsItemIsStoredWhole() {
        assertTrue(store.prepareAndSave(playlist("a.txt", "b.txt")))
        // localUrl gives a file URI pointing at the stored copy.
        assertEquals("A", File(Uri.parse(store.localUrl(url("a.txt"))).path!!).readText())
        // One 404 fails the whole save, and an http URL is refused too; neither replaces the
        // playlist saved first.
        assertFalse(store.prepareAndSave(playlist("a.txt", "missing.txt")))
        assertFalse(store.prepareAndSave(JSONArray().put(JSONObject().put("url", "http://player-api.example/media/a.txt"))))
        assertNull(store.localUrl("http://player-api.example/media/a.txt"))
        assertEquals(playlist("a.txt", "b.txt").toString(), store.savedPlaylist().toString())
        assertEquals(null, store.localUrl(url("missing.txt")))

        // Saving a playlist without a.txt drops a.txt's stored copy.
        assertTrue(store.prepareAndSave(playlist("b.txt")))
        assertNull(store.localUrl(url("a.txt")))
        assertTrue(store.hasSavedContent())
        store.stopAndClear()
        assertFalse(store.hasSavedContent())
        assertNull(store.localUrl(url("b.txt")))
    }

    @Test
    fun storesAreKeptApartPerAccountAndDeviceCode() {
        assertTrue(store.prepareAndSave(playlist("a.txt")))
        // Changing either the code or the account hides the content, and going back to 1 and ONE
        // shows it again.
        scope("1", "TWO")
        assertFalse(store.hasSavedContent())
        scope("2", "ONE")
        assertFalse(store.hasSavedContent())
        scope("1", "ONE")
        assertTrue(store.hasSavedContent())
    }
}
