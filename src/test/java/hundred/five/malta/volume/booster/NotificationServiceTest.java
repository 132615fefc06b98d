/*
 * Robolectric tests for the notification service. They cover the notification a preset posts, its
 * three action intents driving stream, boost and the open main screen, the start and stop actions,
 * the tap path back into the app, and missing or unknown actions. Services run only through
 * host.runStartedServices, except in the last test, which builds a controller directly so its
 * self-stop can be read.
 */
package hundred.five.malta.volume.booster;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.view.View;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Host host = new Host();

    /**
     * Starts the service with an action string, then runs it and any services it starts in turn
     * until none is pending.
     */
    private void startService(String action) throws Exception {
        host.app.startService(new Intent(host.app, NotificationService.class).setAction(action));
        host.runStartedServices();
    }

    @Test
    public void presetPostsTheNotificationWithItsActionsWearableActionsAndMediaStyle() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.normalImageView).performClick();
        host.runStartedServices();

        // Checks the title, the text, three actions mirrored as wearable actions, and the media
        // style template with all three actions in the compact view.
        Notification n = host.notification();
        assertEquals("Volume Booster", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boost: OFF", host.notificationText());
        List<NotificationCompat.Action> wearable = new NotificationCompat.WearableExtender(n).getActions();
        String[] titles = {"MUTE", "NORMAL", "BOOST"};
        assertEquals(3, n.actions.length);
        assertEquals(3, wearable.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], n.actions[i].title);
            assertEquals(titles[i], wearable.get(i).title);
        }
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertArrayEquals(new int[]{0, 1, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    }

    @Test
    public void actionsSetStreamAndBoostAndTheOpenMainScreenFollows() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.findViewById(android.R.id.content);
        // Runs whatever the screen's setup started, so the notification exists before its actions
        // are sent.
        host.runStartedServices();
        int[][] expected = {
                // stream index of 15, volume %, boost, mode image, its "on" drawable
                {0, 0, 0, R.id.muteImageView, R.drawable.mute_on},
                {12, 80, 0, R.id.normalImageView, R.drawable.normal_on},
                {15, 100, 100, R.id.boostImageView, R.drawable.boost_on},
        };
        for (int i = 0; i < 3; i++) {
            // Action i is sent through its pending intent, as a tap on the notification's button
            // would send it. The service must run before the checks.
            host.notification().actions[i].actionIntent.send();
            host.runStartedServices();
            int[] e = expected[i];
            assertEquals(e[0], host.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(e[2], host.prefs.getInt("boost", -1));
            assertEquals(e[2] > 0 ? "Boost: 100%" : "Boost: OFF", host.notificationText());
            // 12 of 15 shows as 80 %, and the open screen's text follows the service with no input
            // on the screen itself.
            assertEquals("Volume Booster \nVolume: " + e[1] + "%   Boost: " + e[2] + "%", Host.text(screen, R.id.infoTextView));
            assertEquals(e[4], Host.image(screen, e[3]));
        }
    }

    @Test
    public void startAndStopIntentsSaveShowAndApplyTheBoost() throws Exception {
        startService("action_start");
        assertEquals(100, host.prefs.getInt("boost", -1));
        assertEquals("Boost: 100%", host.notificationText());
        // A boost of 100 times 80 gives the 8000 target gain; stop brings the same first enhancer
        // back to 0.
        assertEquals(8000, EffectEngine.made(LoudnessEnhancer.class, 0).get(0).getTargetGain(), 0.5f);

        startService("action_stop");
        assertEquals(0, host.prefs.getInt("boost", -1));
        assertEquals("Boost: OFF", host.notificationText());
        assertEquals(0, EffectEngine.made(LoudnessEnhancer.class, 0).get(0).getTargetGain(), 0.5f);
    }

    @Test
    public void tapOpensStartThenSplashThenMain() throws Exception {
        startService("action_init");
        // The content intent opens StartActivity. Each activity built in the loop must forward to
        // the next class in line, ending at MainActivity.
        host.notification().contentIntent.send();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        for (Class<? extends Activity> c : List.of(StartActivity.class, SplashActivity.class)) {
            assertEquals(c.getName(), intent.getComponent().getClassName());
            intent = shadowOf(Robolectric.buildActivity(c, intent).setup().get()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void startWithoutOrWithAnUnknownActionChangesNothingAndStops() {
        host.prefs.edit().putInt("boost", 42).commit();
        // Both a null and an unrecognised action are tried, each on a newly built service.
        for (String action : new String[]{null, "action_unknown"}) {
            ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                    new Intent(host.app, NotificationService.class).setAction(action)).create().startCommand(0, 1);
            // The service must stop itself without saving, posting or starting anything. The
            // preset value 42 shows that the boost is left alone.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
        assertEquals(42, host.prefs.getInt("boost", -1));
        assertNull(host.notification());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
