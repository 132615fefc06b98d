/*
 * Robolectric tests that send the open-audio-effect-control-session broadcast, run the services it
 * started, and then check the session id saved in prefs and the effects EffectEngine recorded for
 * each session. Each test first stores boost 100 and session 7, so the test can see whether the
 * broadcast replaces the stored session. EffectEngine.made(type, session) is read by index: 0 is
 * the first effect and 1 is the one made after a new boost.
 */
package hundred.five.malta.volume.booster;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionIdReceiverTest {
    private final Host host = new Host();

    private void playerOpensSession(Intent broadcast) throws Exception {
        // commit() writes synchronously, so the receiver already sees boost 100 and the stale
        // session 7.
        host.prefs.edit().putInt("boost", 100).putInt("audioSession", 7).commit();
        host.app.sendBroadcast(broadcast);
        // The broadcast alone creates no effects; they appear only once the started service runs.
        host.runStartedServices();
    }

    @Test
    public void sessionBroadcastSavesTheIdAndItsSessionIsBoosted() throws Exception {
        playerOpensSession(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42));
        assertEquals(42, host.prefs.getInt("audioSession", -1));
        // At boost 100 the target gain is 8000 and the bass strength is 1000; the 0.5 delta covers
        // float rounding.
        assertEquals(8000, EffectEngine.made(LoudnessEnhancer.class, 42).get(0).getTargetGain(), 0.5f);
        assertEquals(1000, EffectEngine.made(BassBoost.class, 42).get(0).getRoundedStrength());
        assertTrue(EffectEngine.made(Equalizer.class, 42).get(0).getEnabled());
        // The global mix is boosted too.
        assertEquals(8000, EffectEngine.made(LoudnessEnhancer.class, 0).get(0).getTargetGain(), 0.5f);

        // A new boost replaces the session's effects and releases the old ones.
        VolumeBoosterService.setBoost(-1, 50, host.app, false);
        host.runStartedServices();
        // At boost 50 the new enhancer's gain is 4000, half of the 8000 set at boost 100.
        assertEquals(4000, EffectEngine.made(LoudnessEnhancer.class, 42).get(1).getTargetGain(), 0.5f);
        for (Class<? extends AudioEffect> type : Arrays.asList(LoudnessEnhancer.class, Equalizer.class, BassBoost.class)) {
            // A released AudioEffect throws IllegalStateException on getEnabled, which shows the
            // first instance was released.
            assertThrows(IllegalStateException.class, EffectEngine.made(type, 42).get(0)::getEnabled);
            assertTrue(EffectEngine.made(type, 42).get(1).getEnabled());
        }
    }

    @Test
    public void sessionBroadcastWithoutAnIdBoostsNoSession() throws Exception {
        playerOpensSession(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION));
        // An intent without EXTRA_AUDIO_SESSION stores 0 in place of 7.
        assertEquals(0, host.prefs.getInt("audioSession", -1));
        // Every recorded effect belongs to session 0, and there are exactly two of them.
        assertEquals(EffectEngine.made.size(), EffectEngine.made(AudioEffect.class, 0).size());
        assertEquals(2, EffectEngine.made.size());
    }
}
