package ru.belnotra.atlas.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.belnotra.atlas.android.activities.GameLoaderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts a game from the launcher as the app does, and lets the game thread run. */
public final class Screens {

    private Screens() {
    }

    /**
     * Starts the app's state afresh, as a new process does (the controller and the configuration
     * are process singletons that would outlive a test), and selects the game that the launcher
     * opens, as the game menu does.
     */
    public static void select(int gameId) throws ReflectiveOperationException {
        reset();
        App.i().getAppInitializer().getController().getConfiguration().setSelectedGame(gameId);
    }

    /** Starts the app's state afresh, as a new process does (see select), without selecting a game. */
    public static void reset() throws ReflectiveOperationException {
        for (Class<?> k : new Class<?>[] {AndroidController.class, DriveConfiguration.class}) {
            Field f = k.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        App.i().setupEnvironment(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher, follows it into the game screen it opens and lets the game deal. */
    public static Activity launch() throws ClassNotFoundException {
        return start(3000).get();
    }

    /**
     * As launch, pumping the given time after the game screen is set up, and keeps the screen's
     * controller so that a test can pause, stop or destroy it.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> start(long millis) throws ClassNotFoundException {
        Activity loader = Robolectric.buildActivity(GameLoaderActivity.class).setup().get();
        pump(200);
        Intent intent = shadowOf(loader).getNextStartedActivity();
        Class<A> screen = (Class<A>) Class.forName(intent.getComponent().getClassName());
        ActivityController<A> ctl = Robolectric.buildActivity(screen, intent).setup();
        pump(millis);
        return ctl;
    }

    /**
     * The screen an activity started in its own place (finish and startActivity, as a theme change
     * does): created and resumed, the game thread let run, then laid out, in a device's order.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> restarted(Activity old) {
        Intent intent = shadowOf(old).getNextStartedActivity();
        ActivityController<A> ctl = Robolectric.buildActivity((Class<A>) old.getClass(), intent).create().start()
            .postCreate(null).resume();
        pump(200);
        return ctl.visible().topActivityResumed(true);
    }

    /** The value of a (non-public) field, e.g. a game manager's game fields (GameManager.gf). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, Class<?> declaring, String name) throws ReflectiveOperationException {
        Field f = declaring.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Pumps until quiet holds twice in a row (the game thread has settled), for at most 300 steps of 50 ms. */
    public static void settle(BooleanSupplier quiet) {
        for (int i = 0, n = 0; i < 300 && n < 2; i++) {
            pump(50);
            n = quiet.getAsBoolean() ? n + 1 : 0;
        }
    }

    /**
     * The game thread stands still in its own loop (GameThread): in a wait, or, where sleepToo, in any
     * wait or sleep of java.lang.
     */
    public static boolean parked(Thread t, boolean sleepToo) {
        StackTraceElement[] st = t.getStackTrace();
        int i = 0;
        while (i < st.length - 1 && (sleepToo ? st[i].getClassName().startsWith("java.lang.")
            : st[i].getClassName().equals("java.lang.Object")))
            i++;
        return (sleepToo ? t.getState() != Thread.State.RUNNABLE : t.getState() == Thread.State.WAITING)
            && st[i].getClassName().endsWith("GameThread");
    }

    /** Taps a view as a user does: down, and up the given time later, at (5, 5). */
    public static void tap(View v, long millis) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Each view, with every shown view inside it (a hand's cards, a bar's photo, name and figures),
     * lies inside the screen and clear of the open screen menu bar, on the bar's side (above the
     * portrait bar, beside a landscape one), its text on one line, and no parent clips it: a user
     * sees it whole.
     */
    public static void assertClearOfMenuBar(Activity a, View... views) {
        View screen = a.getWindow().getDecorView();
        Rect room = new Rect(0, 0, screen.getWidth(), screen.getHeight());
        int[] at = new int[2];
        int shown = 0;
        for (int id : new int[] {R.id.portraitScreenMenuCont, R.id.landscapeScreenMenuCont, R.id.landscapeScreenMenuContStart}) {
            View bar = a.findViewById(id);
            if (!bar.isShown())
                continue;
            shown++;
            bar.getLocationOnScreen(at);
            if (id == R.id.portraitScreenMenuCont)
                room.bottom = at[1];
            else if (id == R.id.landscapeScreenMenuCont)
                room.right = at[0];
            else
                room.left = at[0] + bar.getWidth();
        }
        assertEquals(1, shown);
        for (View v : views)
            assertInside(v, room);
    }

    private static void assertInside(View v, Rect room) {
        if (!v.isShown())
            return;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        Rect seen = new Rect();
        String s = dump(v, "") + " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + ", room " + room;
        assertTrue(s, room.contains(new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight())));
        assertTrue(s, !(v instanceof TextView) || ((TextView) v).getLineCount() <= 1);
        boolean whole = v.getWidth() == 0 || v.getHeight() == 0
            || v.getGlobalVisibleRect(seen) && seen.width() == v.getWidth() && seen.height() == v.getHeight();
        assertTrue(s + ", seen " + seen, whole);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            assertInside(((ViewGroup) v).getChildAt(i), room);
    }

    /**
     * Turns the phone: the resources take the new orientation and the screen is told of it, as a
     * screen that handles turns itself (configChanges) is, not recreated; then the turn is laid out.
     */
    public static void turn(ActivityController<? extends Activity> ctl, boolean landscape) {
        // Copied before setQualifiers, which also resets the locale the app set (en to en_US): a
        // locale change would recreate the activity instead of telling it of the turn.
        Configuration cfg = new Configuration(ctl.get().getResources().getConfiguration());
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        Configuration now = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        cfg.orientation = now.orientation;
        cfg.screenWidthDp = now.screenWidthDp;
        cfg.screenHeightDp = now.screenHeightDp;
        ctl.configurationChange(cfg);
        pump(500);
    }

    /** A settings file of the app, by the suffix of its name after the package name. */
    public static SharedPreferences prefs(String suffix) {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getSharedPreferences(ctx.getPackageName() + suffix, 0);
    }

    /** A string resource of the app (e.g. a settings key). */
    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks a button of an alert dialog fragment and pumps the given time. */
    public static void click(DialogFragment d, int which, long millis) {
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        pump(millis);
    }

    /** Finishes the screen and pumps the given time while its game thread ends. */
    public static void finish(Activity activity, long millis) {
        if (activity != null) {
            activity.finish();
            pump(millis);
        }
    }

    /** Pumps until the condition holds, for at most 200 steps of 50 ms, and asserts it. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            pump(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper, advancing its clock, while the game thread works. */
    public static void pump(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The view tree as text: class, id name and text, one view a line. */
    public static String dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            }
            catch (RuntimeException e) {
                sb.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getVisibility() != View.VISIBLE)
            sb.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        sb.append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(dump(((ViewGroup) v).getChildAt(i), indent + "  "));
        return sb.toString();
    }
}
