/*
 * Test helper that plays the operating system's part. Its constructor resets the app's static
 * state; it also starts the services the app requested and drains the main looper. It adds small
 * view, notification and touch helpers. Each test class holds one Host as a field, so the reset
 * runs before every test method. runStartedServices keeps one controller per service class, so
 * repeated starts reach the same running service.
 */
package hundred.five.malta.volume.booster;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.audio.effects.AudioEffects;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part in the tests: a fresh process, the services the app starts, the main
 * thread's pending work.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
    final SharedPreferences prefs = app.getSharedPreferences("MltVol", 0);
    /**
     * Keyed by service class name. A controller stays here after its service stops itself and is
     * replaced on the next start.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    Host() {
        // Robolectric keeps the app's static fields between tests; a new process starts without them.
        try {
            // The names must match the private static fields exactly. A missing field makes
            // getDeclaredField throw, and the constructor then fails with an AssertionError.
            for (String name : new String[]{"loudnessEnhancer", "equalizer"}) clear(AudioEffects.class, name);
            clear(FloatingView.class, "running");
            clear(FloatingView.class, "volumeListener");
            clear(NotificationService.class, "stateListener");
            EffectEngine.made.clear();
            EffectEngine.sessions.clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Booleans go back to false and anything else to null. Only boolean and reference fields
        // can be listed, since any other primitive type would make set throw.
        f.set(null, f.getType() == boolean.class ? false : null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts each service the app asked for, as the system does, until none is pending. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        // Draining first lets work posted before this call request its services.
        idle();
        Intent intent;
        while (null != (intent = shadowOf(app).getNextStartedService())) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            // A service that stopped itself is rebuilt through create, as the system would do.
            // Otherwise the existing instance receives the new command, as a repeated startService
            // does.
            if (null == running || shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, running);
            }
            running.withIntent(intent).startCommand(0, 1);
            // Draining after each command lets services started from within it join the queue,
            // which the loop reads until it is empty.
            idle();
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    static int image(View root, int id) {
        // Reads which resource the shown drawable was loaded from, so tests compare resource ids
        // instead of pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(710927);
    }

    String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One timestamp serves as both down time and event time, and no meta keys are set.
        // Coordinates are relative to the view receiving the event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A user's tap on a slider at a fraction of its length. */
    static void slide(SeekBar slider, float fraction) {
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * fraction, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * fraction, slider.getHeight() / 2f);
    }

    /** Clicks the button that shows a word. */
    static void click(View root, String word) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is clicked. A word that no view shows makes get(0) throw.
        found.get(0).performClick();
    }
}
