package hundred.five.malta.volume.booster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;

/**
 * Saves the audio session id from an effect broadcast so VolumeBoosterService can apply effects to
 * it. If the extra is missing, 0 is saved, which applyEffects treats as no session.
 */
public class SessionIdReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = null;
        int sessionId = 0;

        try {
            action = intent.getAction();
            sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = ctx.getSharedPreferences("MltVol", Context.MODE_PRIVATE).edit();
        editor.putInt("audioSession", sessionId);
        editor.apply();

        if (null != action) {
            try {
                // Starts the service so the saved boost is applied to the new session.
                ctx.startService(new Intent(ctx, VolumeBoosterService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
