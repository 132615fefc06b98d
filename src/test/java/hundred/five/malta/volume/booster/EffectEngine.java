/*
 * Robolectric shadows for the loudness, equalizer and bass-boost effects that record every
 * instance the app creates, together with its audio session. Each shadow constructor runs the real
 * constructor through build and then appends to two parallel lists. made(type, session) filters
 * those lists. Host clears both lists before each test, so the records start empty.
 */
package hundred.five.malta.volume.booster;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the device's effect engine: Robolectric lists the effects made only up to SDK 29, so
 * these shadows record each effect the app makes, with its audio session, then build it as usual.
 */
public class EffectEngine {
    /**
     * Parallel to sessions: the effect at index i was created on the session stored at the same
     * index in sessions. Both lists grow only through build.
     */
    static final List<AudioEffect> made = new ArrayList<>();
    static final List<Integer> sessions = new ArrayList<>();

    /** The effects of a type made on a session, oldest first. */
    static <T extends AudioEffect> List<T> made(Class<T> type, int session) {
        // Filtering keeps creation order, so get(0) in the tests is the first effect of that type
        // made on the session.
        List<T> found = new ArrayList<>();
        for (int i = 0; i < made.size(); i++) {
            if (type.isInstance(made.get(i)) && sessions.get(i) == session) found.add(type.cast(made.get(i)));
        }
        return found;
    }

    private static <T extends AudioEffect> void build(Class<T> type, T effect, int session, ClassParameter<?>... args) {
        // The real constructor runs before anything is recorded, so an effect whose construction
        // throws never enters the lists.
        Shadow.invokeConstructor(type, effect, args);
        made.add(effect);
        sessions.add(session);
    }

    @Implements(LoudnessEnhancer.class)
    public static class Loudness extends ShadowAudioEffect {
        @RealObject
        private LoudnessEnhancer real;

        @Implementation
        protected void __constructor__(int session) {
            build(LoudnessEnhancer.class, real, session, ClassParameter.from(int.class, session));
        }
    }

    @Implements(Equalizer.class)
    public static class Bands extends ShadowEqualizer {
        @RealObject
        private Equalizer real;

        @Implementation
        protected void __constructor__(int priority, int session) {
            // The priority goes on to the real constructor unchanged; only the session is kept for
            // lookups.
            build(Equalizer.class, real, session, ClassParameter.from(int.class, priority), ClassParameter.from(int.class, session));
        }
    }

    @Implements(BassBoost.class)
    public static class Bass extends ShadowAudioEffect {
        @RealObject
        private BassBoost real;

        @Implementation
        protected void __constructor__(int priority, int session) {
            build(BassBoost.class, real, session, ClassParameter.from(int.class, priority), ClassParameter.from(int.class, session));
        }
    }
}
