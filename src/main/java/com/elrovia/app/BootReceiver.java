/*
 * Starts WakeService as a foreground service on any broadcast it receives, but only when the
 * "enabled" flag that WakeService keeps in shared preferences is true; a failure to start is
 * swallowed.
 */
package com.elrovia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = context.getSharedPreferences("jonas", Context.MODE_PRIVATE);

        if (sp.getBoolean("enabled", false)) {
            try {
                context.startForegroundService(new Intent(context, WakeService.class));
            } catch (Exception ignored) {}
        }
    }
}
