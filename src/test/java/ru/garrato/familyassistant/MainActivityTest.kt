/*
 * Launches MainActivity under Robolectric and checks that startup registers the FaAlarms, FaPush
 * and FaSystem plugins on its bridge and paints the WebView background in the fa_window colour.
 */
package ru.garrato.familyassistant

import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersPluginsAndColoursTheWebView() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        // The plugin name is the assertion message, so a failure names the plugin that is missing.
        listOf("FaAlarms", "FaPush", "FaSystem").forEach { assertNotNull(it, bridge.getPlugin(it)) }
        assertEquals(activity.getColor(R.color.fa_window), shadowOf(bridge.webView).backgroundColor)
    }
}
