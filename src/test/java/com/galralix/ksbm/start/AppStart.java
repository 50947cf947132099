/*
 * Starts the app-server, starts the page, and plays the page's splash events after one second. It
 * then lets the main looper run for a configurable time and prints the application, the activity's
 * lifecycle state, the loaded page, dialogs, toasts and the next started activity. The server is
 * stopped in finally, so a failed start still frees it. texts gathers the visible text of a
 * dialog's view tree for the report.
 */
package com.galralix.ksbm.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galralix.ksbm.MainLooper;
import com.galralix.ksbm.Page;
import com.galralix.ksbm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

/**
 * The README's start command: with the app-server stand-in running, Robolectric, standing for the
 * Android host, builds the application and the launcher activity from the manifest. The run does
 * the page's part (its splash reports show, beforeHide and hide), runs the app for a few seconds
 * and prints what it shows. Run with:
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server runs at the address in the app's ServerUrl resource, so the app reaches it
        // with its normal configuration.
        AppServer server = AppServer.start(app.getString(R.string.ServerUrl));
        try {
            Page page = Page.start();
            // Gives the app a second to start before the splash events arrive.
            MainLooper.run(1000);
            for (String splash : new String[] {"show", "beforeHide", "hide"}) {
                page.exec("AppEvent", splash, "[]");
            }
            // The start.seconds system property, default 3, is multiplied as a long into
            // milliseconds; -Dstart.seconds=10 runs the looper for 10000 ms.
            MainLooper.run(Integer.getInteger("start.seconds", 3) * 1000L);
            print(app, page);
            page.close();
        } finally {
            server.stop();
        }
    }

    /**
     * Only reports and asserts nothing, so the run succeeds whatever state the app ends in.
     */
    static void print(Application app, Page page) {
        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity:    " + page.activity.getClass().getName() + " "
                + page.activity.getLifecycle().getCurrentState()
                + (page.activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("page:        " + page.loadedUrl());
        // Lists every dialog shown during the run, each marked open or closed, with its visible
        // texts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog:      " + (dialog.isShowing() ? "showing " : "closed  ")
                    + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts:      " + ShadowToast.shownToastCount() + ", the latest: "
                    + ShadowToast.getTextOfLatestToast());
        }
        // Peeks at the next intent without taking it off the list, and prints null when nothing
        // was started.
        System.out.println("started:     " + shadowOf(page.activity).peekNextStartedActivity());
    }

    /**
     * Walks the tree depth-first in child order and appends the text of each shown, non-empty
     * TextView to out, which it also returns so a caller can pass a new list and use the result
     * directly.
     */
    public static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()
                && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
