/*
 * Robolectric tests that launch MainActivity through the package's launch intent and reach its
 * widgets by position: the content view's first child is a root whose first child is a column
 * holding the title, the status text at index 2 and buttons from index 3 on. Tests press buttons
 * by index and check the status text, toasts, requested permissions, and started or stopped
 * services and activities. The boolean "enabled" in the "jonas" preferences file links the pieces:
 * the status line follows it, and a boot broadcast starts WakeService only when it is true.
 */
package com.elrovia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // Reassigned before every test, so each test reads and writes the application of its own
        // fresh Robolectric environment.
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity launch() {
        // The launcher intent gives the activity the same intent it gets from the home screen;
        // setup() takes it through create, start and resume before the instance is returned.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage("com.elrovia.app"));
        return c.setup().get();
    }

    private ViewGroup root(MainActivity a) {
        // The first child of the content frame is the layout root the activity set; the helpers
        // below depend on this nesting and break if the layout gains or loses a level.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ViewGroup column(MainActivity a) {
        return (ViewGroup) root(a).getChildAt(0);
    }

    private String status(MainActivity a) {
        // Index 2 of the column is the status line, after the title at index 0.
        return ((TextView) column(a).getChildAt(2)).getText().toString();
    }

    private void click(MainActivity a, int button) {
        // Buttons start at column index 3, so index 0 is Start, 1 Stop, 2 the site link, 3 battery
        // and 4 permissions, as the tests below use them.
        column(a).getChildAt(3 + button).performClick();
    }

    @Test
    public void launcherShowsScreenAndAsksForMissingPermissions() {
        MainActivity a = launch();
        ViewGroup col = column(a);
        assertEquals("JONAS", ((TextView) col.getChildAt(0)).getText().toString());
        int buttons = 0;
        for (int i = 0; i < col.getChildCount(); i++) {
            if (col.getChildAt(i) instanceof Button) buttons++;
        }
        assertEquals(5, buttons);
        assertTrue(((TextView) col.getChildAt(col.getChildCount() - 1)).getText().toString().startsWith("HOW IT WORKS"));
        assertEquals("○ Jonas is off — tap Start", status(a));
        // With nothing granted by default, launch asks for both the microphone and notifications
        // under request code 1.
        var request = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
    }

    @Test
    public void resumeRefreshesStatus() {
        MainActivity a = launch();
        // commit() writes synchronously, so the flag is already stored when onResume reads it.
        app.getSharedPreferences("jonas", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        a.onResume();
        assertEquals("● Jonas is listening — say “Jonas”", status(a));
    }

    @Test
    public void startWithoutMicrophoneOnlyAsks() {
        MainActivity a = launch();
        click(a, 0);
        assertEquals("Allow the microphone, then tap Start again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWithMicrophoneStartsServiceAndShowsListening() {
        // Granted before launch so that the Start press passes the microphone check.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = launch();
        click(a, 0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WakeService.class.getName(), started.getComponent().getClassName());
        assertEquals("Jonas is listening. Say: Jonas", ShadowToast.getTextOfLatestToast());
        // Creating and starting the service from the captured intent makes the started state real;
        // idling 800 ms then runs the main-looper work that updates the status line.
        Robolectric.buildService(WakeService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("● Jonas is listening — say “Jonas”", status(a));
    }

    @Test
    public void stopStopsServiceAndShowsOff() {
        // The service runs before launch, so the first status read already shows it listening.
        var service = Robolectric.buildService(WakeService.class).create().startCommand(0, 1);
        MainActivity a = launch();
        assertEquals("● Jonas is listening — say “Jonas”", status(a));
        click(a, 1);
        assertEquals(WakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service clears the enabled flag, which the status line shows as off once
        // the looper has idled.
        service.destroy();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("○ Jonas is off — tap Start", status(a));
    }

    @Test
    public void openJonasViewsSite() {
        MainActivity a = launch();
        click(a, 2);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://jonas.example/", i.getDataString());
    }

    @Test
    public void batteryAsksForExemptionElseOpensSettings() {
        MainActivity a = launch();
        click(a, 3);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:com.elrovia.app", i.getDataString());

        // From here, starting an activity that no component resolves fails; only the settings
        // intent is registered, so the exemption request fails and the second press must fall back
        // to the settings screen.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), new android.content.pm.ResolveInfo());
        click(a, 3);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionButtonAsksOnlyForMissing() {
        // The microphone is already granted, so the permission button requests only notifications.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = launch();
        click(a, 4);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void bootStartsServiceOnlyWhenEnabled() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        // Idling delivers the broadcast; with the flag unset, no service may be started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("jonas", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        assertEquals(WakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
