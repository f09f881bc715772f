// Test harness: starts MainActivity as the console session does, calls plugin methods through the
// bridge, runs started/stopped services and records every plugin event.
package ru.garrato.familyassistant

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.garrato.familyassistant.stubs.AndroidKeyStoreProvider
import ru.garrato.familyassistant.stubs.PushServerStandIn

/**
 * Initialisers run in textual order. The keystore provider and event sink are installed before
 * controller calls setup(), so events fired during startup are recorded. The second init pumps
 * only after the activity exists.
 */
class TestApp(intent: Intent? = null) {
    /**
     * Outcome of one call: ok with its data, or not ok with the error text.
     */
    class Res(val ok: Boolean, val data: JSObject?, val error: String?)
    /**
     * res is written by the call's completion callback and read by the test; it stays null while
     * the plugin holds the call.
     */
    class Pending { @Volatile var res: Res? = null }

    /**
     * Each event is stored as "Plugin.event" with its payload, in arrival order; copy-on-write
     * lets appends happen while a test iterates.
     */
    val events = CopyOnWriteArrayList<Pair<String, JSObject>>()
    /**
     * Live service controllers keyed by class name; insertion order is kept, so close destroys
     * them in the order they were first started.
     */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    val app: Application = RuntimeEnvironment.getApplication()

    init {
        AndroidKeyStoreProvider.install()
        // The sink is assigned on Bridge itself, so the most recently constructed TestApp receives
        // all events.
        Bridge.eventSink = Bridge.EventSink { plugin, event, data -> events += "$plugin.$event" to data }
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * plugins are loaded before any call.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()

    /**
     * Drains work queued by startup, including any service the activity started.
     */
    init { pump() }

    /** A call as the web page makes it; its result may come later (held calls). */
    fun call(target: String, json: String = "{}"): Pending {
        // target must be "Plugin.method": with no dot the destructuring throws, and anything after
        // a second dot is ignored.
        val (plugin, method) = target.split('.')
        val p = Pending()
        // The callback fills p.res whenever the plugin resolves or rejects. Pumping afterwards
        // lets main-looper work finish, so synchronous answers are present on return, while held
        // calls still leave res null.
        activity.bridge.callPluginMethod(plugin, method, PluginCall(JSObject(json)) { ok, d, e, _ -> p.res = Res(ok, d, e) })
        pump()
        return p
    }

    fun ok(target: String, json: String = "{}"): JSObject {
        val r = call(target, json).res
        // A missing result counts as a failure, and the message shows the error text.
        assertTrue("$target $json -> ${r?.error}", r?.ok == true)
        return r!!.data!!
    }

    fun err(target: String, json: String = "{}"): String {
        val r = call(target, json).res
        // The `?: true` makes a missing result fail too, so a held call never passes as a
        // rejection.
        assertFalse("$target $json should reject", r?.ok ?: true)
        return r!!.error!!
    }

    fun events(name: String) = events.filter { it.first == name }.map { it.second }

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Shown notifications other than the service's own connection line. */
    val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    fun shown() = nm.activeNotifications
        .filter { it.notification.channelId != "connection" }

    /**
     * Reads FaPush.journal through the bridge and unpacks its items in order; fails the test if
     * the call rejects.
     */
    fun journal(): List<JSONObject> = ok("FaPush.journal").getJSONArray("items").let { a -> (0 until a.length()).map(a::getJSONObject) }

    /**
     * Only services handled by pump are tracked, so a service started elsewhere counts as running
     * only after the next pump.
     */
    fun running(cls: Class<*>) = services.containsKey(cls.name)

    /** The system kills a running service. */
    fun kill(cls: Class<*>) = services.remove(cls.name)?.destroy()

    /** What Android would run next: main-looper work, stopped and started services. */
    fun pump() {
        // Runs up to 20 rounds because each round's idle, stops and starts can queue more work. It
        // returns early once a round finds nothing new and otherwise stops silently after the
        // twentieth.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            var more = false
            while (true) {
                // Stops are drained before starts, so a stop followed by a start in the same round
                // ends with a fresh instance.
                val stopped = shadowOf(app).nextStoppedService ?: break
                more = true
                services.remove(stopped.component!!.className)?.destroy()
            }
            while (true) {
                val started = shadowOf(app).nextStartedService ?: break
                more = true
                @Suppress("UNCHECKED_CAST")
                val sc = services.getOrPut(started.component!!.className) {
                    Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create()
                }
                // Every delivery passes flags 0 and startId 1.
                sc.withIntent(started).startCommand(0, 1)
            }
            for ((name, sc) in services.entries.toList()) {
                // stopSelf does not reach the stopped-service queue, so self-stopped services are
                // found and destroyed here.
                if (shadowOf(sc.get()).isStoppedBySelf) { more = true; services.remove(name)?.destroy() }
            }
            if (!more) return
        }
    }

    /** Waits in real time (the app's clock is Robolectric's) while pumping; fails after ~ms. */
    fun until(what: String, ms: Int = 8000, cond: () -> Boolean) {
        // Makes ms / 50 attempts with a real 50 ms sleep between them and checks the condition
        // after each pump, so work on other threads gets real time to progress.
        repeat(ms / 50) {
            pump()
            if (cond()) return
            TimeUnit.MILLISECONDS.sleep(50)
        }
        fail("timed out: $what")
    }

    fun close() {
        // Services are destroyed first, then the activity is paused, stopped and destroyed.
        services.values.toList().forEach { it.destroy() }
        services.clear()
        controller.pause().stop().destroy()
    }

    companion object {
        /**
         * Starts the server, registers each (user, token) pair and returns the server together
         * with its base URL.
         */
        fun server(vararg users: Pair<String, String>): Pair<PushServerStandIn, String> {
            val s = PushServerStandIn()
            val url = s.start()
            users.forEach { s.addUser(it.first, it.second) }
            return s to url
        }

        /**
         * Builds the FaPush.start payload; the defaults match the first user, token and device the
         * server helpers use.
         */
        fun session(url: String, token: String = "tok1", user: String = "u1", device: String = "d1") =
            JSONObject().put("baseUrl", url).put("token", token).put("userId", user).put("deviceId", device).toString()
    }
}
