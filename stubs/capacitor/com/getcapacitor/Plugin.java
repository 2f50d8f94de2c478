// Stand-in for Capacitor's Plugin base class: the bridge hands it the activity, then loads it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    private Activity activity;

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
