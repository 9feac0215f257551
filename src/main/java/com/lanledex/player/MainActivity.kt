/*
 * Walks a device from sign-in to playback. It logs in to get an access token, registers a pairing
 * code made on the device, and polls the server until that code is paired. It then syncs the
 * playlist and hands it to PlayerActivity. Network calls run on background threads and post their
 * results to the main thread, where a shared busy flag stops login, pairing checks and sync from
 * overlapping. Shared preferences hold the token, account id, device code and paired flag, and
 * onStart reads them to choose which screen to show.
 */
package com.lanledex.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

class MainActivity : AppCompatActivity() {

    /**
     * Bound to the main looper, so the polling task and delayed starts can touch views and the
     * busy flag directly; onStop and onDestroy drop every callback queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("lanledex", MODE_PRIVATE) }
    private val offlineStore by lazy { OfflineMediaStore(this) }
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var status: TextView
    private lateinit var codeText: TextView

    /**
     * Set once PlayerActivity is launched and reset in onStart; pending pairing results, polls and
     * retries check it so nothing restarts the flow after playback began.
     */
    private var openedPlayer = false
    private var polling = false
    /**
     * Set on the main thread before a background call starts and cleared in that call's finally
     * block, again via the main thread.
     */
    private var busy = false
    private val pairingInterval = 15000L
    /**
     * Reposts itself every 15 s while polling is on and the player is not open. A tick that finds
     * no stored code or a call already in flight skips the check but still reschedules, so polling
     * only ends through stopPolling.
     */
    private val pairingTask = object : Runnable {
        override fun run() {
            if (!polling || openedPlayer) return
            val code = prefs.getString("device_code", "").orEmpty()
            if (code.isNotEmpty() && !busy) checkPairing(code)
            handler.postDelayed(this, pairingInterval)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        username = findViewById(R.id.etUsername)
        password = findViewById(R.id.etPassword)
        loginButton = findViewById(R.id.btnLogin)
        registerButton = findViewById(R.id.btnRegister)
        status = findViewById(R.id.tvStatus)
        codeText = findViewById(R.id.tvDeviceCode)

        loginButton.setOnClickListener { login() }
        registerButton.setOnClickListener { registerDevice() }
        showLogin(false)
        status.text = "Starting JSDS Streaming..."
    }

    /**
     * Runs on every return to the foreground, including coming back from PlayerActivity. The order
     * is: no token shows login, paired syncs, a stored but unpaired code resumes polling, and
     * otherwise the device must register.
     */
    override fun onStart() {
        super.onStart()
        openedPlayer = false
        val token = prefs.getString("access_token", "").orEmpty()
        if (token.isEmpty()) {
            stopPolling()
            showLogin(true)
            status.text = "Login to activate this device"
        } else {
            val paired = prefs.getBoolean("device_paired", false)
            val code = prefs.getString("device_code", "").orEmpty()
            if (paired) {
                verifyAndStart()
            } else if (code.isNotEmpty()) {
                showWaiting()
                startPairingPolling()
            } else {
                showRegister()
                status.text = "Register this device once"
            }
        }
    }

    /**
     * Hiding only touches the login fields; the register button and code text keep their state,
     * and showRegister and showWaiting set those afterwards.
     */
    private fun showLogin(show: Boolean) {
        val v = if (show) View.VISIBLE else View.GONE
        username.visibility = v
        password.visibility = v
        loginButton.visibility = v
        if (show) {
            registerButton.visibility = View.GONE
            codeText.visibility = View.GONE
        }
    }

    private fun showRegister() {
        showLogin(false)
        registerButton.visibility = View.VISIBLE
        registerButton.isEnabled = true
        codeText.visibility = View.GONE
    }

    private fun showWaiting() {
        showLogin(false)
        registerButton.visibility = View.GONE
        codeText.visibility = View.VISIBLE
        codeText.text = "Pairing Code: ${prefs.getString("device_code", "")}"
        status.text = "Waiting for pairing...\nControl Panel → Add Screen"
    }

    /**
     * Blocking network call, so callers run it off the main thread. A missing error body becomes
     * "{}", which reads as status false. A connection failure or a non-JSON body throws, and each
     * caller catches that.
     */
    private fun request(path: String, body: JSONObject, authenticated: Boolean = true): JSONObject {
        val conn = URL("https://player-service.example/lanledex/api/$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // Login passes authenticated false because no token exists yet.
            if (authenticated) conn.setRequestProperty("X-API-Token", prefs.getString("access_token", "").orEmpty())
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            // Flag rejected credentials so callers can send the user back to login
            return JSONObject(text).apply {
                if (code == 401 || code == 403) put("auth_invalid", true)
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun login() {
        val u = username.text.toString().trim()
        val p = password.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            status.text = "Enter username and password"
            return
        }

        // The busy check comes after validation, so empty fields still get a message while another
        // call is running.
        if (busy) return
        busy = true
        loginButton.isEnabled = false
        status.text = "Logging in..."
        Thread {
            try {
                val response = request(
                    "auth/login",
                    JSONObject().put("username", u).put("password", p),
                    false
                )
                runOnUiThread {
                    if (!response.optBoolean("status")) {
                        status.text = response.optString("message", "Login failed")
                        return@runOnUiThread
                    }

                    val data = response.getJSONObject("data")
                    val newAccountId = data.optString("account_id")
                    val oldAccountId = prefs.getString("account_id", "").orEmpty()
                    val editor = prefs.edit()
                    // Switching accounts drops the old pairing. For example, stored "a1" and
                    // returned "b2" removes the code and paired flag. A first login (stored "") or
                    // the same account keeps them.
                    if (oldAccountId.isNotEmpty() && oldAccountId != newAccountId) {
                        editor.remove("device_code").remove("device_paired")
                    }
                    editor.putString("account_id", newAccountId)
                        .putString("access_token", data.getString("access_token"))
                        .apply()

                    password.text.clear()
                    // apply updates the in-memory preferences at once, so these reads already see
                    // the removal and new token made just above.
                    if (prefs.getBoolean("device_paired", false)) {
                        // Deferred like checkPairing's start, so the `finally` block's
                        // `busy = false` runs first.
                        handler.postDelayed({ verifyAndStart() }, 250)
                    } else {
                        val existingCode = prefs.getString("device_code", "").orEmpty()
                        if (existingCode.isNotEmpty()) {
                            showWaiting()
                            startPairingPolling()
                        } else {
                            showRegister()
                            status.text = "Login successful. Register this device."
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { status.text = "Login failed: ${e.message}" }
            } finally {
                runOnUiThread {
                    busy = false
                    loginButton.isEnabled = true
                }
            }
        }.start()
    }

    /**
     * The alphabet has 32 symbols, so 8 independent picks give 32^8, about 1.1 trillion possible
     * codes.
     */
    private fun createCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        return (1..8).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    private fun registerDevice() {
        if (busy) return
        // An existing code is reused; a new one is generated and stored only when none is saved.
        val code = prefs.getString("device_code", null) ?: createCode().also {
            prefs.edit().putString("device_code", it).apply()
        }
        showWaiting()
        // checkPairing sets busy at once, so the first pairingTask run that startPairingPolling
        // posts right away skips its check, and the next check comes 15 s later.
        checkPairing(code)
        startPairingPolling()
    }

    private fun startPairingPolling() {
        // Clearing first keeps repeated calls from queuing two copies of the task.
        stopPolling()
        polling = true
        handler.post(pairingTask)
    }

    private fun checkPairing(code: String) {
        if (busy) return
        busy = true
        Thread {
            try {
                val response = request(
                    "device/register",
                    JSONObject().put("device_code", code)
                )
                runOnUiThread {
                    if (!polling && openedPlayer) return@runOnUiThread

                    if (response.optBoolean("auth_invalid")) {
                        requireLogin()
                        return@runOnUiThread
                    }

                    if (!response.optBoolean("status")) {
                        val message = response.optString("message", "Pairing check failed")
                        // A code the server already holds while this device is not paired is
                        // discarded, so the next Register tap generates a fresh one.
                        if (message.contains("already exists", ignoreCase = true) && !prefs.getBoolean("device_paired", false)) {
                            stopPolling()
                            prefs.edit().remove("device_code").apply()
                            showRegister()
                            status.text = "Device code unavailable. Tap Register to generate another."
                        } else {
                            status.text = message
                        }
                        return@runOnUiThread
                    }

                    // A missing data object or status counts as pending, which refreshes the
                    // waiting screen and leaves polling running.
                    val pairingStatus = response.optJSONObject("data")?.optString("pairing_status") ?: "pending"
                    when (pairingStatus) {
                        "paired" -> {
                            stopPolling()
                            prefs.edit().putBoolean("device_paired", true).apply()
                            status.text = "Registered successfully! Starting player..."
                            handler.postDelayed({ verifyAndStart() }, 250)
                        }
                        "blocked" -> {
                            stopPolling()
                            status.text = "Device blocked. Contact administrator."
                        }
                        else -> showWaiting()
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged; polling stays on and the next tick retries.
                Log.w("LanleDexPlayer", "Pairing check failed: ${e.message}")
            } finally {
                runOnUiThread { busy = false }
            }
        }.start()
    }

    /**
     * Syncs before launching the player. A rejected token goes to login, and success opens the
     * player. A "not found" or "not paired" message resets the paired flag and resumes pairing,
     * and any other refusal retries in 15 s. An exception uses the offline playlist if one is
     * saved.
     */
    private fun verifyAndStart() {
        if (busy || openedPlayer) return
        showLogin(false)
        registerButton.visibility = View.GONE
        codeText.visibility = View.GONE
        status.text = "Starting display..."
        busy = true
        Thread {
            try {
                val code = prefs.getString("device_code", "").orEmpty()
                if (code.isEmpty()) throw Exception("Device code missing")
                val response = request("player/sync", JSONObject().put("device_code", code))
                runOnUiThread {
                    if (response.optBoolean("auth_invalid")) {
                        requireLogin()
                    } else if (response.optBoolean("status")) {
                        val data = response.getJSONObject("data")
                        val screenStatus = data.optString("screen_status")
                        val action = data.optString("action")
                        // Either signal empties the playlist: screen_status "off" with five
                        // content items still starts the player with an empty array.
                        val isOff = screenStatus == "off" || action == "stop"
                        val content = if (isOff) JSONArray() else data.optJSONArray("content") ?: JSONArray()
                        // An off screen or empty playlist also calls offlineStore.stopAndClear, so
                        // a later network failure finds no saved content to fall back to.
                        if (isOff || content.length() == 0) {
                            offlineStore.stopAndClear()
                        }
                        startPlayer(content)
                    } else {
                        val message = response.optString("message", "Device not ready")
                        if (message.contains("not found", ignoreCase = true) || message.contains("not paired", ignoreCase = true)) {
                            prefs.edit().putBoolean("device_paired", false).apply()
                            showWaiting()
                            startPairingPolling()
                        } else {
                            status.text = "Cannot start: $message. Retrying..."
                            retryStartup()
                        }
                    }
                }
            } catch (e: Exception) {
                // This path also catches the missing-code exception and unreadable responses, not
                // only connection errors.
                runOnUiThread {
                    if (offlineStore.hasSavedContent()) {
                        startPlayer(offlineStore.savedPlaylist())
                    } else {
                        status.text = "Connection unavailable. Retrying..."
                        retryStartup()
                    }
                }
            } finally {
                runOnUiThread { busy = false }
            }
        }.start()
    }

    private fun startPlayer(content: JSONArray) {
        // Set before launching so any pending pairing result, poll or retry sees the player as
        // open and does nothing.
        openedPlayer = true
        stopPolling()
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("playlist_content", content.toString())
        )
    }

    private fun retryStartup() {
        // The retry runs only if the player has not opened, the activity is not finishing and no
        // call is in flight; if busy is set at that moment, this retry does nothing and schedules
        // no other.
        handler.postDelayed({ if (!openedPlayer && !isFinishing && !busy) verifyAndStart() }, 15000)
    }

    /**
     * Only the token is removed; the device code and paired flag stay, so logging back in with the
     * same account resumes pairing or sync.
     */
    private fun requireLogin() {
        stopPolling()
        prefs.edit().remove("access_token").apply()
        showLogin(true)
        status.text = "Session expired or revoked. Login required to reconnect."
    }

    private fun stopPolling() {
        polling = false
        handler.removeCallbacks(pairingTask)
    }

    override fun onStop() {
        // Removing every callback also cancels delayed verifyAndStart calls and retries; onStart
        // rebuilds the flow from preferences. Threads already running are not stopped and still
        // post their results.
        stopPolling()
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
