/*
 * Applies loudness, equalizer and bass-boost effects, each scaled from a 0 to 100 level. The two
 * setters lazily create one static equalizer and one static loudness enhancer on audio session 0,
 * then retarget them on each call. If creation fails, the field stays null and the next call tries
 * again. applyAllEffects instead builds fresh effects on a session the caller gives, keeping them
 * in a three-slot array so its next call can release them first. Each effect call is wrapped so
 * that exceptions are printed, not thrown.
 */
package app.audio.effects;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;

public class AudioEffects {

    private static LoudnessEnhancer loudnessEnhancer;
    private static Equalizer equalizer;
    /** The effects applyAllEffects made last, released before it makes the next ones. */
    private static final AudioEffect[] sessionEffects = new AudioEffect[3];

    public static void setEqualizerLevel( int level)
    {
        if ( equalizer==null)
        {
            equalizer=createEqualizer();
        }

        if ( equalizer!=null)
        {
            try
            {
                // The level is a percentage of the top of the band range, in millibels. With a
                // maximum of 1500, level 50 gives 750, and that same value goes to every band.
                float boost=level/100.f*equalizer.getBandLevelRange()[1];
                short numberOfBands=equalizer.getNumberOfBands();
                for (short i=0;i<numberOfBands;i++)
                {
                    equalizer.setBandLevel(i,(short)(boost));
                }


                equalizer.setEnabled(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void setLoudnessLevel( int level)
    {
        // Target gain is in millibels, so level 50 gives 4000 and level 100 gives 8000.
        float loudnessEnhancerMaxValue=8000;
        float boost= level/100.0f*loudnessEnhancerMaxValue;

        if ( loudnessEnhancer==null)
        {
            loudnessEnhancer =createLoudnessEnhancer();
        }
        if ( loudnessEnhancer!=null)
        {

            try
            {
                loudnessEnhancer.setEnabled(true);

                loudnessEnhancer.setTargetGain((int)(boost));

                // The enabled state is read again after the gain is set and switched back on if it
                // reads false.
                if (  !loudnessEnhancer.getEnabled() )
                {
                    loudnessEnhancer.setEnabled(true);
                }
            }
            catch ( Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static Equalizer createEqualizer()
    {
        Equalizer equalizer=null;
        try
        {
            // Session 0 attaches the effect to the output mix rather than to one player. The
            // maximum priority asks for control over other users of the effect.
            equalizer=new Equalizer(Integer.MAX_VALUE, 0);
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }

        return equalizer;
    }

    private static LoudnessEnhancer createLoudnessEnhancer()
    {
        LoudnessEnhancer loudnessEnhancer=null;
        try
        {
            loudnessEnhancer=new LoudnessEnhancer(0);
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
        return loudnessEnhancer;
    }

    /**
     * Builds new effect instances on the given session each call, after releasing those of the
     * previous call. Each effect is in its own try block, so one failure does not skip the others.
     */
    public static void applyAllEffects(int level, int audio_session_id) {
        // Releasing first frees the engine resources held by the previous call's effects before
        // new ones are created on the given session.
        for (AudioEffect effect : sessionEffects) {
            if (effect != null) effect.release();
        }
        // Loudness Enhancer
        float loudnessEnhancerMaxValue = 8000;
        float loudnessBoost = loudnessEnhancerMaxValue * (level / 100.0f);
        try {
            LoudnessEnhancer loudnessEnhancer = new LoudnessEnhancer(audio_session_id);
            sessionEffects[0] = loudnessEnhancer;
            if (!loudnessEnhancer.getEnabled()){
                loudnessEnhancer.setEnabled(true);
            }
            // The gain is only set when it differs from the current one; level 37 gives 37 × 80 =
            // 2960 mB.
            if (loudnessBoost != loudnessEnhancer.getTargetGain()) {
                loudnessEnhancer.setTargetGain((int) loudnessBoost);
            }
        } catch (Exception e){
            e.printStackTrace();

        }

        //Equalizer
        float equalizerMaxValue;
        float finalGain;
        try {
            Equalizer equalizer = new Equalizer(Integer.MAX_VALUE, audio_session_id);
            sessionEffects[1] = equalizer;
            equalizerMaxValue= equalizer.getBandLevelRange()[1];
            // This scales as in setEqualizerLevel, but the range is read from the new session's
            // equalizer.
            finalGain = (level / 100.0f) * equalizerMaxValue;

            short numberOfBands = equalizer.getNumberOfBands();
            for (short i = 0; i < numberOfBands; i++) {
                equalizer.setBandLevel(i, (short) finalGain);
            }
            equalizer.setEnabled(true);
        } catch (Exception e){
            e.printStackTrace();
        }

        //Bass Boost
        float bassBoostMaxValue = 1000;
        // Bass boost strength runs from 0 to 1000, so level 25 gives 250 and level 100 gives full
        // strength.
        float bassBoost = bassBoostMaxValue * (level / 100.0f);
        try {
            BassBoost bassBoostEffect = new BassBoost(Integer.MAX_VALUE, audio_session_id);
            sessionEffects[2] = bassBoostEffect;
            bassBoostEffect.setStrength((short)bassBoost);
            bassBoostEffect.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
