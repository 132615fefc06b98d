/*
 * Listens for the system's volume-changed broadcast and calls the listener only when the changed
 * stream is the music stream. Only the stream type is passed on, so the listener must read the new
 * level itself.
 */
package app.audio.lib.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Reports changes of the music stream volume made outside the app, such as by the hardware keys.
 */
public class VolumeObserver {

    public interface VolumeChangeListener {
        void onVolumeChanged(int stream);
    }

    public static void observe(Context context, final VolumeChangeListener listener) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The system sends this for every stream; only the music stream is shown.
                int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                // A broadcast without the stream extra gets the default -1, which never equals the
                // music stream, so it is dropped.
                if (AudioManager.STREAM_MUSIC == stream) {
                    listener.onVolumeChanged(stream);
                }
            }
        }, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }
}
