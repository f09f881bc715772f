// Stand-in for Capacitor's Android host (Plugin base class), written for running this app under Robolectric.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {
    public interface Listener {
        void onEvent(JSObject data);
    }

    Bridge bridge;
    private final Map<String, List<Listener>> listeners = new HashMap<>();
    private final Map<String, JSObject> retained = new HashMap<>();
    /**
     * Denials are held only in this in-memory set, so a new plugin object reports PROMPT for an
     * alias that was denied before, whereas Capacitor records permission states in shared
     * preferences.
     */
    private final Set<String> deniedAliases = new HashSet<>();

    public Bridge getBridge() {
        return bridge;
    }

    public ComponentActivity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getContext();
    }

    String pluginName() {
        CapacitorPlugin info = getClass().getAnnotation(CapacitorPlugin.class);
        return info == null || info.name().isEmpty() ? getClass().getSimpleName() : info.name();
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnNewIntent(Intent intent) {}

    protected void handleOnConfigurationChanged(Configuration newConfig) {}

    protected void handleOnDestroy() {}

    public void addListener(String eventName, Listener listener) {
        JSObject pending;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
            pending = retained.remove(eventName);
        }
        if (pending != null) listener.onEvent(pending);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        Bridge.EventSink sink = Bridge.eventSink;
        if (sink != null) sink.onEvent(pluginName(), eventName, data);
        List<Listener> targets;
        synchronized (this) {
            List<Listener> list = listeners.get(eventName);
            if (list == null || list.isEmpty()) {
                // Only the latest retained event per name survives, because put replaces an
                // earlier one, whereas Capacitor keeps every retained event and hands them all to
                // the first listener.
                if (retainUntilConsumed) retained.put(eventName, data);
                return;
            }
            targets = new ArrayList<>(list);
        }
        for (Listener l : targets) l.onEvent(data);
    }

    protected synchronized boolean hasListeners(String eventName) {
        List<Listener> list = listeners.get(eventName);
        return list != null && !list.isEmpty();
    }

    String[] permissionStrings(String alias) {
        CapacitorPlugin info = getClass().getAnnotation(CapacitorPlugin.class);
        if (info != null) {
            for (Permission p : info.permissions()) {
                if (p.alias().equals(alias)) return p.strings();
            }
        }
        return new String[0];
    }

    private boolean granted(String[] strings) {
        for (String s : strings) {
            if (ContextCompat.checkSelfPermission(getContext(), s) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public PermissionState getPermissionState(String alias) {
        String[] strings = permissionStrings(alias);
        if (granted(strings)) return PermissionState.GRANTED;
        synchronized (this) {
            if (!deniedAliases.contains(alias)) return PermissionState.PROMPT;
        }
        ComponentActivity activity = getActivity();
        for (String s : strings) {
            if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, s)) {
                return PermissionState.PROMPT_WITH_RATIONALE;
            }
        }
        return PermissionState.DENIED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        String[] strings = permissionStrings(alias);
        if (granted(strings)) {
            bridge.invokePermissionCallback(this, callbackName, call);
            return;
        }
        bridge.requestPermissions(this, alias, strings, call, callbackName);
    }

    void onPermissionResult(String alias, boolean allGranted) {
        synchronized (this) {
            if (allGranted) deniedAliases.remove(alias);
            else deniedAliases.add(alias);
        }
    }
}
