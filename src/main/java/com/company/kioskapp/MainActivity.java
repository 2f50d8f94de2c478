/*
 * Capacitor host activity that registers the Masung and SCK printer plugins before
 * BridgeActivity.onCreate sets up its bridge.
 */
package com.company.kioskapp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MasungPrinterPlugin.class);
        registerPlugin(SCKPrinterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
