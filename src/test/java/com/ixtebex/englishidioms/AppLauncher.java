/*
 * Gives the tests one way to start the app and to let main-thread work settle. launch and
 * openSection both end in idle, so fragment changes posted by the activity or by the drawer have
 * run before any assertion.
 */
package com.ixtebex.englishidioms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity, created, started
 * and resumed by Robolectric, with the main looper run until the first screen is shown.
 */
public final class AppLauncher {

    public static MainActivity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Throws ClassCastException if the launcher entry is not an Activity; the cast on return
        // does the same if it is not a MainActivity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return (MainActivity) activity;
    }

    /** Picks a drawer item as the user does, then lets the posted fragment change run. */
    public static void openSection(MainActivity activity, int menuItemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(menuItemId, 0);
        idle();
    }

    public static void idle() {
        // Runs only tasks that are already due; delayed ones wait until the looper clock is moved
        // on, as idleFor does in the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
