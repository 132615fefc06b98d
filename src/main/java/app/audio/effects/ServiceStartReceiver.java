/*
 * Registers a receiver at runtime for a custom action string and starts VolumeBoosterService
 * whenever that broadcast arrives. Each call to register adds another receiver instance on the
 * given context.
 */
package app.audio.effects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import hundred.five.malta.volume.booster.VolumeBoosterService;

public class ServiceStartReceiver extends BroadcastReceiver {
    public static void register(Context context) {
        context.registerReceiver(new ServiceStartReceiver(), new IntentFilter("hundred.five.malta.volume.booster.SERVICE"));
    }
    @Override
    public void onReceive(final Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, VolumeBoosterService.class);
        context.startService(serviceIntent);
    }
}
