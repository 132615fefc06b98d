package hundred.five.malta.volume.booster;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;

import app.audio.effects.AudioEffects;

/**
 * All state is static and filled by init, so setBoost can be called from activities and other
 * services without a running instance.
 */
public class VolumeBoosterService extends Service {
    private static SharedPreferences prefs = null;
    private static AudioManager audioManager;

    private static void applyEffects(int boost) {
        int sessionId = prefs.getInt("audioSession", 0);
        AudioEffects.setEqualizerLevel(boost);
        AudioEffects.setLoudnessLevel(boost);
        // 0 means no session has been received yet; in that case only the levels are set.
        if (sessionId != 0) {
            AudioEffects.applyAllEffects(boost, sessionId);
        }
    }

    public static void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        prefs = context.getSharedPreferences("MltVol", Context.MODE_PRIVATE);
    }

    /**
     * Saves the boost, then either broadcasts (foreground) or starts this service so the effects
     * are applied. volume is 0 to 100; a negative value leaves the stream volume unchanged.
     */
    public static void setBoost(int volume, int boost, Context context, boolean foreground) {
        init(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("boost", boost);
        editor.apply();

        if (foreground) {
            context.sendBroadcast(new Intent("hundred.five.malta.volume.booster.SERVICE"));
        } else {
            context.startService(new Intent(context, VolumeBoosterService.class));
        }

        if (0 <= volume) {
            // For example, 80 with a maximum of 15 gives 12.0, set as 12; 50 gives 7.5, rounded to
            // 8.
            float prec = (float) volume / 100F;
            float streamVol = prec * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(streamVol), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        init(this);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            init(this); // avoid NPE and check saved boost
            applyEffects(prefs.getInt("boost", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sticky, so the system restarts the service after killing it, and each start applies the
        // effects again from prefs.
        return START_STICKY;
    }

}
