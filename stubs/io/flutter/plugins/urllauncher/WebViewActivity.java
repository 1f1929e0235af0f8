package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

import app.nfcreader.SystemEventReceiver;

/**
 * Stand-in for the web view activity of Flutter's URL launcher plug-in: it only listens for the
 * "close action" broadcast while it lives.
 */
public class WebViewActivity extends Activity {
    private SystemEventReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeReceiver = new SystemEventReceiver(this, 4);
        registerReceiver(closeReceiver, new IntentFilter("close action"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
