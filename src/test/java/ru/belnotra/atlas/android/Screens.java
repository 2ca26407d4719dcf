package ru.belnotra.atlas.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import ru.belnotra.atlas.android.activities.GameLoaderActivity;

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
        for (Class<?> k : new Class<?>[] {AndroidController.class, DriveConfiguration.class}) {
            Field f = k.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        App.i().setupEnvironment(RuntimeEnvironment.getApplication());
        App.i().getAppInitializer().getController().getConfiguration().setSelectedGame(gameId);
    }

    /** Starts the launcher, follows it into the game screen it opens and lets the game deal. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Activity loader = Robolectric.buildActivity(GameLoaderActivity.class).setup().get();
        pump(200);
        Intent intent = shadowOf(loader).getNextStartedActivity();
        Class<? extends Activity> screen =
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        pump(3000);
        return activity;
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
