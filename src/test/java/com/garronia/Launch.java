/*
 * Runs as a JUnit test only to print screens. It launches SplashActivity against the StubServer
 * and dumps the visible texts, web view addresses and any open dialog. It then optionally follows
 * the tile named by the tile system property and, inside the opened screen's listView, the row
 * showing the row property. Each step stops early with a printed note when its target is missing,
 * so a run does not fail because of content.
 */
package com.garronia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.garronia.component.DashboardMenuView;
import com.garronia.single_theme.SplashActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): the host's part under Robolectric. Starts the stand-in server, points
 * the app at it, starts SplashActivity as the launcher does and prints the dashboard; with
 * -Dtile=NAME it taps that tile and prints the screen that opens, and with -Drow=TEXT also the
 * screen that the list row showing TEXT opens. It asserts nothing.
 */
public class Launch extends AppTestCase {

    @Test
    public void start() throws Exception {
        SplashActivity splash = launch();
        print("Dashboard", splash);
        String tile = System.getProperty("tile");
        // A missing or empty tile property ends the run after the dashboard is printed.
        if (tile == null || tile.isEmpty()) {
            return;
        }
        // Searches from the decor view, so any DashboardMenuView on the screen can match, not only
        // those in menuLayout.
        DashboardMenuView menuView = findTile(splash.getWindow().getDecorView(), tile);
        if (menuView == null) {
            System.out.println("No tile named " + tile);
            return;
        }
        menuView.performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        if (intent == null) {
            System.out.println("The tile started nothing");
            return;
        }
        System.out.println("Intent: " + intent + " extras " + intent.getExtras());
        // open can only build an activity of this app, so an intent with no component or another
        // package's component ends the run here.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(splash.getPackageName())) {
            System.out.println("Handed to another app");
            return;
        }
        Activity screen = show(intent);
        String row = System.getProperty("row");
        android.widget.ListView list = (android.widget.ListView) screen.findViewById(com.garronia.app.R.id.listView);
        // Without a row property, or on a screen with no listView, the loop does not run. Only
        // rows currently laid out as children are searched.
        for (int i = 0; row != null && list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(row)) {
                // The adapter position is the first visible position plus the child index. For
                // example, child 2 with position 5 shown first gives 7.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                show(shadowOf(screen).getNextStartedActivity());
                return;
            }
        }
    }

    /** Opens the screen that intent names, lets its requests to the stand-in answer and prints it. */
    private Activity show(Intent intent) throws Exception {
        final Activity screen = open(intent);
        // The wait's condition is only the clock, so waitFor keeps the looper running for the full
        // two seconds, and its ten-second cap never applies.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
        print(screen.getClass().getSimpleName(), screen);
        return screen;
    }

    private void print(String title, Activity activity) {
        System.out.println("=== " + title + " ===");
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        printWebViews(activity.getWindow().getDecorView());
        // getLatestDialog is the last dialog created in the run, possibly by an earlier screen, so
        // only a still-showing one is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog] " + texts(dialog.getWindow().getDecorView()));
        }
    }

    private static void printWebViews(View view) {
        if (view instanceof WebView) {
            // Prints the last address passed to loadUrl on that web view.
            System.out.println("  [web] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printWebViews(group.getChildAt(i));
            }
        }
    }

    private static DashboardMenuView findTile(View view, String name) {
        // Stops descending at the first DashboardMenuView. A tile whose texts lack name returns
        // null without searching inside it, and the search moves on to its next sibling.
        if (view instanceof DashboardMenuView) {
            List<String> texts = texts(view);
            return texts.contains(name) ? (DashboardMenuView) view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DashboardMenuView found = findTile(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
