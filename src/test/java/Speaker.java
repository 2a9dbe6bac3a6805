/*
 * Gives Java Sound one mixer whose lines are Clips built as dynamic proxies, so the sounds the
 * emulator plays reach no device. Each Clip adds itself to SOUNDING when started or looped and
 * removes itself when stopped or closed, and sounding tells a test whether any clip is still
 * playing.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The phone's loudspeaker for tests (a Java Sound mixer found through META-INF/services): MicroEmulator plays
 * WAV sounds on its Clips, which remember whether they sound, so that a test can tell whether anything plays.
 */
public class Speaker extends MixerProvider {
    /**
     * Mixer.Info's constructor is protected, which is why an empty anonymous subclass is used.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test speaker", "tests", "remembers what plays", "1") {
    };
    /** The clips that were started or looped and not stopped or closed since. */
    static final Set<Object> SOUNDING = Collections.synchronizedSet(new HashSet<Object>());

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // Each call returns a new proxy, and each getLine on it returns a new Clip.
        return (Mixer) part(Mixer.class);
    }

    static boolean sounding() {
        return !SOUNDING.isEmpty();
    }

    private static Object part(Class<?> type) {
        return Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            // Methods are told apart by name alone, so every overload of getLine or
            // isLineSupported takes the same branch.
            switch (m.getName()) {
                case "isLineSupported":
                    return ((Line.Info) args[0]).getLineClass() == Clip.class;
                case "getLine":
                    return part(Clip.class);
                case "getMixerInfo":
                    return INFO;
                case "getMaxLines":
                    return AudioSystem.NOT_SPECIFIED;
                case "start":
                case "loop":
                    SOUNDING.add(self);
                    return null;
                case "stop":
                case "close":
                    SOUNDING.remove(self);
                    return null;
                case "hashCode":
                    // Identity-based hash and equality keep each clip as one distinct entry in the
                    // hash set.
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return type.getSimpleName();
                default:
                    // Any other method returns a neutral value. Primitive return types need a
                    // non-null value, since a proxy that returns null for one throws a
                    // NullPointerException.
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                            : r == float.class ? (Object) 0f : r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
            }
        });
    }
}
