/*
 * Hosts the app's web UI through Capacitor's BridgeActivity and wires in the app's own native
 * plugins. onCreate first prepares direct-boot alarm storage and registers the plugins, all before
 * super.onCreate, which builds the bridge. After that it makes the window draw edge to edge, into
 * the cutout area and under transparent system bars, and gives the WebView the fa_window
 * background colour.
 */
package ru.garrato.familyassistant

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.getcapacitor.BridgeActivity
import ru.garrato.familyassistant.alarms.DirectBootStorage
import ru.garrato.familyassistant.alarms.FaAlarmsPlugin
import ru.garrato.familyassistant.push.FaPushPlugin
import ru.garrato.familyassistant.system.FaSystemPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Migrates the alarm preferences and refreshes the stored session admission before any
        // plugin can read them; the returned admission is not used here.
        DirectBootStorage.prepare(this)
        // Собственные плагины регистрируются до super.onCreate.
        registerPlugin(FaAlarmsPlugin::class.java)
        registerPlugin(FaPushPlugin::class.java)
        registerPlugin(FaSystemPlugin::class.java)
        super.onCreate(savedInstanceState)
        // Edge-to-edge: контент рисуется под системными панелями.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Bar colours are set by hand only below API 35; the navigation bar colour is also limited
        // to O and newer.
        if (Build.VERSION.SDK_INT < 35) {
            window.statusBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = Color.TRANSPARENT
            }
        }
        // Контент заходит в область выреза экрана.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            // R and newer use ALWAYS; P and Q use SHORT_EDGES.
            attributes.layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            // The changed cutout mode only reaches the window once the attributes are assigned
            // back.
            window.attributes = attributes
        }
        // If the bridge or its WebView is null, the background is left as it is.
        bridge?.webView?.setBackgroundColor(
            ContextCompat.getColor(this, R.color.fa_window),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Отключает полупрозрачную контрастную подложку под системными панелями.
            if (Build.VERSION.SDK_INT < 35) {
                // The status bar setting is skipped from API 35 on, while the navigation bar
                // setting applies from Q upward.
                window.isStatusBarContrastEnforced = false
            }
            window.isNavigationBarContrastEnforced = false
        }
    }
}
