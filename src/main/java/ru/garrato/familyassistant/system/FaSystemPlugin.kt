/*
 * Exposes a Capacitor plugin that lets the web layer read device and permission state, keep an
 * encrypted auth token, open settings screens, share text, minimize the task and tint the window
 * background. Launch intents come in through load and handleOnNewIntent. A fa-open extra becomes
 * an "open" event. An accepted VIEW link either waits in launchUrl for getLaunchUrl or is pushed
 * as "appUrlOpen". Both are stripped from the intent, so a redelivered intent does not repeat
 * them. status() rebuilds the permission snapshot after each notification request, and a stored
 * window colour is reapplied on configuration changes.
 */
package ru.garrato.familyassistant.system

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.OnBackPressedCallback
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import org.json.JSONObject
import ru.garrato.familyassistant.BuildConfig
import ru.garrato.familyassistant.alarms.Alarms
import ru.garrato.familyassistant.alarms.Calibration
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.push.KeystoreCipher
import ru.garrato.familyassistant.push.NativeSession
import ru.garrato.familyassistant.util.JsonList

// Мост к нативным системным возможностям: статус разрешений, экраны настроек,
// шеринг, сворачивание в фон, ссылки и открытия из уведомлений, цвет фона окна.
@CapacitorPlugin(
    name = "FaSystem",
    permissions = [Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])],
)
/**
 * The "notifications" alias declared in the annotation is the name that getPermissionState and
 * requestPermissionForAlias look up, and it maps to POST_NOTIFICATIONS.
 */
class FaSystemPlugin : Plugin() {
    /**
     * Built on the first token call, so load never touches the prefs file or the cipher; the reset
     * lambda runs only when clear is called with reset true, after the prefs have been wiped.
     */
    private val authTokens by lazy {
        WebAuthTokenStore(
            context.getSharedPreferences(WebAuthTokenStore.PREFS, Context.MODE_PRIVATE),
            KeystoreCipher,
        ) {
            // Сброс ключа: заодно очищается нативная сессия.
            KeystoreCipher.reset()
            NativeSession.clear(context)
        }
    }
    /**
     * Stays null until setWindowColor parses a colour; handleOnConfigurationChanged reapplies it
     * only when it is non-null.
     */
    private var windowColor: Int? = null
    // Back: если веб слушает — отдаём событие ему, иначе сворачиваем приложение.
    private val backCallback = object : OnBackPressedCallback(true) {
        // hasListeners is checked at each press, so adding or removing the JS listener switches
        // behaviour without re-registering; moveTaskToBack(true) sends the whole task back instead
        // of finishing the activity.
        override fun handleOnBackPressed() {
            if (hasListeners(BACK_EVENT)) {
                notifyListeners(BACK_EVENT, JSObject())
                return
            }
            activity?.moveTaskToBack(true)
        }
    }

    override fun load() {
        // Order matters on the same intent: deliverOpen strips the fa-open extra, then
        // takeAppLinkUrl nulls intent.data, so neither is seen again if this intent is delivered
        // once more.
        deliverOpen(activity?.intent)
        // Ссылка холодного старта сохраняется, веб забирает её через getLaunchUrl.
        launchUrl = takeAppLinkUrl(activity?.intent)
        // Registered with the activity as lifecycle owner, so the callback is dropped when that
        // activity is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(activity!!, backCallback)
    }

    // Новый intent: доставить открытие из уведомления и ссылку.
    override fun handleOnNewIntent(intent: Intent) {
        // The same extraction as in load, except that an accepted link is emitted live instead of
        // being stored.
        super.handleOnNewIntent(intent)
        deliverOpen(intent)
        takeAppLinkUrl(intent)?.let { url ->
            launchUrl = null // живой appUrlOpen — второй getLaunchUrl не должен повторить ту же ссылку
            // The trailing true keeps the event for a listener that subscribes later, for example
            // while the web layer is still loading.
            notifyListeners("appUrlOpen", JSObject().put("url", url), true)
        }
    }
    /**
     * Set only in load; cleared both by getLaunchUrl and by any later accepted link.
     */
    private var launchUrl: String? = null // холодный launch-URL для забора из React (см. getLaunchUrl)

    // Потребляет intent при успехе — второй не отскочит лишним appUrlOpen.
    // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY (intent из истории задач) не принимаем.
    private fun takeAppLinkUrl(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null
        // Example: an accepted VIEW intent returns its data string and is left with null data, so
        // a second call on that intent stops here and returns null.
        val data = intent.data ?: return null
        return if (AppLinkRules.accepts(data.scheme, data.host, data.port, data.userInfo, data.path)) {
            intent.data = null
            data.toString()
        } else null
    }

    @PluginMethod
    fun getLaunchUrl(call: PluginCall) {
        val out = JSObject()
        launchUrl?.let { out.put("url", it) }
        // Read-once: the link is returned a single time, and later calls, or a start with no link,
        // resolve an empty object.
        launchUrl = null
        call.resolve(out)
    }

    private fun deliverOpen(intent: Intent?) {
        if (intent == null) return
        // Intents without a string fa-open extra return silently and emit nothing.
        val target = intent.getStringExtra(Channels.EXTRA_OPEN) ?: return
        // Прочитали → убрать: повторная доставка дубля не отдаст.
        intent.removeExtra(Channels.EXTRA_OPEN)
        // Запуск из истории задач событие не шлёт.
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return
        // Retained like appUrlOpen, so a notification tap is not lost before the web side
        // subscribes.
        notifyListeners("open", JSObject().put("target", target), true)
    }

    override fun handleOnResume() {
        // Sent on every resume with an empty payload and not retained, so only listeners present
        // at that moment receive it.
        notifyListeners("resume", JSObject())
    }

    @PluginMethod
    fun info(call: PluginCall) {
        // Any exception while reading DEVICE_NAME is swallowed and yields null, which is then
        // reported as an empty deviceName.
        val settingsName = try {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        } catch (_: Exception) {
            null
        }
        val maker = Build.MANUFACTURER.orEmpty()
        // transsion — прошивка Transsion, признаётся по производителю или бренду.
        val transsion = Firmware.isTranssion(maker, Build.BRAND)
        // nativeApi, versionName and versionCode come from BuildConfig and are not read from the
        // installed package.
        call.resolve(
            JSObject()
                .put("manufacturer", maker)
                .put("brand", Build.BRAND.orEmpty())
                .put("model", Build.MODEL.orEmpty())
                .put("deviceName", settingsName.orEmpty())
                .put("androidVersion", Build.VERSION.RELEASE.orEmpty())
                .put("sdk", Build.VERSION.SDK_INT)
                .put("nativeApi", BuildConfig.NATIVE_API)
                .put("versionName", BuildConfig.VERSION_NAME)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("build", Build.DISPLAY.orEmpty())
                .put("transsion", transsion),
        )
    }

    // Токен веб-авторизации в зашифрованном хранилище.
    @PluginMethod
    fun getAuthToken(call: PluginCall) {
        try {
            // A missing token resolves as JSON null instead of dropping the key; any failure to
            // read or open the sealed value becomes a reject with a fixed code.
            call.resolve(JSObject().put("token", authTokens.get() ?: JSONObject.NULL))
        } catch (_: Exception) {
            call.reject("auth_token_unavailable", "auth_token_unavailable")
        }
    }

    @PluginMethod
    fun setAuthToken(call: PluginCall) {
        val token = call.getString("token")
        // Blank or missing tokens are rejected here, before the store, which would otherwise throw
        // on the same check.
        if (token.isNullOrBlank()) {
            call.reject("invalid_auth_token", "invalid_auth_token")
            return
        }
        try {
            authTokens.set(token)
            call.resolve()
        } catch (_: Exception) {
            call.reject("auth_token_unavailable", "auth_token_unavailable")
        }
    }

    // resetKey = true дополнительно сбрасывает Keystore-ключ.
    @PluginMethod
    fun clearAuthToken(call: PluginCall) {
        try {
            // Serialized with other code that synchronizes on JsonList.LOCK; a missing resetKey
            // defaults to false, which keeps the Keystore key.
            synchronized(JsonList.LOCK) { authTokens.clear(call.getBoolean("resetKey", false) == true) }
            call.resolve()
        } catch (_: Exception) {
            call.reject("auth_token_unavailable", "auth_token_unavailable")
        }
    }

    // Статус разрешений для UI. backgroundRestricted на API < 28 всегда false.
    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(status())
    }

    private fun status(): JSObject {
        val powerManager = context.getSystemService(PowerManager::class.java)
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // batteryUnrestricted needs both conditions. Example: exempt but background-restricted
        // gives batteryUnrestricted false and backgroundRestricted true.
        val batteryExempted = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
        val backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            activityManager?.isBackgroundRestricted == true
        // Both ensure calls run on every status request, before any channel state is read.
        Channels.ensure(context)
        Calibration.ensure(context, "permission")
        return JSObject()
            .put("notifications", Channels.canPost(context, Channels.REMINDERS))
            .put("canRequestNotifications", canRequestNotifications())
            .put("eventsChannel", Channels.canPost(context, Channels.EVENTS))
            .put("exactAlarms", Alarms.canExact(context))
            .put("batteryUnrestricted", batteryExempted && !backgroundRestricted)
            .put("backgroundRestricted", backgroundRestricted)
    }

    // true — можно показать системный диалог (ещё не спрашивали или OS
    // разрешает переспросить); false — остаётся только экран настроек.
    private fun canRequestNotifications(): Boolean {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is no dialog to
        // offer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (getPermissionState("notifications") == PermissionState.GRANTED) return false
        val asked = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(ASKED_KEY, false)
        // Trace: never asked gives true; asked, with rationale true after one denial, gives true;
        // asked, with rationale false, gives false.
        return !asked || activity?.shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS,
        ) == true
    }

    // Статус в JS приходит после ответа на диалог (@PermissionCallback).
    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // ASKED_KEY is written before the request so that canRequestNotifications can tell a
            // first prompt from a repeat; apply writes it asynchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(ASKED_KEY, true).apply()
            // The call is held and resolved later in notificationsResult.
            requestPermissionForAlias("notifications", call, "notificationsResult")
            return
        }
        // On an older API, or when the permission is already granted, the call resolves at once
        // with the current status.
        call.resolve(status())
    }

    /**
     * Capacitor finds this callback by the name string passed to requestPermissionForAlias, so
     * renaming it needs both places changed.
     */
    @PermissionCallback
    private fun notificationsResult(call: PluginCall) {
        call.resolve(status())
    }

    // Ладдер кнопки: конкретное разрешение → общий список → карточка приложения.
    // Открывается первый экран, который удалось запустить.
    @PluginMethod
    fun open(call: PluginCall) {
        // An unknown or missing target adds nothing specific and ends with app-details only.
        val target = call.getString("target") ?: "app"
        val pkg = context.packageName
        // Each entry pairs the id reported back to JS with an intent; app-details is appended last
        // for every target as the final fallback. Example: battery while already exempt tries
        // battery-list, then app-details.
        val intents = buildList {
            when (target) {
                "battery" -> {
                    val power = context.getSystemService(PowerManager::class.java)
                    // The direct exemption request is added only when the app is not yet exempt or
                    // PowerManager is unavailable.
                    if (power == null || !power.isIgnoringBatteryOptimizations(pkg)) add(
                        "battery-request" to Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$pkg"),
                        ),
                    )
                    add("battery-list" to Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
                "autostart" -> {
                    // Explicit components are tried in list order, followed by the vendor
                    // package's launch intent if one exists.
                    TRANSSION_AUTOSTART.forEach { (id, cls) -> add(id to Intent().setComponent(ComponentName("com.transsion.phonemaster", cls))) }
                    context.packageManager.getLaunchIntentForPackage("com.transsion.phonemaster")?.let { add("phonemaster" to it) }
                }
                "lockScreen" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) add(
                    "app-notifications" to Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg),
                )
                "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) add(
                    "app-notifications" to Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg),
                )
                "exactAlarms" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(
                    "exact-alarms" to Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:$pkg"),
                    ),
                )
            }
            add(
                "app-details" to Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$pkg"),
                ),
            )
        }
        val act = activity
        for ((id, intent) in intents) {
            // NEW_TASK lets the same intent start from the application context when no activity is
            // attached.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // A failed start, such as ActivityNotFoundException, falls through to the next
                // candidate; the first success resolves with its id.
                if (act != null) act.startActivity(intent) else context.startActivity(intent)
                call.resolve(JSObject().put("opened", id))
                return
            } catch (_: Exception) {}
        }
        // No candidate started, so opened is null.
        call.resolve(JSObject().put("opened", JSONObject.NULL))
    }

    // Свернуть приложение в фон, как при Android-back.
    @PluginMethod
    fun minimize(call: PluginCall) {
        // With no activity the call is rejected; otherwise the move runs on the UI thread and the
        // call resolves after it.
        val act = activity ?: return call.reject("no_activity", "no_activity")
        act.runOnUiThread {
            act.moveTaskToBack(true)
            call.resolve()
        }
    }

    @PluginMethod
    fun share(call: PluginCall) {
        val title = call.getString("title")?.takeIf { it.isNotBlank() }
        // Blank parts are dropped before joining. Example: text "Hi" and url "u" give "Hi\nu"; url
        // alone gives "u"; both blank are rejected.
        val body = listOfNotNull(
            call.getString("text")?.takeIf { it.isNotBlank() },
            call.getString("url")?.takeIf { it.isNotBlank() },
        ).joinToString("\n")
        if (body.isEmpty()) return call.reject("empty_share", "empty_share")
        val sendTarget = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
            .apply {
                if (title != null) putExtra(Intent.EXTRA_SUBJECT, title)
                if (title != null) putExtra(Intent.EXTRA_TITLE, title)
            }
        // The title is also the chooser caption, and createChooser accepts it as null.
        val chooser = Intent.createChooser(sendTarget, title)
        try {
            // With an activity, the chooser starts from it without NEW_TASK; otherwise it starts
            // from the application context with NEW_TASK added.
            activity?.startActivity(chooser) ?: context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            call.resolve()
        } catch (_: Exception) {
            call.reject("share_unavailable", "share_unavailable")
        }
    }

    // Цвет фона окна и WebView под тему веб-части; при смене конфигурации применяется заново.
    @PluginMethod
    fun setWindowColor(call: PluginCall) {
        val color = try {
            // parseColor accepts #RRGGBB, #AARRGGBB and named colours, and throws
            // IllegalArgumentException for unknown names, StringIndexOutOfBoundsException for "".
            Color.parseColor(call.getString("color") ?: "")
        } catch (e: RuntimeException) {
            return call.reject("Цвет — #rrggbb")
        }
        // Stored before it is applied, so a configuration change that arrives during the UI post
        // still restores it.
        windowColor = color
        activity.runOnUiThread {
            applyWindowColor(color)
            call.resolve()
        }
    }

    override fun handleOnConfigurationChanged(newConfig: Configuration) {
        super.handleOnConfigurationChanged(newConfig)
        // post defers the repaint until the decor view's next message pass, after the
        // configuration change has been handled.
        windowColor?.let { color ->
            activity.window.decorView.post { applyWindowColor(color) }
        }
    }

    /**
     * Both the window and the WebView are painted, so the area behind the page and the page's own
     * background match.
     */
    private fun applyWindowColor(color: Int) {
        activity.window.decorView.setBackgroundColor(color)
        bridge?.webView?.setBackgroundColor(color)
    }

    companion object {
        /**
         * Kept apart from WebAuthTokenStore.PREFS, because clear wipes that whole file; ASKED_KEY
         * survives a token clear.
         */
        private const val PREFS = "fa_system"
        /**
         * This is the event name the web side subscribes to; its presence switches back handling
         * from minimizing to forwarding.
         */
        private const val BACK_EVENT = "backButton"
        // notificationsAsked — системный диалог уведомлений уже показывали.
        private const val ASKED_KEY = "notificationsAsked"
        // Экраны автозапуска PhoneMaster (Transsion), пробуются по порядку.
        private val TRANSSION_AUTOSTART = listOf(
            "autostart" to "com.cyin.himgr.autostart.AutoStartActivity",
            "startup-list" to "com.cyin.himgr.startup.view.StartupAppListActivity",
            "app-launch" to "com.cyin.himgr.applicationmanager.view.activities.AppLaunchManagementActivity",
        )
    }
}
