package ru.norvirio.lcrmeterdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps whether the headset jack is plugged, from the "state" extra of ACTION_HEADSET_PLUG (1 = plugged).
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    public boolean headsetPlug;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, so an intent without "state" counts as unplugged, as does
        // any value other than 1.
        headsetPlug = intent.getIntExtra("state", 0) == 1;
    }
}
