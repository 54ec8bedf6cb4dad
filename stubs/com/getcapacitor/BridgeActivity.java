/*
 * Stand-in for Capacitor's BridgeActivity, which can't be built here: an Activity that creates the
 * Bridge, whose WebView it shows.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
