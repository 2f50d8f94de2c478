// Stand-in for Capacitor's BridgeActivity. The real bridge runs the page's JavaScript in a
// WebView; here a call arrives as plug-in name, method name and JSON options. Plug-ins registered
// before onCreate are created from their @CapacitorPlugin name, handed this activity and loaded.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setActivity(this);
                plugin.load();
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + pluginClass.getName(), e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }

    /** Calls a @PluginMethod with JSON options and waits up to timeoutMs for its answer. */
    public PluginCall callPlugin(String pluginName, String methodName, String options, long timeoutMs)
            throws Exception {
        PluginCall call = new PluginCall(new JSObject(options));
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return call;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + " has no method " + methodName);
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        }
        call.await(timeoutMs);
        return call;
    }
}
