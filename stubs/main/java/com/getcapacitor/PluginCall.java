// Stand-in for Capacitor's Android host (PluginCall), written for running this app under Robolectric.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    public interface ResultCallback {
        void onResult(boolean ok, JSObject data, String error, String code);
    }

    private final JSObject data;
    private final ResultCallback callback;

    /**
     * Results go straight to the given callback, while Capacitor's PluginCall is built from the
     * bridge's message handler and sends results back to the web view.
     */
    public PluginCall(JSObject data, ResultCallback callback) {
        this.data = data == null ? new JSObject() : data;
        this.callback = callback;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return data.getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSONArray getArray(String name) {
        Object value = data.opt(name);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONObject)) return null;
        try {
            return JSObject.fromJSONObject((JSONObject) value);
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.onResult(true, result == null ? new JSObject() : result, null, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        callback.onResult(false, null, message, code);
    }
}
