/*
 * Exercises MainActivity's log-in, register and pairing flow against the ControlPanel server that
 * the Panel rule starts for each test. Each test checks the status texts, which inputs are
 * visible, what lands in the app's preferences and which Intent starts the player. Server-side
 * changes (block, pair, on, off, content, revoke) are made with panel.server.command between
 * launches. Each new launch reads the same preferences, so a test walks through states in order.
 * Waits go through panel.until, because the app answers on its own threads and some steps only
 * repeat after the clock moves.
 */
package com.lanledex.player

import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val panel = Panel()

    private fun launch() = panel.launch()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.logIn(user: String = "shop", password: String = "secret") = panel.logIn(this, user, password)
    /**
     * Runs the whole pairing flow on this activity and parses the playlist extra of the Intent it
     * started; with the default empty content the trimmed command is just "content CODE", so the
     * playlist is [].
     */
    private fun MainActivity.pairedPlaylist(content: String = "") =
        JSONArray(panel.pairedIntent(this, content).getStringExtra("playlist_content"))

    @Test
    fun startUpFollowsWhatIsStored() {
        var activity = launch()
        assertEquals("Login to activate this device", activity.text(R.id.tvStatus))
        assertTrue(activity.shown(R.id.etUsername))
        // Both fields are empty and the prompt is asserted right after the tap, so the refusal
        // happens on the tap itself with no wait for a request.
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("Enter username and password", activity.text(R.id.tvStatus))

        activity.logIn()
        // A stored code makes the next launch show it at once; with the code removed, the launch
        // offers Register instead.
        panel.prefs.edit().putString("device_code", "ABCD2345").commit()
        activity = launch()
        assertEquals("Pairing Code: ABCD2345", activity.text(R.id.tvDeviceCode))
        panel.prefs.edit().remove("device_code").commit()
        activity = launch()
        assertEquals("Register this device once", activity.text(R.id.tvStatus))
        assertTrue(activity.shown(R.id.btnRegister))
    }

    @Test
    fun logInStoresTheTokenAndAnotherAccountDropsTheOldPairing() {
        // Seeds a pairing under account 7, so the log-in below can be seen to drop it.
        panel.prefs.edit().putString("account_id", "7").putString("device_code", "OLDCODE2").putBoolean("device_paired", true).commit()
        val activity = launch()
        activity.logIn(password = "wrong")
        assertEquals("Invalid username or password", activity.text(R.id.tvStatus))
        activity.logIn()
        assertEquals("Login successful. Register this device.", activity.text(R.id.tvStatus))
        assertTrue(activity.shown(R.id.btnRegister))
        // shop is the first account ControlPanel creates, so its id is 1; it differs from the
        // stored 7, and the asserts below show OLDCODE2 and the paired flag gone.
        assertEquals("1", panel.prefs.getString("account_id", null))
        assertTrue(panel.prefs.getString("access_token", "")!!.isNotEmpty())
        assertEquals(null, panel.code)
        assertFalse(panel.prefs.getBoolean("device_paired", false))
    }

    @Test
    fun registerShowsTheCodeUntilPairedThenStartsThePlayer() {
        panel.file("a.png", byteArrayOf(1))
        val activity = launch()
        activity.logIn()
        activity.findViewById<View>(R.id.btnRegister).performClick()
        val code = panel.code!!
        // Codes are eight characters drawn from A to Z and 2 to 9.
        assertTrue(code.matches(Regex("[A-Z2-9]{8}")))
        assertEquals("Pairing Code: $code", activity.text(R.id.tvDeviceCode))
        // Waits until the server has seen the first register call; the second tap then keeps that
        // code rather than making a new one.
        panel.until { panel.server.requests.contains("device/register $code") }
        activity.findViewById<View>(R.id.btnRegister).performClick()
        assertEquals(code, panel.code)

        // pairedPlaylist logs in and taps Register again on this activity before the server pairs
        // the code; "a.png:5" becomes one item with the media URL and a duration of 5.
        val playlist = activity.pairedPlaylist("a.png:5")
        assertTrue(panel.prefs.getBoolean("device_paired", false))
        assertEquals("https://player-api.example/media/a.png", playlist.getJSONObject(0).getString("url"))
        assertEquals(5, playlist.getJSONObject(0).getInt("duration"))
    }

    @Test
    fun pairingRefusalsBlockedTakenAndRevoked() {
        val activity = launch()
        activity.logIn()
        activity.findViewById<View>(R.id.btnRegister).performClick()
        val code = panel.code!!
        panel.until { panel.server.requests.contains("device/register $code") }
        panel.server.command("block $code")
        // The blocked state only shows once the app asks again, so until(15) moves the clock 15 s
        // at a time to let that repeat run.
        panel.until(15) { activity.text(R.id.tvStatus) == "Device blocked. Contact administrator." }

        // A second account, id 2, logs in on a new activity; shop's code is then written back so
        // Register sends a code the server holds for another account.
        panel.server.command("account other pw")
        val other = launch()
        other.logIn("other", "pw")
        panel.prefs.edit().putString("device_code", code).commit()
        other.findViewById<View>(R.id.btnRegister).performClick()
        // The "Device code already exists" reply makes the app forget the code and offer Register
        // again.
        panel.until { panel.code == null }
        assertEquals("Device code unavailable. Tap Register to generate another.", other.text(R.id.tvStatus))
        assertTrue(other.shown(R.id.btnRegister))

        // This Register makes a fresh code; after other's tokens are revoked, the app's next call
        // gets 401 and it returns to the log-in form but keeps that code.
        other.findViewById<View>(R.id.btnRegister).performClick()
        val kept = panel.code
        panel.server.command("revoke other")
        panel.until(15) { other.shown(R.id.etUsername) }
        assertEquals("Session expired or revoked. Login required to reconnect.", other.text(R.id.tvStatus))
        assertEquals(kept, panel.code)
    }

    @Test
    fun aPairedScreenWhoseSessionWasRevokedLogsInAgainToThePlayer() {
        // Pairs with an empty playlist under shop, then revokes shop's tokens, so the next launch
        // finds its stored token refused.
        launch().pairedPlaylist()
        panel.server.command("revoke shop")
        val activity = launch()
        panel.until { activity.shown(R.id.etUsername) }
        activity.logIn()
        // The server still has the screen paired, so logging in again leads straight to the
        // player.
        panel.until(1) { shadowOf(activity).peekNextStartedActivity() != null }
    }

    @Test
    fun verifyAndStartBranches() {
        panel.file("a.png", byteArrayOf(1))
        val activity = launch()
        val store = OfflineMediaStore(activity)
        // Fills the store under the current account and code so the off branch can be seen to
        // clear it.
        assertTrue(store.prepareAndSave(activity.pairedPlaylist("a.png")))
        val code = panel.code!!
        panel.server.command("off $code")
        // An off screen starts the player with an empty playlist and empties the saved store.
        var next = launch()
        panel.until { shadowOf(next).peekNextStartedActivity() != null }
        assertEquals("[]", shadowOf(next).nextStartedActivity.getStringExtra("playlist_content"))
        assertFalse(store.hasSavedContent())

        panel.server.command("block $code")
        // A blocked screen keeps retrying; once the screen is switched on and paired again, a
        // retry after the clock moves starts the player.
        next = launch()
        panel.until { next.text(R.id.tvStatus) == "Cannot start: Device blocked. Retrying..." }
        panel.server.command("on $code")
        panel.server.command("pair $code")
        panel.until(15) { shadowOf(next).peekNextStartedActivity() != null }

        // A code the server does not know waits for pairing instead of starting.
        panel.prefs.edit().putString("device_code", "NOTKNOWN").commit()
        next = launch()
        panel.until { next.text(R.id.tvStatus).startsWith("Waiting for pairing") }
        // Puts back the real code because the store is kept per account and code, so the save
        // below lands where the offline launch looks.
        panel.prefs.edit().putString("device_code", code).putBoolean("device_paired", true).commit()

        // Started intents are queued for the whole app, so this reads the one the unblocked launch
        // started, which the earlier peek left in place.
        val playlist = JSONArray(shadowOf(next).nextStartedActivity.getStringExtra("playlist_content"))
        assertEquals(1, playlist.length())
        assertTrue(store.prepareAndSave(playlist))
        // With the server stopped, the saved playlist is what the player is started with; once the
        // store is cleared, the app can only retry.
        panel.server.stop()
        next = launch()
        panel.until { shadowOf(next).peekNextStartedActivity() != null }
        assertEquals(playlist.toString(), shadowOf(next).nextStartedActivity.getStringExtra("playlist_content"))
        store.stopAndClear()
        next = launch()
        panel.until { next.text(R.id.tvStatus) == "Connection unavailable. Retrying..." }
    }
}
