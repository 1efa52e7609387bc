/*
 * Prints the toolbar title, the random idiom and its definition right after launch. With no
 * assertions it passes whenever launching and the view lookups succeed.
 */
package com.ixtebex.englishidioms;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what its first screen shows. Not a test: run it by
 * name with `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppLauncher.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title:      " + toolbar.getTitle());
        System.out.println("Idiom:      " + ((TextView) activity.findViewById(R.id.txtRandomIdiom)).getText());
        System.out.println("Definition: " + ((TextView) activity.findViewById(R.id.txtRandomIdiomDetail)).getText());
    }
}
