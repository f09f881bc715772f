// Stand-in for Capacitor's Android host (JSObject), written for running this app under Robolectric.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        return obj == null ? new JSObject() : new JSObject(obj.toString());
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        // A non-string value such as the number 5 gives the default here, while Capacitor's
        // JSObject reads through JSONObject.getString, which coerces it to "5".
        Object value = opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putAny(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return putAny(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putAny(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putAny(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return putAny(key, value);
    }

    private JSObject putAny(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
