/*
 * Checks under Robolectric that each generated view binding inflates its layout and exposes views
 * carrying the ids the activities look up.
 */
package com.lanledex.player

import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import com.lanledex.player.databinding.ActivityLoginBinding
import com.lanledex.player.databinding.ActivityMainBinding
import com.lanledex.player.databinding.ActivityPlayerBinding
import org.junit.Assert.assertSame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * The inflater carries the app's own theme, so the layouts are inflated as they would be under
     * that theme.
     */
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_LanleDexPlayer))

    @Test
    fun eachBindingInflatesAndBindsItsLayout() {
        val login = ActivityLoginBinding.inflate(inflater)
        assertEquals(R.id.btnLogin, login.btnLogin.id)
        assertEquals(R.id.tvDeviceCode, login.tvDeviceCode.id)
        val player = ActivityPlayerBinding.inflate(inflater)
        assertEquals(R.id.playerWeb, player.playerWeb.id)
        val main = ActivityMainBinding.inflate(inflater)
        // The root view of the main layout has the id main, so the binding's main field and its
        // root must be one object.
        assertSame(main.root, main.main)
        assertEquals(R.id.toolbar, main.toolbar.id)
    }
}
