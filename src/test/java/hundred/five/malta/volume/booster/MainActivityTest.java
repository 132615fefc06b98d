/*
 * Robolectric tests for the main screen: launch path and first-run boost, presets and the boost
 * slider with their effects and notification, the volume dial and volume keys, media buttons, the
 * player chooser, now-playing text, the rating prompt, the back key and the headphones hint. Each
 * test opens a fresh activity through start(). It calls host.runStartedServices wherever an action
 * may start the notification service, since nothing runs that service otherwise. Effects are
 * checked through the records EffectEngine keeps for audio session 0.
 */
package hundred.five.malta.volume.booster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();
    private Activity main;
    private View screen;

    /**
     * Opens MainActivity with no intent, directly rather than through SplashActivity.
     */
    private void start() {
        start(null);
    }

    private void start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        screen = main.findViewById(android.R.id.content);
    }

    private String info() {
        return Host.text(screen, R.id.infoTextView);
    }

    private void click(String word) {
        Host.click(screen, word);
    }

    /**
     * Mimics a hardware key press: the stream level changes first, then the system broadcast is
     * sent and delivered by draining the looper.
     */
    private void volumeKeys(int stream, int index) {
        host.audio.setStreamVolume(stream, index, 0);
        main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
        Host.idle();
    }

    private int music() {
        return host.audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void launcherOpensMainScreenAndFirstLaunchBoostsToFull() {
        // The package manager's launch intent drives SplashActivity, which must finish and forward
        // to MainActivity.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        start(next);
        // On the first launch the boost starts at 100 and the music stream is raised to its
        // maximum.
        assertEquals("Volume Booster \nVolume: 100%   Boost: 100%", info());
        assertEquals(100, host.prefs.getInt("boost", -1));
        assertEquals(host.audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), music());
        // The text is drawn in the font from the app's assets.
        ShadowLegacyTypeface font = (ShadowLegacyTypeface) Shadow.extract(
                ((TextView) main.findViewById(R.id.infoTextView)).getTypeface());
        assertEquals("DejaVuSansMono.ttf", font.getFontDescription().getFamilyName());
    }

    @Test
    public void presetsSetStreamBoostImagesNotificationAndEffects() throws Exception {
        start();
        int[][] presets = {
                // button, stream index of 15, boost, images on: mute, normal, boost
                {R.id.muteImageView, 0, 0, R.drawable.mute_on, R.drawable.normal_off, R.drawable.boost_off},
                {R.id.normalImageView, 12, 0, R.drawable.mute_off, R.drawable.normal_on, R.drawable.boost_off},
                {R.id.boostImageView, 15, 100, R.drawable.mute_off, R.drawable.normal_off, R.drawable.boost_on},
        };
        for (int[] p : presets) {
            main.findViewById(p[0]).performClick();
            host.runStartedServices();
            assertEquals(p[1], music());
            assertEquals(p[2], host.prefs.getInt("boost", -1));
            assertEquals(p[3], Host.image(screen, R.id.muteImageView));
            assertEquals(p[4], Host.image(screen, R.id.normalImageView));
            assertEquals(p[5], Host.image(screen, R.id.boostImageView));
            assertTrue(info(), info().endsWith("Boost: " + p[2] + "%"));
            assertEquals(p[2] > 0 ? "Boost: 100%" : "Boost: OFF", host.notificationText());
            // Gain is read from the first loudness enhancer made on session 0, so every preset
            // must update that same instance. A boost of 100 gives 8000 and 0 gives 0, within half
            // a unit.
            assertEquals(p[2] * 80, EffectEngine.made(LoudnessEnhancer.class, 0).get(0).getTargetGain(), 0.5f);
            assertTrue(EffectEngine.made(Equalizer.class, 0).get(0).getEnabled());
        }
        // The loop ends on the boost preset, so the text reads full volume and full boost.
        assertEquals("Volume Booster \nVolume: 100%   Boost: 100%", info());
    }

    @Test
    public void boostSliderSavesAndAppliesTheBoost() throws Exception {
        start();
        SeekBar slider = main.findViewById(R.id.boostSeekBar);
        Host.slide(slider, 0.5f);
        host.runStartedServices();

        // Later checks reuse whatever progress the tap produced, rather than a fixed number.
        int boost = slider.getProgress();
        assertTrue(boost > 20 && boost < 80);
        assertEquals(boost, host.prefs.getInt("boost", -1));
        assertTrue(info(), info().endsWith("Boost: " + boost + "%"));
        // A boost other than the full preset leaves the boost image in its off state.
        assertEquals(R.drawable.boost_off, Host.image(screen, R.id.boostImageView));
        assertEquals("Boost: " + boost + "%", host.notificationText());
        assertEquals(boost * 80, EffectEngine.made(LoudnessEnhancer.class, 0).get(0).getTargetGain(), 0.5f);
    }

    /** A finger moving on the dial's rim, at degrees clockwise from the positive x axis. */
    private static void moveOnDial(View dial, double degrees) {
        // Treats the dial as square: half its width is both the centre and the radius. Screen y
        // grows downward, so increasing angles run clockwise on screen.
        float c = dial.getWidth() / 2f;
        double a = Math.toRadians(degrees);
        Host.touch(dial, MotionEvent.ACTION_MOVE, c + (float) (c * Math.cos(a)), c + (float) (c * Math.sin(a)));
    }

    @Test
    public void dialTurnsInThreeDegreeStepsAndVolumeKeysMoveItUnlessTouched() {
        start();
        View dial = main.findViewById(R.id.potentiometerView);
        float c = dial.getWidth() / 2f;
        // The finger goes down at the top of the dial, which is 270 degrees in this convention.
        Host.touch(dial, MotionEvent.ACTION_DOWN, c, 0);
        // Ten moves backwards around the centre: ten steps of 3 degrees down from 137.
        for (int i = 1; i <= 10; i++) moveOnDial(dial, 270 - 5 * i);
        // (107 + 137) * 3.65 = 890, 89 %, 13 of 15
        assertTrue(info(), info().contains("Volume: 89%"));
        assertEquals(13, music());
        // No step where the angle stays; clockwise over the 0/360 seam steps up: 113 degrees, 91 %.
        for (int degrees : new int[] {220, 355, 5}) moveOnDial(dial, degrees);
        // (113 + 137) * 3.65 = 912.5, which reads as 91 %.
        assertTrue(info(), info().contains("Volume: 91%"));

        // While the finger is down the dial ignores the key change, so the text keeps 91 %
        // although the stream is now at 5.
        volumeKeys(AudioManager.STREAM_MUSIC, 5);
        assertTrue(info(), info().contains("Volume: 91%"));
        Host.touch(dial, MotionEvent.ACTION_UP, c, 0);

        // After release the same change shows: 5 of 15 is 33 %.
        volumeKeys(AudioManager.STREAM_MUSIC, 5);
        assertTrue(info(), info().contains("Volume: 33%"));
        host.audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // The music stream is set to 1 without a broadcast, and then a ring-stream broadcast is
        // sent. The text staying at 33 % shows that broadcasts for other streams are ignored.
        volumeKeys(AudioManager.STREAM_RING, 1);
        assertTrue(info(), info().contains("Volume: 33%"));
    }

    @Test
    public void playerButtonsSendMediaKeysAndPlayImageFollowsMusic() {
        start();
        assertEquals(R.drawable.play, Host.image(screen, R.id.playImageView));
        // The shadow reports active music from here on. The play image is expected to change only
        // after time passes on the main looper, not on the presses themselves.
        shadowOf(host.audio).setIsMusicActive(true);
        click("PREV");
        main.findViewById(R.id.playImageView).performClick();
        click("NEXT");
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
        List<KeyEvent> sent = shadowOf(host.audio).getDispatchedMediaKeyEvents();
        // Three presses, each sent as a down and an up event, give six events, in the order the
        // buttons were pressed.
        assertEquals(6, sent.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(keys[i / 2], sent.get(i).getKeyCode());
            assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, sent.get(i).getAction());
        }
        assertEquals(R.drawable.play, Host.image(screen, R.id.playImageView));
        // After one second of delayed work the image shows pause for the active music. Two more
        // seconds after music stops, it shows play again.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.pause, Host.image(screen, R.id.playImageView));
        shadowOf(host.audio).setIsMusicActive(false);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.play, Host.image(screen, R.id.playImageView));
    }

    @Test
    public void playerButtonOpensMusicAppOrSaysNoneFound() {
        start();
        click("PLAYER");
        // The started intent carries a selector for the music-app category instead of naming a
        // particular player.
        Intent selector = shadowOf(main).getNextStartedActivity().getSelector();
        assertTrue(selector.hasCategory(Intent.CATEGORY_APP_MUSIC));
        assertNull(ShadowToast.getTextOfLatestToast());

        // With activity checking on, the start finds no handler and the screen answers with a
        // toast instead.
        shadowOf(host.app).checkActivities(true);
        click("PLAYER");
        assertEquals("No music player found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nowPlayingInfoReturnsTwoSecondsAfterAVolumeChange() {
        start();
        // The metadata broadcast's track and artist show as two lines, track first.
        main.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song").putExtra("artist", "Band"));
        Host.idle();
        assertEquals("Song\nBand", info());

        main.findViewById(R.id.muteImageView).performClick();
        assertEquals("Volume Booster \nVolume: 0%   Boost: 0%", info());
        // The volume text must still show at 1.9 s and be replaced by the now-playing text at 2 s
        // after the press.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("Volume Booster \nVolume: 0%   Boost: 0%", info());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Song\nBand", info());
    }

    private static Dialog rateDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return null != latest && latest.isShowing() && null != latest.findViewById(R.id.i_love_it) ? latest : null;
    }

    @Test
    public void everyThirdPressAsksForARatingUntilLoved() {
        start();
        click("NEXT");
        click("NEXT");
        assertNull(rateDialog());
        click("NEXT");
        Dialog rate = rateDialog();
        assertNotNull(rate);
        assertEquals(View.GONE, rate.findViewById(R.id.another_cool_app_btn).getVisibility());
        // "Maybe later" closes the prompt without opening any activity.
        rate.findViewById(R.id.maybe_later).performClick();
        assertFalse(rate.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        start();
        for (int i = 0; i < 3; i++) click("NEXT");
        rateDialog().findViewById(R.id.i_love_it).performClick();
        assertEquals("market://details?id=hundred.five.malta.volume.booster",
                shadowOf(main).getNextStartedActivity().getDataString());

        // After the loved answer, a new screen shows no prompt on the third press, so that answer
        // outlives the activity.
        start();
        for (int i = 0; i < 3; i++) click("NEXT");
        assertNull(rateDialog());
    }

    @Test
    public void backKeyFirstGivesTheRatePromptItsTurnThenCloses() {
        start();
        for (int i = 0; i < 2; i++) {
            // The first back press shows the rating prompt and keeps the screen. The second press
            // finishes the screen, with the prompt still found showing.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(i == 1, main.isFinishing());
            assertNotNull(rateDialog());
        }
    }

    @Test
    public void headphonesHintShowsWithoutHeadsetUntilStopped() {
        start();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        Spanned message = (Spanned) ((TextView) hint.findViewById(R.id.textView1)).getText();
        // The hint's message has exactly two coloured spans.
        assertEquals(2, message.getSpans(0, message.length(), ForegroundColorSpan.class).length);
        hint.findViewById(R.id.gotItButton).performClick();
        assertFalse(hint.isShowing());

        // "Got it" closes only this showing, so the next start shows the hint again. "Stop it"
        // keeps the hint away from the start after.
        start();
        hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        ((Button) hint.findViewById(R.id.stopItButton)).performClick();
        assertFalse(hint.isShowing());

        start();
        // The latest dialog is not showing, so the third start brought up no hint.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void headphonesHintStaysAwayWithAWiredHeadset() {
        host.audio.setWiredHeadsetOn(true);
        start();
        // With a wired headset no dialog is created at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
