// Stand-in for Capacitor's Android host (Bridge), written for running this app under Robolectric.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bridge {
    public interface EventSink {
        void onEvent(String pluginName, String event, JSObject data);
    }

    /** Receives every notifyListeners of every plugin. */
    public static volatile EventSink eventSink;

    private final ComponentActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, PendingPermission> pending = new HashMap<>();
    private int nextRequestCode = 9000;

    private static final class PendingPermission {
        final Plugin plugin;
        final String alias;
        final PluginCall call;
        final String callbackName;

        PendingPermission(Plugin plugin, String alias, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.alias = alias;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    Bridge(ComponentActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    void addPlugin(Plugin plugin) {
        plugin.bridge = this;
        plugins.put(plugin.pluginName(), plugin);
    }

    Iterable<Plugin> plugins() {
        return plugins.values();
    }

    public WebView getWebView() {
        return webView;
    }

    public ComponentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * The method runs at once on the caller's thread, while Capacitor's Bridge posts plugin calls
     * to its own background thread.
     */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        Method target = null;
        if (plugin != null) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)
                        && m.getParameterCount() == 1 && m.getParameterTypes()[0] == PluginCall.class) {
                    target = m;
                    break;
                }
            }
        }
        if (target == null) {
            call.reject("not implemented");
            return;
        }
        try {
            target.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Permissions go through numbered request codes from 9000 and the activity's
     * onRequestPermissionsResult, where Capacitor's plugins use an activity-result launcher.
     */
    void requestPermissions(Plugin plugin, String alias, String[] strings, PluginCall call, String callbackName) {
        int code;
        synchronized (pending) {
            code = nextRequestCode++;
            pending.put(code, new PendingPermission(plugin, alias, call, callbackName));
        }
        ActivityCompat.requestPermissions(activity, strings, code);
    }

    boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        PendingPermission p;
        synchronized (pending) {
            p = pending.remove(requestCode);
        }
        if (p == null) return false;
        boolean all = true;
        for (int r : grantResults) all &= r == PackageManager.PERMISSION_GRANTED;
        p.plugin.onPermissionResult(p.alias, all && grantResults.length > 0);
        invokePermissionCallback(p.plugin, p.callbackName, p.call);
        return true;
    }

    void invokePermissionCallback(Plugin plugin, String callbackName, PluginCall call) {
        // The callback is found by name alone through the class chain, private methods included,
        // with no check for @PermissionCallback, which Capacitor requires on permission callbacks.
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(callbackName, PluginCall.class);
                m.setAccessible(true);
                m.invoke(plugin, call);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause().getMessage()));
                return;
            } catch (IllegalAccessException e) {
                call.reject(String.valueOf(e.getMessage()));
                return;
            }
        }
        call.reject("No permission callback " + callbackName);
    }
}
