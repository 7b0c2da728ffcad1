/*
 * Builds the control screen in code: a scroll view wrapping one vertical column with a title, a
 * status line, five action buttons and help text. From it the user can start or stop WakeService,
 * grant microphone and notification permissions, and ask to exempt the app from battery
 * optimization. The status line reads the "enabled" flag that WakeService writes to the "jonas"
 * preferences. For that reason refresh runs on create, on every resume, and shortly after Start
 * and Stop so it can pick up the service's write.
 */
package com.elrovia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Assigned in onCreate before the first refresh call, and refresh relies on it being non-null.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 64, 48, 48);
        root.setBackgroundColor(Color.parseColor("#020812"));
        // A ScrollView takes a single child, so every other view is added to root instead.
        scrollView.addView(root);

        TextView title = new TextView(this);
        title.setText("JONAS");
        title.setTextSize(44);
        title.setTextColor(Color.parseColor("#00e5ff"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("Jonas AI built by Orbit\nOwner: Alex Morgan, Founder");
        sub.setTextColor(Color.WHITE);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 16, 0, 32);
        root.addView(sub);

        status = new TextView(this);
        status.setTextColor(Color.parseColor("#bfefff"));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 0, 0, 24);
        root.addView(status);

        root.addView(btn("▶  Start Jonas — listen 24/7", v -> startJonas()));
        root.addView(btn("⏹  Stop Jonas", v -> {
            // WakeService's onDestroy is what clears the enabled flag that refresh reads, and it
            // runs after stopService returns, so refresh waits for it as after Start.
            stopService(new Intent(this, WakeService.class));
            new Handler(Looper.getMainLooper()).postDelayed(this::refresh, 800);
        }));
        root.addView(btn("🌐  Open Jonas", v ->
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://jonas.example/")))));
        root.addView(btn("🔋  Allow Jonas to run in background", v -> battery()));
        root.addView(btn("🎤  Microphone permission", v -> askPerms()));

        TextView help = new TextView(this);
        help.setTextColor(Color.parseColor("#d7f4ff"));
        help.setPadding(0, 40, 0, 0);
        help.setTextSize(16);
        help.setText(
                "HOW IT WORKS\n\n" +
                "1. Tap Start Jonas and allow the microphone.\n" +
                "2. Say “Jonas” any time — he answers “Yes Alex.”\n" +
                "3. Say your command, like “open ChatterBoxx” or “write a roofing post.” Jonas opens and does it.\n" +
                "4. Or say it in one breath: “Jonas, open Reel Star.”\n" +
                "5. Stop him any time from the notification — tap Stop Jonas.\n\n" +
                "KEEP HIM AWAKE (important)\n\n" +
                "• Tap the battery button above and allow Jonas to run unrestricted. Android kills background apps to save battery — this stops most of that.\n" +
                "• Samsung: Settings → Battery → Background usage limits → Never sleeping apps → add Jonas.\n" +
                "• Listening all day uses battery. Keep the phone charged when you can.\n" +
                "• If Android still stops him, open Jonas and tap Start again.\n" +
                "• Jonas restarts himself after a phone restart if he was on."
        );
        root.addView(help);

        setContentView(scrollView);
        // Runs on every launch; askPerms does nothing once both permissions are granted.
        askPerms();
        refresh();
    }

    /**
     * Builds a full-width button with fixed text size, colors, padding and 12 px vertical margins,
     * and attaches the given listener; it is used for each of the five actions.
     */
    private Button btn(String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(18);
        b.setTextColor(Color.parseColor("#02131f"));
        b.setBackgroundColor(Color.parseColor("#00e5ff"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 12, 0, 12);
        b.setLayoutParams(params);
        b.setPadding(24, 28, 24, 28);
        b.setOnClickListener(listener);
        return b;
    }

    /**
     * Shows the last state WakeService persisted, not whether the service is actually alive; a
     * missing key reads as off.
     */
    private void refresh() {
        SharedPreferences sp = getSharedPreferences("jonas", MODE_PRIVATE);
        boolean on = sp.getBoolean("enabled", false);
        status.setText(on
                ? "● Jonas is listening — say “Jonas”"
                : "○ Jonas is off — tap Start");
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Collects only the permissions not yet granted, so the system dialog lists just those.
     * POST_NOTIFICATIONS became a runtime permission at API 33, hence the version check; request
     * code 1 has no result handler in this class.
     */
    private void askPerms() {
        ArrayList<String> permissions = new ArrayList<>();

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[0]), 1);
        }
    }

    /**
     * Refuses to start without RECORD_AUDIO, because the service listens through SpeechRecognizer.
     * Nothing resumes the start after the grant, so the user taps Start again.
     */
    private void startJonas() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askPerms();
            Toast.makeText(this, "Allow the microphone, then tap Start again", Toast.LENGTH_LONG).show();
            return;
        }

        startForegroundService(new Intent(this, WakeService.class));
        Toast.makeText(this, "Jonas is listening. Say: Jonas", Toast.LENGTH_LONG).show();
        // The 800 ms delay gives the service time to run onStartCommand and write enabled=true
        // before the status is read again.
        new Handler(Looper.getMainLooper()).postDelayed(this::refresh, 800);
    }

    /**
     * Tries the per-app exemption prompt first; if starting it throws, opens the general
     * battery-optimization settings list instead.
     */
    private void battery() {
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }
}
