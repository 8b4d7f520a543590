/*
 * Lets Robolectric tests drive the app as a user would. It resets the app's static state to mimic
 * a fresh process and launches MainActivity with a launcher intent. It replays restarts that go
 * through ProfileTransition. Visible views are found depth-first by text or content description
 * and then typed into or tapped. Every action ends with idle, so queued main-looper work has run
 * before the next check.
 */
package app.pane.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Test helpers: starts activities as the launcher does and finds views as a user sees them. */
final class Screens {
    private Screens() {}

    /** A new process: no storage chosen yet and no mail coordinator. */
    static void newProcess() throws Exception {
        // Clearing both static fields makes the next MainActivity choose its storage again and
        // MailJobs build a new coordinator. getDeclaredField throws if either field is renamed.
        for (Field field : new Field[] {MainActivity.class.getDeclaredField("storage"),
                MailJobs.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static ActivityController<MainActivity> launch() {
        // Carries the same action, category and component that the launcher sends, so MainActivity
        // sees a normal start.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("app.pane.accounts", MainActivity.class.getName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs work posted during setup, so the first screen is in place before the controller is
        // returned.
        idle();
        return controller;
    }

    /**
     * Plays ProfileTransition and the new process it starts: returns the reopened MainActivity.
     */
    static MainActivity restart(Activity finishing) throws Exception {
        // A restart only counts when the old activity is finishing and its next started activity
        // is ProfileTransition.
        if (!finishing.isFinishing()) throw new AssertionError("No restart");
        Intent transition = shadowOf(finishing).getNextStartedActivity();
        if (!ProfileTransition.class.getName().equals(transition.getComponent().getClassName()))
            throw new AssertionError("Not through ProfileTransition: " + transition);
        Activity bridge = Robolectric.buildActivity(ProfileTransition.class, transition).setup().get();
        // The intent that ProfileTransition starts is used to reopen MainActivity.
        Intent reopen = shadowOf(bridge).getNextStartedActivity();
        // Statics are reset before reopening so that MainActivity starts as in a new process.
        newProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
        idle();
        return activity;
    }

    /**
     * Searches depth-first and returns the first WebView found, or null.
     */
    static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = web(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The shown text field with that description. */
    static EditText field(View view, String description) {
        // Skips hidden views and everything inside a hidden group. The first visible EditText
        // whose description matches is returned.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE
                && description.contentEquals(String.valueOf(view.getContentDescription())))
            return (EditText) view;
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Searches from the window's decor view, so the whole screen is covered.
     */
    static EditText field(Activity activity, String description) {
        return field(activity.getWindow().getDecorView(), description);
    }

    static void type(Activity activity, String description, String text) {
        field(activity, description).setText(text);
        idle();
    }

    /**
     * Runs all tasks queued on the main looper.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first shown view whose text or content description is the given one, or null. */
    static View find(View view, String text) {
        // A hidden view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view matches on its content description, or, for a TextView, on its exact text.
        if (text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(Activity activity, String text) { return find(activity, text) != null; }

    /** Clicks the view with that text, or the nearest clickable parent of it. */
    static void tap(Activity activity, String text) {
        View view = find(activity, text);
        if (view == null) throw new AssertionError("Not shown: " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
