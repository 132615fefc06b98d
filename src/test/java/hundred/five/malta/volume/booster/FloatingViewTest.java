/*
 * Robolectric tests for the floating overlay. They cover opening it from the main screen with and
 * without the draw-over-apps permission, cycling its layouts, dragging and closing its window, and
 * keeping its controls, the main screen and the notification in step. Services the app starts run
 * only when host.runStartedServices is called, so each test calls it after any action that may
 * start one. The overlay is then found among the window manager's views by its root container id.
 */
package hundred.five.malta.volume.booster;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewTest {
    /**
     * Built for each test; its constructor clears static app state left by earlier tests.
     */
    private final Host host = new Host();
    private Activity main;

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void pressFloatingButton() {
        Host.click(main.findViewById(android.R.id.content), "FLOATING");
    }

    /** The overlay window's view, or null when none is added. */
    private View overlay() {
        // Looks through every view the shadowed window manager holds, so before the service adds
        // its window the search simply finds nothing.
        ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(WindowManager.class));
        for (View v : windows.getViews()) {
            if (v.getId() == R.id.root_container) return v;
        }
        return null;
    }

    @Test
    public void settingsButtonOpensTheOverlayAndClosesTheMainScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        startMain();
        pressFloatingButton();
        // The main screen finishes as soon as the button is pressed, before the service has even
        // run.
        assertTrue(main.isFinishing());
        host.runStartedServices();
        assertTrue(overlay().isAttachedToWindow());
    }

    @Test
    public void withoutPermissionItsScreenIsAskedForAndTheAnswerIsChecked() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        startMain();
        pressFloatingButton();
        // Without the permission, the press opens the system settings screen for this package and
        // waits for its result.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:hundred.five.malta.volume.booster", asked.intent.getDataString());
        assertEquals(7109, asked.requestCode);

        // Cancelling leaves the screen open with a toast and no overlay. The same request is then
        // answered again with the permission granted, and the flow ends as in the first test.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Draw over other app permission not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        host.runStartedServices();
        assertNull(overlay());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        host.runStartedServices();
        assertTrue(overlay().isAttachedToWindow());
    }

    @Test
    public void layoutButtonCyclesKeptLayoutsAndTheWindowDragsAndCloses() throws Exception {
        host.app.startService(new Intent(host.app, FloatingView.class));
        host.runStartedServices();
        View window = overlay();
        int[] containers = {R.id.one_button_container, R.id.three_buttons_container, R.id.sliders_container};
        // Four rounds cover all three layouts plus the wrap from the last back to the first. Round
        // 3 shows the same container as round 0, and the saved index is 3 % 3 = 0.
        for (int shown = 0; shown < 4; shown++) {
            for (int i = 0; i < 3; i++) {
                assertEquals(i == shown % 3, window.findViewById(containers[i]).getVisibility() == View.VISIBLE);
            }
            assertEquals(shown % 3, host.prefs.getInt("floating_layout", 0));
            window.findViewById(R.id.layout_btn).performClick();
        }

        // On the window's edge, where no button is.
        Host.touch(window, MotionEvent.ACTION_DOWN, 1, 1);
        // The finger moves 30 right and 40 down from (1, 1). The window's position is asserted to
        // shift by the same offsets, giving 40 and 140.
        Host.touch(window, MotionEvent.ACTION_MOVE, 31, 41);
        Host.touch(window, MotionEvent.ACTION_UP, 31, 41);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(40, at.x);
        assertEquals(140, at.y);

        // Close only makes the service stop itself. The overlay goes away only when the
        // controller's destroy plays the system's part.
        window.findViewById(R.id.close_btn).performClick();
        FloatingView service = (FloatingView) host.services.get(FloatingView.class.getName()).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        host.services.get(FloatingView.class.getName()).destroy();
        assertNull(overlay());
    }

    @Test
    public void overlayControlsReachTheMainScreenAndNotificationAndFollowIt() throws Exception {
        startMain();
        View screen = main.findViewById(android.R.id.content);
        host.app.startService(new Intent(host.app, FloatingView.class));
        host.runStartedServices();
        View window = overlay();
        int[][] presses = {
                // button, stream index of 15, boost, the drawable the button shows then
                {R.id.mute_btn, 0, 0, R.drawable.mute_on},
                {R.id.normal_btn, 12, 0, R.drawable.normal_on},
                {R.id.boost_btn, 15, 100, R.drawable.boost_on},
                {R.id.on_off_btn, 15, 0, R.drawable.boost_off},
                {R.id.on_off_btn, 15, 100, R.drawable.boost_on},
        };
        // The on-off button is pressed twice: first it drops the boost to 0 while the stream stays
        // at 15, then it restores 100.
        for (int[] p : presses) {
            window.findViewById(p[0]).performClick();
            host.runStartedServices();
            assertEquals(p[1], host.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(p[2], host.prefs.getInt("boost", -1));
            assertEquals(p[3], Host.image(window, p[0]));
            assertTrue(Host.text(screen, R.id.infoTextView).endsWith("Boost: " + p[2] + "%"));
            // For these buttons the notification shows only "Boost: 100%" or "Boost: OFF", while
            // the main screen's text carries the exact percentage.
            assertEquals(p[2] > 0 ? "Boost: 100%" : "Boost: OFF", host.notificationText());
        }

        // Two presses move from the first layout to the third, whose container holds the slider.
        // The saved index starts at 0 because preferences start empty in each test.
        window.findViewById(R.id.layout_btn).performClick();
        window.findViewById(R.id.layout_btn).performClick();
        host.runStartedServices();
        SeekBar slider = window.findViewById(R.id.boostSeekBar);
        Host.slide(slider, 0.5f);
        host.runStartedServices();
        int boost = slider.getProgress();
        // Where a tap at half length lands depends on the slider's measured width, so only a broad
        // middle band is asserted.
        assertTrue(boost > 20 && boost < 80);
        assertEquals(boost, host.prefs.getInt("boost", -1));
        assertTrue(Host.text(screen, R.id.infoTextView).endsWith("Boost: " + boost + "%"));
        // For a boost that matches no preset, the notification shows the exact value.
        assertEquals("Boost: " + boost + "%", host.notificationText());

        // A change made on the main screen's slider refreshes the overlay.
        SeekBar mainSlider = main.findViewById(R.id.boostSeekBar);
        Host.slide(mainSlider, 0.2f);
        host.runStartedServices();
        // A tap at a fifth lowers the boost below the overlay's earlier value, and the overlay's
        // slider must follow to exactly the same progress.
        assertTrue(mainSlider.getProgress() < boost);
        assertEquals(mainSlider.getProgress(), slider.getProgress());
    }
}
