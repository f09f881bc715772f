/*
 * Tests the FaSystem plugin: the web auth token sealed in shared preferences and its key reset,
 * status and the notification-permission request, opening settings screens with fallbacks,
 * sharing, window colour, the back button, and launch and app links checked by AppLinkRules. t is
 * created lazily, so a test can first assign app with its own launch intent. tearDown closes the
 * app and any push server.
 */
package ru.garrato.familyassistant.system

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.garrato.familyassistant.MainActivity
import ru.garrato.familyassistant.TestApp
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.stubs.PushServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ru.garrato.familyassistant"])
class FaSystemTest {
    private var app: TestApp? = null
    private val t: TestApp get() = app ?: TestApp().also { app = it }
    private var server: PushServerStandIn? = null

    @After
    fun tearDown() {
        app?.close()
        server?.stop()
    }

    /**
     * The token store's preference file, read raw to check what is actually stored.
     */
    private fun webPrefs() = t.app.getSharedPreferences(WebAuthTokenStore.PREFS, 0)

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Returns opened, which names the screen that was launched or is null when nothing could
     * start.
     */
    private fun open(target: String) = t.ok("FaSystem.open", """{"target":"$target"}""").opt("opened")

    /**
     * An invite whose path ends in a 43-character run of letters, underscore, hyphen and digit;
     * AppLinkRules accepts this length but not one character more.
     */
    private val invite = "https://applinks.example/invite/" + "a".repeat(40) + "_-9"

    @Test
    fun authTokenSetGetClear() {
        t.ok("FaSystem.setAuthToken", """{"token":"secret-token"}""")
        assertEquals("secret-token", t.ok("FaSystem.getAuthToken").getString("token"))
        val sealed = webPrefs().getString("tokenSealed", null)!!
        // The stored form starts with v1: and does not contain the plaintext.
        assertTrue(sealed, sealed.startsWith("v1:") && !sealed.contains("secret"))
        // A whitespace-only token is rejected.
        assertEquals("invalid_auth_token", t.err("FaSystem.setAuthToken", """{"token":"  "}"""))
        t.ok("FaSystem.clearAuthToken")
        // After clearing, token comes back as JSON null.
        assertTrue(t.ok("FaSystem.getAuthToken").isNull("token"))
    }

    @Test
    fun resetKeyEndsSessionAndOldSealedTokenNoLongerOpens() {
        val (s, url) = TestApp.server("u1" to "tok1")
        server = s
        t.ok("FaPush.start", TestApp.session(url))
        t.ok("FaSystem.setAuthToken", """{"token":"abc"}""")
        val sealed = webPrefs().getString("tokenSealed", null)
        // resetKey also ends the push session, which then reports inactive and cleared.
        t.ok("FaSystem.clearAuthToken", """{"resetKey":true}""")
        val state = t.ok("FaPush.sessionState")
        assertEquals(listOf(false, true), listOf(state["active"], state["cleared"]))
        // The old sealed value, put back, no longer opens after the key reset, while a new token
        // is sealed and read under the new key.
        webPrefs().edit().putString("tokenSealed", sealed).commit()
        assertTrue("sealed under the deleted key", t.ok("FaSystem.getAuthToken").isNull("token"))
        t.ok("FaSystem.setAuthToken", """{"token":"def"}""")
        assertEquals("def", t.ok("FaSystem.getAuthToken").getString("token"))
    }

    @Test
    fun infoStatusAndNotificationRequest() {
        t.ok("FaSystem.info")
        val before = t.ok("FaSystem.status")
        // Before permission is granted, notifications is false and a request is still possible.
        assertEquals(listOf(false, true), listOf(before["notifications"], before["canRequestNotifications"]))
        // Denied without a rationale: only the settings screen is left.
        val denied = t.call("FaSystem.requestNotifications")
        assertNull("held until answered", denied.res)
        val req = shadowOf(t.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), req.requestedPermissions)
        shadowOf(t.app).denyPermissions(*req.requestedPermissions)
        // The result is delivered by hand with -1 after the shadow marks the permission denied, so
        // the held call resolves with both flags false.
        t.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(-1))
        t.pump()
        assertEquals(listOf(false, false), denied.res!!.data!!.let { listOf(it["notifications"], it["canRequestNotifications"]) })
        t.grantNotifications()
        assertEquals(true, t.ok("FaSystem.requestNotifications")["notifications"]) // granted: answered at once
    }

    @Test
    fun openShareWindowColourAndBack() {
        val sa = shadowOf(t.activity)
        // The notifications target opens ACTION_APP_NOTIFICATION_SETTINGS for this package and
        // reports app-notifications.
        assertEquals("app-notifications", open("notifications"))
        val settings = sa.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(t.app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // share puts text and url, joined by a newline, in EXTRA_TEXT and the title in
        // EXTRA_SUBJECT, inside a chooser; blank text and url are rejected.
        t.ok("FaSystem.share", """{"title":"T","text":"Hi","url":"u"}""")
        val chooser = sa.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("Hi\nu", "T"), listOf(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_SUBJECT)))
        assertEquals("empty_share", t.err("FaSystem.share", """{"text":" ","url":""}"""))
        // setWindowColor paints both the WebView and the window's decor view.
        t.ok("FaSystem.setWindowColor", """{"color":"#112233"}""")
        val colour = Color.parseColor("#112233")
        assertEquals(colour, shadowOf(t.activity.bridge.webView).backgroundColor)
        assertEquals(colour, (t.activity.window.decorView.background as ColorDrawable).color)
        // Back with no web listener sends the task back.
        t.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(sa.isTaskMovedToBack)
    }

    @Test
    fun openLadderFallbackBadColourAndBackToWeb() {
        // checkActivities(true) makes starts fail for intents nothing resolves, so open reports
        // null when no screen can be found.
        shadowOf(t.app).checkActivities(true)
        assertTrue("nothing can start", t.ok("FaSystem.open", """{"target":"battery"}""").isNull("opened"))
        fun resolvable(intent: Intent) = shadowOf(t.app.packageManager).addResolveInfoForIntent(intent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "S" } })
        // With only app details resolvable, battery and an unknown target both fall back to
        // app-details; once the battery-optimization list resolves, battery prefers it.
        resolvable(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${t.app.packageName}")))
        assertEquals("app-details", open("battery"))
        assertEquals("app-details", open("unknown"))
        resolvable(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        assertEquals("battery-list", open("battery"))
        val webView = t.activity.bridge.webView
        val before = shadowOf(webView).backgroundColor
        // A colour that is not #rrggbb is rejected and the WebView background stays as it was.
        assertEquals("Цвет — #rrggbb", t.err("FaSystem.setWindowColor", """{"color":"tealish"}"""))
        assertEquals(before, shadowOf(webView).backgroundColor)
        // A web listener takes the back button.
        t.activity.bridge.getPlugin("FaSystem").addListener("backButton") {}
        t.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, t.events("FaSystem.backButton").size)
        assertFalse(shadowOf(t.activity).isTaskMovedToBack)
    }

    @Test
    fun launchUrlAppUrlOpenAndNotificationOpen() {
        // The launch intent is given before t is first used, so MainActivity starts with it.
        app = TestApp(view("https://applinks.example/pair"))
        assertEquals("https://applinks.example/pair", t.ok("FaSystem.getLaunchUrl").getString("url"))
        // getLaunchUrl hands out the URL once; the second read has no url key.
        assertFalse("read once", t.ok("FaSystem.getLaunchUrl").has("url"))
        // A new intent carrying an accepted link arrives as an appUrlOpen event.
        t.controller.newIntent(view(invite))
        assertEquals(listOf(invite), t.events("FaSystem.appUrlOpen").map { it.getString("url") })
        // Tapping a notification opens the app with its target.
        Channels.openAppIntent(t.app, 5, """{"screen":"plan"}""")!!.send()
        t.pump()
        val tap = shadowOf(t.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        t.controller.newIntent(tap)
        t.controller.newIntent(tap) // delivered again: not repeated
        assertEquals(listOf("""{"screen":"plan"}"""), t.events("FaSystem.open").map { it.getString("target") })
    }

    @Test
    fun appLinkRulesAndIgnoredLinks() {
        // accepts takes the URL already split into scheme, host, port, user info and path.
        fun accepts(url: String) = Uri.parse(url).let { AppLinkRules.accepts(it.scheme, it.host, it.port, it.userInfo, it.path) }
        listOf("https://applinks.example/pair", "https://applinks.example:443/pair", invite)
            .forEach { assertTrue(it, accepts(it)) }
        // Rejected: http, another host, a non-default port, user info, a trailing slash, no path,
        // and an invite one character too long.
        listOf(
            "http://applinks.example/pair", "https://other.example/pair", "https://applinks.example:8443/pair",
            "https://me@applinks.example/pair", "https://applinks.example/pair/", "https://applinks.example",
            invite + "a",
        ).forEach { assertFalse(it, accepts(it)) }
        // A rejected cold-start link is not offered; a live link replaces a stored one.
        app = TestApp(view("http://applinks.example/pair"))
        assertFalse(t.ok("FaSystem.getLaunchUrl").has("url"))
        t.close()
        app = TestApp(view("https://applinks.example/pair"))
        t.controller.newIntent(view(invite))
        assertFalse(t.ok("FaSystem.getLaunchUrl").has("url"))
        // Launches from recents repeat neither links nor notification opens.
        t.controller.newIntent(view(invite).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY).putExtra("fa-open", "{}"))
        assertEquals(1, t.events("FaSystem.appUrlOpen").size)
        assertTrue(t.events("FaSystem.open").isEmpty())
    }
}
