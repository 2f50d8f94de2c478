// Stand-in for Capacitor's PluginCall: the options of one call from the page and its one answer,
// resolve or reject, which may come from any thread.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final JSObject data;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile JSObject resolved;
    private volatile String rejected;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.isNull(name) ? null : data.optString(name);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve(JSObject result) {
        resolved = result;
        answered.countDown();
    }

    public void reject(String message) {
        rejected = message;
        answered.countDown();
    }

    /** Waits for the plug-in's answer; false when none came in time. */
    public boolean await(long timeoutMs) throws InterruptedException {
        return answered.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public JSObject getResolved() {
        return resolved;
    }

    public String getRejected() {
        return rejected;
    }

    @Override
    public String toString() {
        if (resolved != null) return "resolve " + resolved;
        return rejected != null ? "reject " + rejected : "no answer";
    }
}
