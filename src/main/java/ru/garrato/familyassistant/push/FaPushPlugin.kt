/*
 * Exposes push controls to the Capacitor web layer as the FaPush plugin. Each call is forwarded to
 * PushControl, FcmRegistration or NativeSession. On load the plugin relays PushControl events to
 * JavaScript and starts push if it is enabled. Resume repeats that start, and destroy replaces the
 * listener with null. start, stop, status and syncFcm all resolve with the same snapshot built by
 * the private status().
 */
package ru.garrato.familyassistant.push

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FaPush")
class FaPushPlugin : Plugin() {
    override fun load() {
        // Each event's JSON data is converted into a JSObject before it goes to notifyListeners.
        PushControl.listener = { event, data -> notifyListeners(event, JSObject.fromJSONObject(data)) }
        // The second argument names the trigger: app_start here, app_resume on resume.
        PushControl.startIfEnabled(context, "app_start")
    }

    override fun handleOnResume() {
        PushControl.startIfEnabled(context, "app_resume")
    }

    override fun handleOnDestroy() {
        PushControl.listener = null
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val baseUrl = call.getString("baseUrl")
        val token = call.getString("token")
        // baseUrl and token are checked before identity, so a call missing every field is rejected
        // with the baseUrl message.
        if (baseUrl.isNullOrBlank() || token.isNullOrBlank()) {
            call.reject("Нужны baseUrl и token")
            return
        }
        val userId = call.getString("userId")
        val deviceId = call.getString("deviceId")
        if (userId.isNullOrBlank() || deviceId.isNullOrBlank()) {
            call.reject("identity_required")
            return
        }
        try {
            PushControl.enable(
                context, baseUrl, token,
                userId, deviceId,
            )
            call.resolve(status())
        } catch (error: IllegalStateException) {
            call.reject(error.message ?: "session_write_failed")
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        PushControl.disable(context)
        call.resolve(status())
    }

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(status())
    }

    @PluginMethod
    fun syncFcm(call: PluginCall) {
        try {
            // Unlike start, nothing is validated here. A missing baseUrl becomes an empty string,
            // and the other values are passed as they are, possibly null.
            FcmRegistration.bind(
                context, call.getString("baseUrl") ?: "",
                call.getString("token"),
                call.getString("userId"),
                call.getString("deviceId"),
            )
            call.resolve(status())
        } catch (error: RuntimeException) {
            call.reject(error.message ?: "session_write_failed")
        }
    }

    @PluginMethod
    fun clearSession(call: PluginCall) {
        try {
            NativeSession.clear(context)
            call.resolve()
        } catch (error: RuntimeException) {
            call.reject(error.message ?: "session_clear_failed")
        }
    }

    @PluginMethod
    fun sessionState(call: PluginCall) {
        try {
            call.resolve(JSObject.fromJSONObject(NativeSession.state(context)))
        } catch (error: RuntimeException) {
            call.reject(error.message ?: "session_clear_failed")
        }
    }

    @PluginMethod
    fun journal(call: PluginCall) {
        // Перед выдачей журнала сверяется шторка уведомлений.
        FcmRegistration.collectShade(context)
        // The journal is returned as a JSON array under the key items.
        call.resolve(JSObject().put("items", PushControl.journal(context).toJsonArray()))
    }

    @PluginMethod
    fun clearJournal(call: PluginCall) {
        PushControl.journal(context).clear()
        call.resolve()
    }

    private fun status(): JSObject {
        // enabled, running and fcm are put over the state object, so they override any keys of the
        // same name in it.
        val data = JSObject.fromJSONObject(PushControl.state())
        data.put("enabled", PushControl.isEnabled(context))
        data.put("running", PushControl.running)
        data.put("fcm", FcmRegistration.status(context))
        return data
    }
}
