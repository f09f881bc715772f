// Stand-in for Capacitor's Android host (BridgeActivity), written for running this app under Robolectric.
package com.getcapacitor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * This class extends ComponentActivity, where Capacitor's BridgeActivity extends
 * AppCompatActivity.
 */
public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        pluginClasses.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView stays empty, with nothing loaded into it, unlike Capacitor's BridgeActivity,
        // which serves the app's web assets in its WebView.
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        List<Plugin> created = new ArrayList<>();
        for (Class<? extends Plugin> cls : pluginClasses) {
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                bridge.addPlugin(plugin);
                created.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create plugin " + cls.getName(), e);
            }
        }
        for (Plugin plugin : created) plugin.load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bridge != null) for (Plugin p : bridge.plugins()) p.handleOnResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null) for (Plugin p : bridge.plugins()) p.handleOnNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bridge != null) for (Plugin p : bridge.plugins()) p.handleOnConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bridge != null) for (Plugin p : bridge.plugins()) p.handleOnDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (bridge != null) bridge.onRequestPermissionsResult(requestCode, grantResults);
    }
}
