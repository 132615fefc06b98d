/*
 * Registers a receiver for the music players' metadata broadcast and passes each broadcast's
 * artist and track strings to the listener. Every call to load adds another receiver on the given
 * context.
 */
package app.audio.lib.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Loads the now-playing info from the metadata broadcast that music players send on each track
 * change: the track as the header, the artist as the extra line.
 */
public class InfoLoader {

    public interface InfoListener {
        void onInfoLoaded(String extra, String header);
    }

    public static void load(Context context, final InfoListener listener) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The artist is passed first as extra and the track second as header, matching the
                // listener's parameter order. A missing extra arrives as null.
                listener.onInfoLoaded(intent.getStringExtra("artist"), intent.getStringExtra("track"));
            }
        }, new IntentFilter("com.android.music.metachanged"));
    }
}
