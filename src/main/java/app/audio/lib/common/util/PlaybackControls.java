/*
 * Turns play, next and previous requests into media key presses dispatched through the system's
 * AudioManager, so the playing app acts on them rather than this one. Each public method only
 * picks the key code and hands it to the one shared sender.
 */
package app.audio.lib.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Sends media keys to whichever app is playing, as a headset's buttons do.
 */
public class PlaybackControls {

    public static void play(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public static void next(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public static void previous(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    // A key press is a down event followed by an up event.
    private static void sendMediaKey(Context context, int keyCode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Each request therefore dispatches two events, so three presses give six events with down
        // and up alternating, as MainActivityTest checks.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
